// Stand-in for Amazon Mobile Ads' AdLayout: a banner view that never gets an ad here.
package com.amazon.device.ads;

import android.content.Context;
import android.view.View;

public class AdLayout extends View implements Ad {

	private AdListener listener;

	public AdLayout(Context context) {
		super(context);
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
	}

	// There is no ad to load here: the listener hears "no fill" at once and no ad is on its way.
	public boolean loadAd(AdTargetingOptions options) {
		if (listener != null) listener.onAdFailedToLoad(this, new AdError("no fill"));
		return false;
	}

	public void destroy() {
	}
}
