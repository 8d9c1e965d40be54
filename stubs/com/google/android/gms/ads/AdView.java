// Stand-in for Google Mobile Ads' AdView: a banner view that never gets an ad here.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	// The error code a load reports when no ad is available.
	private static final int NO_FILL = 3;

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void setAdUnitId(String adUnitId) {
	}

	// There is no ad to load here, so the listener hears "no fill" at once.
	public void loadAd(AdRequest request) {
		if (listener != null) listener.onAdFailedToLoad(NO_FILL);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
