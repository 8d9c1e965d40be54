/*
 * Fills a caller-supplied RelativeLayout with one banner, trying ad networks from a queue and
 * falling back to the library's own native ad when the queue is empty. The queue order comes from
 * an ad-policy string that a background task downloads, stores in the "aap_prefs" preferences and
 * applies on the main thread; until it arrives, the last stored policy is used. A second task, run
 * on every fifth construction, stores a replacement Admob unit ID in "bah_prefs", which
 * juiceUpAdmob reads on each Admob attempt. Failure callbacks from the Admob and Amazon views pop
 * the next network off the queue.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BannerAdHelper {

	private Activity context;
	/**
	 * Recreated on each Mobfox attempt; onDestroy releases only admobView and amazonView.
	 */
	private com.adsdk.sdk.banner.AdView mAdView;
	private RelativeLayout adLayout;
	
	// List of ads to show in what order
	private ArrayList<String> adOrder;
	
	// Banner Type
	private boolean fixedSize = false;
	/**
	 * Set only by showBannerAndBlend and never cleared, so later showBanner or showBannerFixedSize
	 * calls still pass colorToBlend to the native ad.
	 */
	private boolean blendColor = false;
	
	private String colorToBlend = "";
	
	
	// Ad ID's
	private String mobfoxId;
	private String admobId;
	private String amazonId;
	private String apeMarketId;
	/**
	 * Handed to ApeAppsNativeAd; preferMobfox overwrites it with "7".
	 */
	private String currentPlatform;
	
	private AdView admobView;
	private AdLayout amazonView;
	
	// Ad Policy
	private String currentAdPolicy = "0";
	
	
	/**
	 * An ID of "0" means that network is not used: it is left out of the queue and, for Amazon, no
	 * app key is registered. The saved policy is read right after the policy task starts, because
	 * the task's result only lands later, on the main thread.
	 */
	public BannerAdHelper(Activity thisContext, String platform, String marketId, String admobUnitId, String mobfoxPublisherId, String amazonPublisherId){
		context = thisContext;
		
		new UpdateAdPolicy().execute();
		
		SharedPreferences app_preferences = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
		currentAdPolicy = app_preferences.getString("aap_ad_policy", "0");
		
		// Load up the Ad ID's
		apeMarketId = marketId;
		admobId = admobUnitId;
		amazonId = amazonPublisherId;
		mobfoxId = mobfoxPublisherId;
		
		// Current Platform
		currentPlatform = platform;
		
		if(!amazonId.contentEquals("0")) AdRegistration.setAppKey(amazonId);
		
		setUpAdOrder();
		
		
		// Check for updated Admob ID
		SharedPreferences bah_prefs = context.getSharedPreferences("bah_prefs", Context.MODE_PRIVATE);
		// Counts constructions: a stored 4 becomes 5, the ID fetch starts and 0 is stored, so the
		// fetch runs on every fifth construction.
		int run_count = bah_prefs.getInt("run_count", 0);
		run_count++;
		
		if(run_count >= 5){
			new updateAdmobId().execute();
			run_count = 0;
		}
		
		SharedPreferences.Editor editor = bah_prefs.edit();
		editor.putInt("run_count", run_count);
		editor.commit();
	}
	
	public void onPause(){
		if(admobView != null) admobView.pause();
	}
	
	public void onResume(){
		if(admobView != null) admobView.resume();
		// Each resume fetches the policy again, so the queue is rebuilt, possibly in a new order,
		// whenever the activity comes back.
		new UpdateAdPolicy().execute();
	}
	
	public void onDestroy(){
		if(admobView != null) admobView.destroy();
		if(amazonView != null) amazonView.destroy();
		
	}
	
	/**
	 * Changes only the platform given to the native ad; the queue is rebuilt from the current
	 * policy and IDs, so the network order itself stays the same.
	 */
	public void preferMobfox(){
		currentPlatform = "7"; // Mobfox
		setUpAdOrder();		
	}
	
	/**
	 * Rebuilds the queue from scratch with codes "1" Mobfox, "2" Admob and "3" Amazon, leaving out
	 * any network whose ID is "0". For example, policy "0" gives Admob, Amazon, Mobfox. Any policy
	 * other than "0", "M" or "Z" leaves the queue empty, so the next banner is the native ad.
	 * Because the list is replaced, a call during a fallback chain restarts it from the first
	 * network.
	 */
	private void setUpAdOrder(){
		
		adOrder = new ArrayList<String>();
		
		if(currentAdPolicy.contentEquals("0")){
			// Show Admob, Amazon Ads, Mobfox
			if(!admobId.contentEquals("0")) adOrder.add("2");
			if(!amazonId.contentEquals("0")) adOrder.add("3");
			if(!mobfoxId.contentEquals("0")) adOrder.add("1");
			
		}
		if(currentAdPolicy.contentEquals("M")){
			// Show Mobfox, Admob, Amazon Ads
			if(!mobfoxId.contentEquals("0")) adOrder.add("1");
			if(!admobId.contentEquals("0")) adOrder.add("2");
			if(!amazonId.contentEquals("0")) adOrder.add("3");
		}
		if(currentAdPolicy.contentEquals("Z")){
			// Show Amazon, Admob, Mobfox
			if(!amazonId.contentEquals("0")) adOrder.add("3");
			if(!admobId.contentEquals("0")) adOrder.add("2");
			if(!mobfoxId.contentEquals("0")) adOrder.add("1");
		}
		
	}
	
	// Fixed Size
	public void showBannerFixedSize(RelativeLayout thisAdLayout){
		adLayout = thisAdLayout;
		fixedSize = true;
		showNextBanner();
	}
	
	// Smart banners for Admob
	public void showBanner(RelativeLayout thisAdLayout){
		adLayout = thisAdLayout;
		fixedSize = false;
		showNextBanner();
	}
	
	public void showBannerAndBlend(RelativeLayout thisAdLayout, String colorToBlend){
		adLayout = thisAdLayout;
		fixedSize = false;
		blendColor = true;
		this.colorToBlend = colorToBlend;		
		showNextBanner();
	}
	
	/**
	 * Consumes the queue: each call takes and removes its head. With queue ["2","3"], an Admob
	 * failure leads to Amazon and an Amazon failure then to the native ad. Only setUpAdOrder
	 * refills the queue, so a later showBanner continues from wherever the last chain stopped.
	 */
	private void showNextBanner(){
		if(adOrder.size()==0){
			// Show our ads
			juiceUpNativeAd();			
		} else {
			// Show next on list
			String currentAd = adOrder.get(0); // Take first on queue
			adOrder.remove(0); // Remove this from the queue
			
			if(currentAd.contentEquals("1")) juiceUpMobfox();
			if(currentAd.contentEquals("2")) juiceUpAdmob();
			if(currentAd.contentEquals("3")) juiceUpAmazonAds();

		}
		
	}
	
	
	/**
	 * Fixed-size mode pins the view to a strict 320x50 ad space. No failure listener is attached
	 * here, so a Mobfox attempt does not advance the queue.
	 */
	private void juiceUpMobfox(){
		adLayout.removeAllViews();
		
		mAdView = new com.adsdk.sdk.banner.AdView (context,"http://my.mobfox.com/request.php",mobfoxId,
				true, //Test mode, set to false for non testing banners
				true //Auto Close Mode
				); 
		
		if(fixedSize){
			mAdView.setAdspaceWidth(320);
			mAdView.setAdspaceHeight(50);
			mAdView.setAdspaceStrict(true);
		}		
		
		adLayout.addView(mAdView);
	}
	
	
	
	private void juiceUpNativeAd(){
		
		adLayout.removeAllViews();
		// The native ad gets the current platform and the market ID, and it fills the layout's
		// width.
		ApeAppsNativeAd aana = new ApeAppsNativeAd(context, currentPlatform, false);
		
		if(blendColor) aana.setBlendColor(colorToBlend);

		
		aana.juiceUpBanner(apeMarketId);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		adLayout.addView(aana, lp);
		
	}
	
	
	/**
	 * A "market_admob_id" saved by the ID fetch overrides the constructor's ID; an effective ID of
	 * "0" skips straight to the next network.
	 */
	private void juiceUpAdmob(){
		
		// Check for updated ID
		SharedPreferences app_preferences = context.getSharedPreferences("bah_prefs", Context.MODE_PRIVATE);
		String admobIdToUse = app_preferences.getString("market_admob_id", admobId);
				
		
		if(!admobIdToUse.contentEquals("0")){
			adLayout.removeAllViews();
			
			admobView = new AdView(context);
			// Fixed size uses the standard banner; otherwise a smart banner sizes itself to the
			// screen width.
			if(fixedSize) admobView.setAdSize(AdSize.BANNER);
			if(!fixedSize) admobView.setAdSize(AdSize.SMART_BANNER);

			// Attached before loading so that a load failure moves on to the next queued network.
			admobView.setAdListener(admobListener);
			admobView.setAdUnitId(admobIdToUse);
			adLayout.addView(admobView);
			
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("A09C94EBFA6006BC87D49BA77E0576E3")
			.build();
			
	         admobView.loadAd(adRequest); 
		} else {
			showNextBanner();
		}
		
	}
	
	private void juiceUpAmazonAds(){
		// The ID is checked again here, and a "0" falls through to the next network instead of
		// loading.
		if(!amazonId.contentEquals("0")){
			adLayout.removeAllViews();
			
			amazonView = new AdLayout(context);
			amazonView.setListener(amazonListener);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adLayout.addView(amazonView, lp);
			
			AdTargetingOptions adOptions = new AdTargetingOptions();
			amazonView.loadAd(adOptions);
			
		} else {
			showNextBanner();
		}
	}
	
	
	
	private AdListener admobListener = new AdListener (){
		public void onAdFailedToLoad(int errorCode){
			showNextBanner();
		}
	};
	
	private com.amazon.device.ads.AdListener amazonListener = new com.amazon.device.ads.AdListener(){
		 @Override
		 public void onAdCollapsed(Ad ad){
		}
		 @Override
		 public void onAdDismissed(Ad ad){
		}
		 @Override
		 public void onAdExpanded(Ad ad){
		}
		 @Override
		 public void onAdFailedToLoad(Ad ad, AdError error){
			showNextBanner();
		}
		 @Override
		 public void onAdLoaded(Ad ad, AdProperties adProperties){
		}
	};
	
	
	private class UpdateAdPolicy extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String servervalue = "fail";
			
			try{
			  URL aap_url = new URL("https://content.vendor.example/adpolicy.txt");
			  URLConnection aap_c = aap_url.openConnection();
			  try (BufferedReader aa_br = new BufferedReader(new InputStreamReader(aap_c.getInputStream()))) {
			    servervalue = aa_br.readLine();
			  }
			}
			catch(Exception e){
			}
			
			return servervalue;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			// Null, "fail" and a reply equal to this app's market ID all fall back to policy "0".
			// The result is stored for the next construction, and the queue is rebuilt at once.
			String adPolicy = result;
			if(adPolicy == null) adPolicy = "0";
			if(adPolicy.contentEquals("fail")) adPolicy="0";
			if(adPolicy.contentEquals(apeMarketId)) adPolicy= "0";
			
			SharedPreferences app_preferences = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putString("aap_ad_policy", adPolicy);
			editor.commit();
			currentAdPolicy = adPolicy;

			setUpAdOrder();

	    }
	}
	
	
	
	private class updateAdmobId extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String servervalue = "fail";
			
			try{
			  // The first line of the reply is the candidate unit ID for this market ID.
			  URL aap_url = new URL("https://content.vendor.example/app_resources/get_ad_unit.php?app=" + apeMarketId + "&u=1");
			  URLConnection aap_c = aap_url.openConnection();
			  try (BufferedReader aa_br = new BufferedReader(new InputStreamReader(aap_c.getInputStream()))) {
			    servervalue = aa_br.readLine();
			  }
			}
			catch(Exception e){
			}
			
			return servervalue;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			// The reply is stored only if it is non-null, not "fail" or "n/a", and not blank;
			// otherwise the earlier stored ID, or else the constructor's, stays in use.
			if(result != null){
				if(!result.contentEquals("fail") && !result.contentEquals("n/a") && result.trim().length() >= 1){
					SharedPreferences app_preferences = context.getSharedPreferences("bah_prefs", Context.MODE_PRIVATE);
					
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("market_admob_id", result);
					editor.commit();
				}
			}
	    }
	}
	
}
