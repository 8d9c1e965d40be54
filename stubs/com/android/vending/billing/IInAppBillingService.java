// Stand-in for Google Play's in-app billing service interface: with no Play Store here, the player owns nothing and cannot buy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	abstract static class Stub extends Binder implements IInAppBillingService {

		// A service made from this class answers for itself when asInterface is handed it.
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null or remote binder gives NoStore in this stub, where the generated AIDL stub gives
		 * null and a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface local = obj.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			}
			return new NoStore();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		// There is no Play Store here: nothing is owned and nothing can be bought.
		private static class NoStore implements IInAppBillingService {

			private static final int OK = 0;
			private static final int BILLING_UNAVAILABLE = 3;

			private final Binder binder = new Binder();

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				return bundle;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
				return bundle;
			}

			public IBinder asBinder() {
				return binder;
			}
		}
	}
}
