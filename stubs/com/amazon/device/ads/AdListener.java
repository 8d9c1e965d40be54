// Stand-in for Amazon Mobile Ads' AdListener: told what happens to an ad.
package com.amazon.device.ads;

public interface AdListener {
	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);

	void onAdExpanded(Ad ad);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdLoaded(Ad ad, AdProperties adProperties);
}
