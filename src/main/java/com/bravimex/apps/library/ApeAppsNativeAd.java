/*
 * Shows a single ad inside a LinearLayout, choosing one of two layouts and styling itself for a
 * store platform code. It stays hidden until juiceUpBanner starts a background HTTP fetch of
 * banner JSON. The response's name, icon and url then fill the widgets, and the url becomes the
 * target that a click opens through an ACTION_VIEW intent. The view becomes visible only after a
 * response parses. setBlendColor must be called before the fetch completes to affect the
 * non-inline background.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ApeAppsNativeAd extends LinearLayout {

	private ImageView appIcon, downloadButton;
	private TextView appName, appPrice, appStore;
	
	private String blendColor = "0";
	private String adUnitId = "0";
	private String platform, downloadLink;
	private boolean inLine = false;


	private OnClickListener adClicked = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Clicks before a banner loads, or after one without a url, do nothing because
			// downloadLink stays null.
			if (downloadLink != null) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(downloadLink));
				getContext().startActivity(browserIntent);

			}

		}
	};

	public ApeAppsNativeAd(Context context, String platform, boolean inline) {
		super(context);

		this.inLine = inline;
		
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(inLine) 
			layoutInflater.inflate(R.layout.inline_ape_apps_ad, this);
		else
			layoutInflater.inflate(R.layout.ape_apps_native_ad_layout, this);

		// Grab Widgets from Layout
		appIcon = (ImageView) findViewById(R.id.aana_app_icon);
		downloadButton = (ImageView) findViewById(R.id.aana_download_button);
		appName = (TextView) findViewById(R.id.aana_app_name);
		appPrice = (TextView) findViewById(R.id.aana_app_price);
		appStore = (TextView) findViewById(R.id.aana_app_store);

		// Set Platform
		this.platform = platform;
		
		// By Default, Set Store to Ape Market
		appStore.setText("on the Ape Market.");
		// These are the defaults for any platform code other than "2" or "3", which overwrite
		// text, price colour and button image below; for example "3" ends with the Amazon text and
		// #ff9900. A null platform throws at contentEquals.
		appPrice.setTextColor(Color.parseColor("#a67c60"));
		// findViewById returns null when the inflated layout has no such id, so every use of
		// downloadButton is guarded.
		if(downloadButton != null)
			downloadButton.setImageResource(R.drawable.apemarket_download_button);
		
		// Check Platform
		if (platform.contentEquals("2")) {
			appStore.setText("on Google Play.");
			appPrice.setTextColor(Color.parseColor("#a4c739"));
			if(downloadButton != null)
				downloadButton.setImageResource(R.drawable.android_download_button);
		}
		
		if (platform.contentEquals("3")) {
			appStore.setText("on the Amazon App Store.");
			appPrice.setTextColor(Color.parseColor("#ff9900"));
			if(downloadButton != null)
				downloadButton.setImageResource(R.drawable.amazon_download_button);
		}

		// Handle Visibility and OnClick
		setVisibility(View.GONE);
		setOnClickListener(adClicked);

	}
	
	/*
	 * Set Blend Color
	 */
	public void setBlendColor(String blendColor) {
		this.blendColor = blendColor;
	}

	/*
	 * Get Banner Data
	 */
	public void juiceUpBanner(String adUnitId) {
		this.adUnitId = adUnitId;
		refreshAd();
	}

	/*
	 * Refresh Ad with new Banner Data
	 */
	private void refreshAd() {
		// Hidden again on each refresh so the old banner isn't shown while the new request runs.
		setVisibility(View.GONE);

		String apiURL = "https://market.example/app_resources/native_banner.php?p="
				+ platform + "&a=" + adUnitId;

		new fetchBanner().execute(apiURL);
	}

	// Backgroud Task to Fetch Banner
	private class fetchBanner extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String api = params[0];

			// Any failure, including a non-2xx status that BasicResponseHandler turns into an
			// exception, is swallowed and leaves this null, so onPostExecute does nothing and the
			// view stays hidden.
			String response = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {

				// Prepare a request object
				HttpGet httpget = new HttpGet(api);

				// Execute the request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response = httpclient.execute(httpget, responseHandler);

			} catch (Exception e) {

			} finally {
				// Runs on success and failure alike, releasing the connections of this one-off
				// client.
				httpclient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {

				// Absent keys keep these defaults: empty name and icon, and a null url that leaves
				// clicks inert. A key that is present but unreadable aborts, and the view stays
				// hidden.
				String name = "", icon = "", url = null;

				JSONObject jo = null;
				
				try {
					jo = new JSONObject(result);
				} catch (Exception e) {
					return;
				}
				
				if (jo.has("name"))
					try {
						name = jo.getString("name");
					} catch (Exception e) {
						return;
					}
				if (jo.has("icon"))
					try {
						icon = jo.getString("icon");
					} catch (Exception e) {
						return;
					}
				if (jo.has("url"))
					try {
						url = jo.getString("url");
					} catch (Exception e) {
						return;
					}
				
				appName.setText(name);
				downloadLink = url;
				ImageLoader.getInstance().displayImage(icon, appIcon);
				// Blending applies only to the non-inline layout and only when blendColor contains
				// '#'. The default "0" falls through to #333333. The value returned by
				// ThemeSetter.getForeground is parsed as the colour for the name and store text.
				if(!inLine) {
					if(blendColor.contains("#")) {
						setBackgroundColor(Color.parseColor(blendColor));
						String foreground = ThemeSetter.getForeground(blendColor);
						appName.setTextColor(Color.parseColor(foreground));
						appStore.setTextColor(Color.parseColor(foreground));
						Log.d("ApeAppsNativeAd","Blending "+blendColor);
					} else {
						setBackgroundColor(Color.parseColor("#333333"));
					}
				} 
				
				// onPostExecute runs on the UI thread, so the widgets can be updated and shown
				// directly.
				setVisibility(View.VISIBLE);

			}
		}
	}

}
