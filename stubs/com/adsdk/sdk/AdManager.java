// Stand-in for MobFox's AdManager: an interstitial or video ad that only a test can make arrive.
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {

	private boolean loaded = false;
	private boolean showing = false;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setInterstitialAdsEnabled(boolean enabled) {
	}

	public void setVideoAdsEnabled(boolean enabled) {
	}

	public void setPrioritizeVideoAds(boolean prioritize) {
	}

	// There is no ad to load here.
	public void requestAd() {
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	// Showing uses up the loaded ad; with none loaded nothing is shown.
	public void showAd() {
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
