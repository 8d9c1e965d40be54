package com.bravimex.apps.library;

import android.app.Activity;

import com.adsdk.sdk.AdManager;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

public class InterstitialHelper {
	
	private com.google.android.gms.ads.InterstitialAd interstitial;
	private InterstitialAd amazonInterstitialAd;
	private AdManager mManager;
	
	private String mobfoxId;
	private String admobId;
	private String amazonId;
	
	private ArrayList<String> adOrder;
	private Activity context;
	
	private boolean amazonLoaded = false;
	
	
	public InterstitialHelper(Activity thisContext, String currentPlatform, String mobfoxId, String admobId, String leadboltId, String startappId, String amazonId){		
		context = thisContext;
		
		// Add the ad id's
		this.admobId = admobId;
		this.amazonId = amazonId;
		this.mobfoxId = mobfoxId;
		
		// The order: Admob, then Amazon, then Mobfox, skipping any ID of "0".
		setUpAdOrder();
    }

	
	
	/**
	 * onCreate must run before showInterstitial, because the show methods use the ad objects built
	 * here without a null check.
	 */
	public void onCreate(){
		
		// Create the Admob ad
		if(!admobId.contentEquals("0")){
			// Create the interstitial.
			interstitial = new com.google.android.gms.ads.InterstitialAd(context);
			interstitial.setAdUnitId(admobId);
						
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
						
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
		}
		
		//Create the Amazon Interstitial
		if(!amazonId.contentEquals("0")){
			try {
			    AdRegistration.setAppKey(amazonId);
				amazonInterstitialAd = new InterstitialAd(context);
				// Any exception here is swallowed, so amazonLoaded stays false and showAmazon just
				// passes to the next network.
				amazonInterstitialAd.setListener(new AmazonAdListener());
				amazonInterstitialAd.loadAd();
			} catch (Exception npe) {
			}
		}
		
		//Create the MobFox Interstitial
		if(!mobfoxId.contentEquals("0")){
			mManager = new AdManager(context, "http://my.mobfox.com/request.php", mobfoxId, true);
			mManager.setInterstitialAdsEnabled(true);
			mManager.setVideoAdsEnabled(true);
			mManager.setPrioritizeVideoAds(true);
			mManager.requestAd();
		}
		
	}
	
	
	public void onResume(){
	}
	
	public void onPause(){
	}
	
	public boolean onBackPressed(){
		return false;
	}
	
	
	private void setUpAdOrder(){
		
		adOrder = new ArrayList<String>();
		
		if(!admobId.contentEquals("0")) adOrder.add("2");
		if(!amazonId.contentEquals("0")) adOrder.add("5");
		if(!mobfoxId.contentEquals("0")) adOrder.add("1");

	}
	
	public void showInterstitial(){
		setUpAdOrder();
		showNextInterstitial();
	}
	
	
	private void showNextInterstitial(){
		// Each network is removed from this call's queue once it is tried; the first with an ad
		// loaded is shown.
		if(adOrder.size()!=0){
			// Show next on list
			String currentAd = adOrder.get(0); // Take first on queue
			adOrder.remove(0); // Remove this from the queue
			
			if(currentAd.contentEquals("1")) showMobfox();
			if(currentAd.contentEquals("2")) showAdmob();
			if(currentAd.contentEquals("5")) showAmazon();

		}
		
	}
	
	
	
	private void showMobfox(){
		if(mManager.isAdLoaded()){
			mManager.showAd();
		} else {
			showNextInterstitial();
		}
	}
	
	private void showAdmob(){
		if(interstitial.isLoaded()){
			interstitial.show();
		} else {
			showNextInterstitial();
		}
	}
	
	private void showAmazon(){
		if(amazonLoaded){
			amazonInterstitialAd.showAd();
			// The flag is cleared after showing, so this ad is not shown again unless onAdLoaded
			// sets the flag once more.
			amazonLoaded = false;
		} else {
			showNextInterstitial();
		}
	}

	class AmazonAdListener extends DefaultAdListener {
	    @Override
	    public void onAdLoaded(Ad ad, AdProperties adProperties) {
	    	
	    	amazonLoaded = true;
	    }
	    @Override
	    public void onAdFailedToLoad(Ad ad, AdError error) {
	    	amazonLoaded = false;
	    }
	}
	
	
}
