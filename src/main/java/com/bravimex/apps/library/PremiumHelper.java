/*
 * Sells an ad-removal premium upgrade through one of two payment back ends and records ownership
 * as the boolean "premium_upgrade" in the "prefs" shared preferences. The host activity must
 * forward onCreate, onDestroy and onActivityResult to it. onCreate starts the PayPal service or
 * binds the Play billing service, depending on the platform code and the configured ids. removeAds
 * launches the matching purchase flow, and onActivityResult grants premium on success. On Play, a
 * successful bind also re-checks owned purchases so the stored flag follows what the store
 * reports, and a value of "0" for any id or SKU means that option is not configured.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumHelper
{
	private Activity activity; 
	private String paypalClient;
	private String gplaySubscription;
	private String gplayClassic;
	private String currentPlatform;
	/**
	 * Shared by all instances; onCreate builds it with the live environment and the PayPal client
	 * id and passes it to PayPalService in the start intent.
	 */
	private static PayPalConfiguration config;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so Play calls made before
	 * the bind completes throw and end in their catch blocks.
	 */
	IInAppBillingService mService;
	/**
	 * Request codes that route purchase results back into onActivityResult; the host must pass
	 * results for these codes through.
	 */
	public static final int GPLAY_BILLING_RESULT = 4678;
	public static final int PAYPAL_BILLING_RESULT = 4679;
	
	public PremiumHelper(Activity parentActivity, String platform, String paypalId, String subscriptionSku, String classicSku)
	{
		activity = parentActivity;
		paypalClient = paypalId;
		gplaySubscription = subscriptionSku;
		gplayClassic = classicSku;
		currentPlatform = platform;
	}
	
	public void onCreate()
	{
		// PayPal is set up only off platform codes "2" and "3" and only when a client id is
		// configured; removeAds and onDestroy test the same condition.
		if (!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0"))
		{
			config=new PayPalConfiguration().environment("live").clientId(paypalClient);
			Intent intent = new Intent(activity, PayPalService.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
			activity.startService(intent);
		}
		
		// Play billing binds only on platform "2" with at least one SKU set; the binder arrives
		// later, asynchronously, in mServiceConn.
		if (currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0")))
		{
			// Setting the package limits the bind intent to the Play Store app, since Android
			// requires explicit intents for binding services.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void onDestroy()
	{
		if (!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0"))
			activity.stopService(new Intent(activity, PayPalService.class));
		// mService is non-null only after a connection, so unbindService runs only when the bind
		// delivered a binder.
		if (mService != null)
	    	activity.unbindService(mServiceConn);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//PayPal billing response
	    if(requestCode == 4679 && resultCode == Activity.RESULT_OK) 
	    {
	    	// A confirmation must be present before premium is granted; a RESULT_OK without one
	    	// does nothing.
	    	PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	        if (confirm != null) 
	        {
	             try 
	             {
	                   Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
	                   completePremiumUpgrade();
	             } 
	             catch (Exception e) 
	             {
	            	 Toast.makeText(activity, "There was an error processing your payment!", Toast.LENGTH_LONG).show();
	             }
	        }
	    }
	    
	    //Google play billing response
	    if (requestCode == GPLAY_BILLING_RESULT)
	    {
	        // The productId in this purchase JSON decides which configured SKU, if any, was
	        // bought.
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        if (resultCode == Activity.RESULT_OK)
	        {
	        	try 
	        	{
	        		JSONObject jo = new JSONObject(purchaseData);
	        		String sku = jo.getString("productId");

	        		// Each configured SKU is compared on its own; a productId that matches neither
	        		// grants nothing and shows no message.
	        		if (!gplayClassic.contentEquals("0"))
		        	{
		        		if (gplayClassic.contentEquals(sku)) 
			        	{
		        			Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
		        			completePremiumUpgrade();
			        	}
		        	}
	        		
	        		if (!gplaySubscription.contentEquals("0"))
		        	{
		        		if (gplaySubscription.contentEquals(sku)) 
			        	{
		        			Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
		        			completePremiumUpgrade();
			        	}
		        	}
	        	} 
	        	catch (JSONException e) 
	        	{
	        		// Reached when the purchase data is not valid JSON or has no productId.
	        		Toast.makeText(activity, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
	        		e.printStackTrace();
	        	}
	        }
	    }
	}

	/**
	 * On connect it wraps the binder and at once syncs the premium flag from owned purchases.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() 
	{
	   @Override
	   public void onServiceDisconnected(ComponentName name) 
	   {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) 
	   {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       checkGPlayPremium();
	   }
	};
    
    /**
     * Queries owned one-time items ("inapp") and then subscriptions ("subs") with billing API
     * version 3, granting premium and returning at the first owned SKU equal to a configured one.
     * A query is skipped when its SKU is "0", and any exception in a query is swallowed so the
     * next step still runs.
     */
    private void checkGPlayPremium()
    {
    	if (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0"))
        {
	    	if (!gplayClassic.contentEquals("0"))
	    	{
			    try 
			    {
			        Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
			        int response = ownedItems.getInt("RESPONSE_CODE");
			        // RESPONSE_CODE 0 is the billing success code; any other code skips this
			        // query.
			        if (response == 0) 
			        {
			           ArrayList<String> ownedSkus =
			              ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			           ArrayList<String>  purchaseDataList =
			              ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			           // The item list and the data list are parallel by index, so ownedSkus entry
			           // i belongs to purchase i.
			           for (int i = 0; i < purchaseDataList.size(); ++i) 
			           {
			              String sku = ownedSkus.get(i);
			              if (sku.contentEquals(gplayClassic))
			              {
			            	  completePremiumUpgrade();
			            	  return;
			              }
			          }
			        }
			    }
			    catch (Exception e)
			    {
			    	// Do nothing
			    }
	    	}

	    	if (!gplaySubscription.contentEquals("0"))
	    	{
			    try 
			    {
			        Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "subs", null);
			        int response = ownedItems.getInt("RESPONSE_CODE");
			        if (response == 0) 
			        {
			           ArrayList<String> ownedSkus =
			              ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			           ArrayList<String>  purchaseDataList =
			              ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			           for (int i = 0; i < purchaseDataList.size(); ++i) 
			           {
			              String sku = ownedSkus.get(i);
			              if (sku.contentEquals(gplaySubscription))
			              {
			            	  completePremiumUpgrade();
			            	  return;
			              }
			          }
			        }
			    }
			    catch (Exception e)
			    {
			    	// Do nothing
			    }
	    	}

	    	// Reached only when no configured SKU was found owned or a query threw; on platform
	    	// "2" the stored flag is cleared so premium follows current store ownership.
	    	if (currentPlatform.contentEquals("2"))
	        {
	        	//reset premium features
	        	SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
	    	    SharedPreferences.Editor editor = app_preferences.edit();
	    	    editor.putBoolean("premium_upgrade", false);
	    	    editor.commit();
	        }
        }
    }
    
    /**
     * Tries Play billing first, then PayPal, using the conditions onCreate used to bind or start
     * them; when neither applies it only shows the ex01 message.
     */
    public void removeAds()
    {
    	//alternative payment systems only available on non-play stores
		if (currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0")))
		{
			gPlayRemoveAds();
		}
		else if (!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0"))
		{
			payPalRemoveAds();
		}
		else
		{
			//nothing to do since no payment system is available
			Toast.makeText(activity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * When both SKUs are configured, the subscription is offered and the one-time item is not. Any
     * failure, including a missing binder or BUY_INTENT, shows the ex02 message.
     */
    private void gPlayRemoveAds()
    {
    	if (!gplaySubscription.contentEquals("0"))
    	{
	    	try
	    	{
				// The last argument is a fixed developer payload string, the same for both
				// purchase types.
				Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
				        gplaySubscription, "subs", "wac_jupiter_iap_no_ads_classic");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The three trailing zeros are the fill-in flags mask, flag values and extra
				// flags, so no intent flags change.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				        GPLAY_BILLING_RESULT, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				        Integer.valueOf(0));
			} 
	    	catch (Exception e) 
	    	{
				Toast.makeText(activity, "Unable to make purchase ex02", Toast.LENGTH_LONG).show();
			}
    	}
    	else if (!gplayClassic.contentEquals("0"))
    	{
	    	try
	    	{
				Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
				        gplayClassic, "inapp", "wac_jupiter_iap_no_ads_classic");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				        GPLAY_BILLING_RESULT, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				        Integer.valueOf(0));
			} 
	    	catch (Exception e) 
	    	{
				Toast.makeText(activity, "Unable to make purchase ex02", Toast.LENGTH_LONG).show();
			}
    	}
    }

    /**
     * Charges a fixed 0.99 USD immediate sale named after the app; the confirmation returns
     * through onActivityResult under PAYPAL_BILLING_RESULT.
     */
    private void payPalRemoveAds()
    {
    	PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal("0.99"), "USD", activity.getString(R.string.app_name) + " Advertising Removal",
                PayPalPayment.PAYMENT_INTENT_SALE);

		Intent intent = new Intent(activity, PaymentActivity.class);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		activity.startActivityForResult(intent, PAYPAL_BILLING_RESULT);
    }
    
    //Marks the premium upgrade as purchased.
    private void completePremiumUpgrade()
    {
    	// Mode 0 is private mode; commit writes before returning, so getIsPremium sees the flag
    	// right away.
    	SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
	    SharedPreferences.Editor editor = app_preferences.edit();
	    editor.putBoolean("premium_upgrade", true);
	    editor.commit();
    }
    
    public boolean getIsPremium()
    {
    	SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
    	// Defaults to false when the flag has never been written, so a fresh install is not
    	// premium.
    	return app_preferences.getBoolean("premium_upgrade", false);
    }
}
