// Stand-in for Amazon Mobile Ads' InterstitialAd: a full-screen ad that only a test can make arrive.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

	private AdListener listener;
	private boolean loaded = false;
	private boolean showing = false;

	public InterstitialAd(Activity activity) {
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
	}

	// There is no ad to load here, so the listener hears "no fill" at once.
	public void loadAd() {
		if (listener != null) listener.onAdFailedToLoad(this, new AdError("no fill"));
	}

	// Showing uses up the loaded ad; with none loaded nothing is shown.
	public boolean showAd() {
		if (!loaded) return false;
		loaded = false;
		showing = true;
		return true;
	}

	public boolean isShowing() {
		return showing;
	}

	// A test's own call: an ad arrives.
	public void deliverAd() {
		loaded = true;
		if (listener != null) listener.onAdLoaded(this, new AdProperties());
	}
}
