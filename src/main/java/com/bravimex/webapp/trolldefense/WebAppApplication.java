/*
 * Runs once per process before any activity. It builds the promotion and analytics helpers from
 * string resources and keeps them for activities to fetch through the getters. It then sets up the
 * global image loader.
 */
package com.bravimex.webapp.trolldefense;

import android.app.Application;
import android.graphics.Bitmap;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class WebAppApplication extends Application 
{
    private ApeAppsPromotion apeAppsPromotion;
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        String appName = this.getString(R.string.app_name);
    	String apeMarketId = this.getString(R.string.ape_market_id);
    	String appVersion = this.getString(R.string.app_version);
    	String packName = this.getString(R.string.android_market_package);
    	String currentPlatform = this.getString(R.string.current_platform);
    	String analytics = this.getString(R.string.analytics_id);
    	
    	apeAppsPromotion = new ApeAppsPromotion(this, appName, apeMarketId, appVersion, packName, currentPlatform);
    	analyticsHelper = new AnalyticsHelper(this, analytics, appName);
    	
    	// Images are cached in memory and on disk, decoded as RGB_565 (two bytes per pixel, no
    	// alpha) and scaled down by a whole-number sample factor to save memory.
    	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    	
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options).build();
		// ImageLoader is a singleton, so this configuration applies to every later getInstance
		// call; init must run before any image is displayed.
		ImageLoader.getInstance().init(config);
    }

    @Override
    public void onLowMemory() 
    {
    	// Only asks the runtime for a garbage collection; nothing held by this class is released.
    	Runtime.getRuntime().gc(); 
    }
    
    public ApeAppsPromotion getApeAppsPromotion() 
    {
        return apeAppsPromotion;
    }

    public AnalyticsHelper getAnalyticsHelper() 
    {
        return analyticsHelper;
    }
}
