// Stand-in for PayPal's PaymentConfirmation: proof of a payment, which only a test can make here.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentConfirmation implements Parcelable {

	public PaymentConfirmation() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written here, so a confirmation read back is empty; PayPal's carries the
	 * payment's details.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	// Android reads a Parcelable back through this.
	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel source) {
			return new PaymentConfirmation();
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
