/*
 * Shows a featured app icon in a given ImageView and opens its link when the icon is tapped.
 * showFeaturedApp either starts a background fetch or reuses the icon and link suffix saved in the
 * "featured_app_settings" preferences, depending on a stored run counter. The fetch reply is one
 * line of the form "icon###suffix"; onPostExecute loads the icon through the shared ImageLoader,
 * sets the click listener and saves both values for later calls. The link opened is urlPrefix
 * followed by the current urlSuffix.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class FeaturedApp {
	
	private String apeMarketId;
	private String platformId;
	private Context context;
	private ImageView ivIcon;
	
	/**
	 * Set from the prefs in showFeaturedApp or from a fetch reply, and read when the icon is
	 * clicked, not when the listener is attached.
	 */
	private String urlSuffix;
	private String urlPrefix;

	public FeaturedApp(Context ctx, ImageView icon, String urlPrefix, String apeMarketId, String platformId){
		context = ctx;
		ivIcon = icon;
		this.urlPrefix = urlPrefix;
		this.apeMarketId = apeMarketId;
		this.platformId = platformId;
	}
	
	/**
	 * On a fetch call the icon and listener stay unset until the reply arrives, while the counter
	 * is saved right away whatever the reply turns out to be.
	 */
	public void showFeaturedApp(){
		SharedPreferences sp = context.getSharedPreferences("featured_app_settings", Context.MODE_PRIVATE);
		
		int runCount = sp.getInt("run_count", 0);
		urlSuffix = sp.getString("saved_url", "0");
		String icon = sp.getString("saved_icon", "0");
		runCount++;
		// The count cycles 1, 2, 1, 2, so a fresh app is fetched on every other call. The stored
		// "0" also forces a fetch the first time and after any reply without "###".
		if(runCount >= 3) runCount = 1;		

		Log.d("FeaturedApp", "Run Count: " + runCount);
		Log.d("FeaturedApp", "Saved URL: " + urlSuffix);
		Log.d("FeaturedApp", "Saved Icon: " + icon);

		
		// Refresh app if runCount == first run, or if it's the very first time ever running
		if (runCount == 1 || urlSuffix.contentEquals ("0")){
			new GetFeaturedApp().execute();
		} else { // Just load what we've got saved
			// Set the image view
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage("http://content.vendor.example/app_icons/" + icon, ivIcon);
			ivIcon.setOnClickListener(featureClicked);
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("run_count", runCount);
		editor.commit();
	}
	
	private View.OnClickListener featureClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent myWeblink = new Intent(android.content.Intent.ACTION_VIEW);
			myWeblink.setData(Uri.parse(urlPrefix + urlSuffix));
			context.startActivity(myWeblink);
				
		}
	};	

	private class GetFeaturedApp extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String servervalue = "fail";
			
			try{
			  // The server picks the app from this app's market ID and platform; only the first
			  // reply line is read, and any failure returns "fail".
			  URL aap_url = new URL("https://content.vendor.example/featured_app.php?a=" + apeMarketId + "&p=" + platformId);
			  URLConnection aap_c = aap_url.openConnection();
			  try (BufferedReader aa_br = new BufferedReader(new InputStreamReader(aap_c.getInputStream()))) {
			    servervalue = aa_br.readLine();
			  }
			}
			catch(Exception e){
			}
			
			return servervalue;
		}
		
		// Shows the fetched featured app and saves it
		@Override
	    protected void onPostExecute(String result) { 

			Log.d("FeaturedApp", String.valueOf(result));
			
			String icon = "0";
			String url = "0";
			
			// A null reply saves nothing. A reply without "###", including "fail", leaves the
			// shown icon and click target as they were but saves "0" for both.
			if(result != null){
				if(result.contains("###")){
					// For "a.png###x", the icon is "a.png" and the suffix is "x"; any text after a
					// second "###" is ignored.
					icon = result.split("###")[0];
					url = result.split("###")[1];
					
					urlSuffix = url;
					
					// Set the image view
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage("http://content.vendor.example/app_icons/" + icon, ivIcon);
					ivIcon.setOnClickListener(featureClicked);
				}
				
				// Save to the prefs
				SharedPreferences sp = context.getSharedPreferences("featured_app_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("saved_url", url);
				editor.putString("saved_icon", icon);
				
				editor.commit();						
			}

	    }
	}	
	
	
	
}
