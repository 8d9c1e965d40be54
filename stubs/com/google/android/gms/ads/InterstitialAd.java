// Stand-in for Google Mobile Ads' InterstitialAd: a full-screen ad that only a test can make arrive.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded = false;
	private boolean showing = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	// There is no ad to load here.
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return loaded;
	}

	// Showing uses up the loaded ad; with none loaded nothing is shown.
	public void show() {
		if (!loaded) return;
		loaded = false;
		showing = true;
	}

	public boolean isShowing() {
		return showing;
	}

	// A test's own call: an ad arrives.
	public void deliverAd() {
		loaded = true;
	}
}
