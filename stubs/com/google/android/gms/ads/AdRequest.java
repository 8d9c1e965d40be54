// Stand-in for Google Mobile Ads' AdRequest: a request for an ad that nothing here will serve.
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static class Builder {

		// No ad is served here, so marking test devices changes nothing.
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
