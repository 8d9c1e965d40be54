// Stand-in for MobFox's banner AdView: a banner view that never gets an ad here.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation,
			boolean animation) {
		super(context);
	}

	public void setAdspaceWidth(int width) {
	}

	public void setAdspaceHeight(int height) {
	}

	public void setAdspaceStrict(boolean strict) {
	}
}
