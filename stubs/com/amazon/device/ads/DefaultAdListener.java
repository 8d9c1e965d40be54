// Stand-in for Amazon Mobile Ads' DefaultAdListener: an AdListener that ignores everything until overridden.
package com.amazon.device.ads;

public class DefaultAdListener implements AdListener {

	public void onAdCollapsed(Ad ad) {
	}

	public void onAdDismissed(Ad ad) {
	}

	public void onAdExpanded(Ad ad) {
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	public void onAdLoaded(Ad ad, AdProperties adProperties) {
	}
}
