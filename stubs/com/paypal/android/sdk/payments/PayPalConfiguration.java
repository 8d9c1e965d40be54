// Stand-in for PayPal's PayPalConfiguration: the settings the payment service is started with; nothing here reads them.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {

	public PayPalConfiguration environment(String environment) {
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		return this;
	}
}
