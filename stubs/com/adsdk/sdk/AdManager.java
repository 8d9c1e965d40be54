// Stand-in for MobFox's AdManager: an interstitial or video ad that never arrives here.
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {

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
		return false;
	}

	// With no ad loaded there is nothing to show.
	public void showAd() {
	}
}
