// Stand-in for PayPal's PayPalPayment: what the player is asked to pay for; nothing here takes the payment.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

	public static final String PAYMENT_INTENT_SALE = "sale";

	/**
	 * The arguments are dropped here; PayPal's class keeps them.
	 */
	public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
	}
}
