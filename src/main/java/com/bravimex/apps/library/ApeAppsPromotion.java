/*
 * Drives in-app promotion for one app, using the "aap_prefs" preferences as shared state. The
 * constructor maps a platform code to rating and sharing links and a store label, counts launches,
 * and from the seventh launch on starts a background version check whose answer it caches.
 * presentRateIfTime asks for a rating on the fifth launch, and the answer either moves the counter
 * out of reach or resets it. presentUpdate reads the cached answer and either opens the stored
 * link or downloads the package, checks it against this app's package name and signatures, and
 * hands it to the installer. An app id of "0" skips all of this.
 */
package com.bravimex.apps.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class ApeAppsPromotion {

	/**
	 * Context captured at construction and used for preferences and the package manager; the
	 * dialogs use the Context passed to each method instead.
	 */
	private Context c;
	private String appName;
	private String appID;
	private String appCurrentVersion;
	private String appMarketID;
	private String appPlatform;
	private String rateURI;
	private String shareURI;
	private String featuredPrefix;
	private String marketName;
	/**
	 * Launch counter mirrored in "aap_prefs" under "run_count"; the rating prompt fires when it
	 * equals 5, and 99 marks the prompt as answered.
	 */
	private int run_count = 0; 
	/**
	 * Set to 1 only when a handler from com.android.vending can open market links; it decides
	 * whether platform code "2" is kept.
	 */
	private int gPlayCode = 0;
	/**
	 * Cached update state, loaded from preferences in the constructor and replaced when a
	 * background check finishes; updateLocation defaults to "0".
	 */
	private boolean updateAvailable = false; 
	private String updateLocation;
	/**
	 * Shared between downloadAndInstallApp and DownloadTask; it must be assigned before the task
	 * starts, because onPreExecute shows it.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * The app name is lowercased for the store page slug, which is why the locale lint warning is
	 * suppressed. With apeMarketId "0", every URI and the market name stay null and no preference
	 * is read or written.
	 */
	@SuppressLint("DefaultLocale")
	public ApeAppsPromotion(Context context, String appName, String apeMarketId, String appVersion, String packName, String currentPlatform) {
		this.c=context;
		this.appName=appName;
		this.appID=apeMarketId;
		this.appCurrentVersion=appVersion;
		this.appMarketID=packName;
		this.appPlatform=currentPlatform;
		
		if(!"0".equals(appID)){
			// Check that gplay exists even if gplay platform selected			
			if(this.hasGooglePlayMarket()){
				gPlayCode=1;
			}
			// Switch to ape market if error
			if(this.appPlatform.contentEquals("2")&&gPlayCode==0){
				// Platform "2" without a Play handler falls back to code "1", so the branch below
				// fills in the URIs.
				this.appPlatform="1";
			}

			//Ape Market Default
			marketName="Ape Market"; 
			// Codes "1" and "8" share the web store links, and "8" only gets its own label further
			// down. For example, the name "My Cool App" gives the slug "my-cool-app". Codes not
			// handled here, such as "4", keep null URIs and the default label.
			if(this.appPlatform.contentEquals("1")||this.appPlatform.contentEquals("8")){
			  String apeMarketUrlName=this.appName.toLowerCase().replace(" ", "-");
			  rateURI="http://store.example/"+apeMarketUrlName+".html";
			  shareURI="http://store.example/"+apeMarketUrlName+".html";
			  featuredPrefix="http://store.example/app.php?app=";
			  marketName="Ape Market";
			}
			
			//Gogole Play
			if(this.appPlatform.contentEquals("2")){
			  rateURI="market://details?id="+this.appMarketID;
			  shareURI="http://play.google.com/store/apps/details?id="+this.appMarketID;
			  featuredPrefix="market://details?id=";
			  marketName="Google Play";
			}
			
			//Amazon App Store
			if(this.appPlatform.contentEquals("3")){
			  rateURI="amzn://apps/android?p="+this.appMarketID;
			  shareURI="http://www.amazon.com/gp/mas/dl/android?p="+this.appMarketID;
			  featuredPrefix="amzn://apps/android?p=";
			  marketName="Amazon Appstore";				
			}
			
			//SlideME
			if(this.appPlatform.contentEquals("7")){
			  rateURI="sam://details?id="+this.appMarketID;
			  shareURI="http://slideme.org/app/"+this.appMarketID;
			  featuredPrefix="sam://details?id=";
			  marketName="SlideMe";				
			}
						
			//Opera Mobile Store
			if(this.appPlatform.contentEquals("8")){
				marketName="Opera Mobile Store";				
			}
			
			
			
			// Both counters are read before being bumped, so the stored values count the earlier
			// launches.
			SharedPreferences app_preferences = context.getSharedPreferences("aap_prefs",Context.MODE_PRIVATE);
			int checkForUpdatesCount=app_preferences.getInt("updateCount",0);
			run_count = app_preferences.getInt("run_count",0);
			updateAvailable = app_preferences.getBoolean("update_ready",false);
			updateLocation = app_preferences.getString("update_location","0");

			//Check for updates once the app has run more than 5 times
			if(checkForUpdatesCount>5){
			  // The first launch reads 0, so the stored count first exceeds 5 on the seventh
			  // launch. The check then runs on every later launch, since the count keeps rising.
			  new checkForUpdate().execute();
			}
			checkForUpdatesCount++;
			run_count++;
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putInt("run_count",run_count);
            editor.putInt("updateCount",checkForUpdatesCount);
            // commit writes synchronously, so the incremented counts are on disk before the
            // constructor returns.
            editor.commit();
            Log.d("ApeAppsPromotion","run_count: "+run_count);
            Log.d("ApeAppsPromotion","updateAvailable: "+updateAvailable);
            Log.d("ApeAppsPromotion","updateLocation: "+updateLocation);
		}	

		}
		
		public String getMarketName(){
			return marketName;
		}
		
		public String getPlatform(){
			return appPlatform;
		}
		
		public String getRateURL(){
			return rateURI;
		}
		
		public String getShareURL(){
			return shareURI;
		}
		
		public String getFeaturePrefix(){
			return featuredPrefix;
		}
		
		/**
		 * Because the first launch stores 1, the prompt appears on the fifth construction. After a
		 * decline it comes back five launches later, while 99 keeps it away for good because the
		 * count only grows from there.
		 */
		public void presentRateIfTime (Context c){
			if(run_count==5){
				ping_for_rate(c);
			}	
		}
		
		/**
		 * Opens whatever app handles rateURI; its scheme (market, amzn, sam or http) decides which
		 * store app receives it.
		 */
		public void launchRateUri(Context c){
			Intent intent = new 	Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(rateURI));
            c.startActivity(intent);  
		}
		
		private void ping_for_rate(final Context c){
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(c);
			dialog.setTitle("Please Rate "+this.appName);  
			dialog.setCancelable(true);  
			dialog.setPositiveButton("Sure thing!", new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int id) {  
			    	// 99 can never equal 5 again through normal increments, so presentRateIfTime
			    	// stays silent from now on.
			    	run_count=99;  //Run count to remove rate discussion
					// Preferences go through the outer class's stored context, because the
					// parameter c shadows that field here.
					SharedPreferences app_preferences = ApeAppsPromotion.this.c.getSharedPreferences("aap_prefs",Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putInt("run_count",run_count);
		            editor.commit();
		            launchRateUri(c);
			    }
			}); 
			// Declining and cancelling both reset the counter to 0, so five more launches bring
			// the prompt back.
			dialog.setNegativeButton("No way, loser!",new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int id) {
			    	resetRunCount();
			    }  
			}); 
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
			    public void onCancel(DialogInterface dialog) {  
			    	resetRunCount();
			    }  
			}); 
			dialog.setMessage("Hi!  Thanks for using "+this.appName+".  "+"Would you please rate/comment it in the Market for me?  " +
						"I'd love you forever.  " +
						"Also, I update frequently, so leave suggestions in the market on how to improve the app.  " 
					+ "Thanks!"); 
			dialog.create().show();
		}
		
		/**
		 * Zeroes the count both in memory and in "aap_prefs"; the next constructor then stores 1.
		 */
		private void resetRunCount(){
			run_count=0;
			SharedPreferences app_preferences = c.getSharedPreferences("aap_prefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putInt("run_count",run_count);
            editor.commit();
		}
		
		/**
		 * Returns the preference value from construction until a background check in this instance
		 * replaces it.
		 */
		public boolean updateReady(){
			return updateAvailable;
		}
		
	    /**
	     * Reads the cached flag only and does not start a new check.
	     */
	    public void presentUpdate(Context c){
	    	if(updateAvailable==false){
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(c);
				dialog.setTitle("Software Up to Date");  
				dialog.setCancelable(true);  
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int id) {
				    }
				}); 
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
				    public void onCancel(DialogInterface dialog) {   
				    }  
				}); 
				dialog.setMessage("You are already using the latest version of "+this.appName+"."); 
				dialog.create().show();	    		
	    	}
	    	else{
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(c);
				dialog.setTitle("Update Available");  
				dialog.setCancelable(true);  
				dialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int id) {
				       //If Ape market app then download and install
				       if(updateLocation.contains("store.example")){
				    	   downloadAndInstallApp(updateLocation,c);
				   		}
				       //Else load other location into app market app downloader
				       else{
							Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateLocation));
							c.startActivity(goToMarket);
				       }
				    }
				}); 
				dialog.setNegativeButton("No Thanks",new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int id) {
				    }  
				}); 
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
				    public void onCancel(DialogInterface dialog) {   
				    }  
				}); 
				dialog.setMessage("There is an update available for "+this.appName+".  You should update to the latest version for new features and security fixes.  " +
		    			"Download the update now?"); 
				dialog.create().show();	    		
	    	}	
	    }
		
		/**
		 * Matches by substring, so any handler whose package name contains com.android.vending
		 * counts.
		 */
		public boolean hasGooglePlayMarket() 
		{
		    List<ResolveInfo> handlers = getMarketHandlers();
		    for (ResolveInfo resolveInfo : handlers) 
		    {
		        String packageName = resolveInfo.activityInfo.packageName;
		        if (packageName.indexOf("com.android.vending") != -1) 
		        {
		            return true;
		        }
		    }
		    return false;
		}
	 
		public List<ResolveInfo> getMarketHandlers() 
		{
			Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_VIEW); 
		    intent.setData(Uri.parse("market://search?q=foo"));
		    return c.getPackageManager().queryIntentActivities(intent, 0);
		}
		
		/**
		 * Sends the app id, the current version and the effective platform code, and acts only on
		 * the first line of the response.
		 */
		private class checkForUpdate extends AsyncTask<String, Void, String>{		
			@Override
			protected String doInBackground(String ... params) {
				// "fail" survives when anything in the request throws, because the exception is
				// swallowed; an empty body makes readLine return null instead.
				String urlResponse="fail";
				try{   
				    String urlString="http://store.example/app_resources/new_check_for_updates.php?a="+appID+"&v="+appCurrentVersion+"&p="+appPlatform;
				    URL checkUrl = new URL(urlString);
				    URLConnection checkConnection = checkUrl.openConnection();	
				    try(BufferedReader in = new BufferedReader(new InputStreamReader(checkConnection.getInputStream()))){
				    	urlResponse=in.readLine();
				    }
				} catch (Exception e) {}
				return urlResponse;
			}
			@Override
            protected void onPostExecute(String result) {
				// null, "fail" and blank lines leave the cached state unchanged; "current" clears
				// the flag; any other line is taken as the update location.
				if(result==null || result.contentEquals("fail")|| result.trim().length() < 1){
					//do nothing
				}
				else if(result.contentEquals("current")){
					updateAvailable = false;
					c.getSharedPreferences("aap_prefs",Context.MODE_PRIVATE).edit().putBoolean("update_ready",false).commit();
				}
				else{
					// The location is both cached and persisted, so presentUpdate can use it on
					// later launches before a new check completes.
					updateLocation=result;
					updateAvailable = true;
					SharedPreferences app_preferences = c.getSharedPreferences("aap_prefs",Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putBoolean("update_ready",true);
		            editor.putString("update_location",updateLocation);
		            editor.commit();
				}
			}
		}
		
		/**
		 * The dialog starts indeterminate and is shown by the task's onPreExecute, which runs
		 * inside execute on the calling thread. Cancelling the dialog cancels the task, which then
		 * stops at its next read.
		 */
		public void downloadAndInstallApp(String url, Context context){
			mProgressDialog= new ProgressDialog(context);
			mProgressDialog.setMessage("Downloading Update...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			
		    final DownloadTask downloadTask = new DownloadTask(context);
		    downloadTask.execute(url);
		    
		    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		            downloadTask.cancel(true);
		        }
		    });
		    
		}
		
		/**
		 * Transfers on a background thread, while the wake lock, dialog and install steps run on
		 * the UI thread.
		 */
		@SuppressLint("SdCardPath")
		private class DownloadTask extends AsyncTask<String, Integer, String> {
		    private Context context;
		    private PowerManager.WakeLock mWakeLock;

		    public DownloadTask(Context context) {
		        this.context = context;
		    }

		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        // take CPU lock to prevent CPU from going off if the user 
		        // presses the power button during download
		        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        // A partial wake lock keeps the CPU running with the screen off. It is released in
		        // onCancelled or in onPostExecute, one of which runs after the background work.
		        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
		             getClass().getName());
		        mWakeLock.acquire();
		        mProgressDialog.show();
		    }

		    @Override
		    protected void onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);
		        // if we get here, length is known, now set indeterminate to false
		        mProgressDialog.setIndeterminate(false);
		        // Reached only when the length is known, so the dialog switches to a 0 to 100 bar.
		        mProgressDialog.setMax(100);
		        mProgressDialog.setProgress(progress[0]);
		    }

		    @Override
		    protected String doInBackground(String... sUrl) {
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        try {
		            URL url = new URL(sUrl[0]);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report 
		            // instead of the file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                // A non-null return is error text for onPostExecute; null means success.
		                return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();
		            }
		            // this will be useful to display download percentage
		            // might be -1: server did not report the length
		            int fileLength = connection.getContentLength();
		            // download the file
		            input = connection.getInputStream();
		            // The package always goes to temp.apk at the external storage root, replacing
		            // any earlier download.
		            output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/temp.apk");
		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) {
		                // allow canceling with back button
		                if (isCancelled()) {
		                    input.close();
		                    // This null never reaches onPostExecute, because a cancelled task gets
		                    // onCancelled instead.
		                    return null;
		                }
		                total += count;
		                // publishing the progress....
		                if (fileLength > 0) { // only if total length is known
		                    // total is a long, so total*100 cannot overflow int. For example, 2048
		                    // of 8192 bytes gives 2048*100/8192 = 25. With a length of -1 or 0, no
		                    // progress is published and the bar stays indeterminate.
		                    publishProgress((int) (total * 100 / fileLength));}
		                output.write(data, 0, count);
		            }
		        } catch (Exception e) {
		            // Any exception, from the URL to the file write, becomes the message shown in
		            // the toast.
		            return e.toString();
		        } finally {
		            // The streams close even after the early returns above; a failure while
		            // closing is ignored.
		            try {
		                if (output != null)
		                    output.close();
		                if (input != null)
		                    input.close();
		            } catch (IOException ignored) {}
		            if (connection != null)
		                connection.disconnect();
		        }
		        return null;
		    }

		    @Override
		    protected void onCancelled(String result) {
		        // Only the wake lock is released here; the progress dialog was already dismissed
		        // when the user cancelled it.
		        mWakeLock.release();
		    }

		    @Override
		    protected void onPostExecute(String result) {
		        mWakeLock.release();
		        mProgressDialog.dismiss();
		        if (result != null){
		            Toast.makeText(context,"Download error: " + result, Toast.LENGTH_LONG).show();
		            return;
		        }
		        Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();
		        
		        File file = new File(Environment.getExternalStorageDirectory() + "/temp.apk");
		        // The installer starts only if the archive belongs to this app and carries the
		        // same signatures.
		        if (!isSignedLikeThisApp(file)) {
		            Toast.makeText(context,"Download error: the update does not match this app", Toast.LENGTH_LONG).show();
		            return;
		        }
		        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		        context.startActivity(intent);
		        
		    
		        
		    }

		    /**
		     * Compares the downloaded archive with the installed app: the package name must match
		     * and the signature arrays must be equal and non-empty. Order matters, because
		     * Arrays.equals compares element by element. Any exception, such as an unreadable
		     * file, yields false.
		     */
		    private boolean isSignedLikeThisApp(File file) {
		        try {
		            PackageManager pm = context.getPackageManager();
		            String packageName = context.getPackageName();
		            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		            if (archive == null || !packageName.equals(archive.packageName)) {
		                return false;
		            }
		            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		            return archive.signatures != null && archive.signatures.length > 0
		                    && Arrays.equals(archive.signatures, installed.signatures);
		        } catch (Exception e) {
		            return false;
		        }
		    }
		}
		
}
