/*
 * Hosts a web app inside a WebView and bridges it to native Android features such as sound,
 * vibration, dialogs, menus, screenshots, ads, high scores and game controllers. onCreate applies
 * the theme colour stored in the "prefs" SharedPreferences file, builds the helper objects, loads
 * the configured start URL and exposes a JavaScriptInterface to the page under the name "Android".
 * The page calls into native code through that bridge, and native code calls back by loading
 * "javascript:" URLs, mostly on the page's webAppCore object. Bridge methods store callback names,
 * custom menu entries, the alert flag and the looping media player in activity fields, which the
 * lifecycle, key and menu handlers then read. Key presses from the detected gamepad, and events
 * from the older controller library, become recieveGamepadDown/Up calls in the page.
 */
package com.bravimex.webapp.trolldefense;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsHighScores;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.PremiumHelper;
import com.bravimex.apps.library.ThemeSetter;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single activity that owns the web view, the native helpers and all the state that the JavaScript
 * bridge reads and writes.
 */
public class WebAppCoreActivity extends Activity {

    // Web view elements
    private CustomWebView wvMain;

    // UI elements
    private ImageView splashScreen;
    /**
     * Shown while a page load is below 100% progress and hidden again at 100% or when the page
     * calls clearSplash.
     */
    private ProgressBar loadIndicator;
    /**
     * Container for the banner ad; its background is set to a darkened theme colour so it blends
     * with the action bar.
     */
    private RelativeLayout adLayout;

    // Alert box open or not?
    private boolean alertBoxOpen = false;
    /**
     * Stays true until the first page reaches 100% progress, so the first load keeps any custom
     * menu entries the page added while still loading.
     */
    private boolean initialLoad = true;

    // Sound support
    private float volume;
    /**
     * Holds at most four streams at once; it plays a sound only after the sound's first request
     * has loaded it.
     */
    private SoundPool soundPool;
    /**
     * Maps a WebSoundEffect position (1, 2, 3, ...) to the sound id returned by SoundPool.load,
     * because play needs that id and not the resource id.
     */
    private HashMap<Integer, Integer> soundPoolMap;
    /**
     * Filled once by loadRawSounds with every raw resource except "eula" and "changelog";
     * playSound and loopAudio look sounds up in it by name.
     */
    private ArrayList<WebSoundEffect> soundEffectArray;
    /**
     * Set only inside vibratePhone, so it stays null until the page has asked for a vibration at
     * least once.
     */
    private Vibrator vibrator;

    // Wake Lock
    private PowerManager powerManager;
    /**
     * Acquired in onResume and released in onPause, so it is held only while the activity is in
     * the foreground and keeps the screen bright.
     */
    private PowerManager.WakeLock wakeLock;

    // Media Player
    private MediaPlayer mediaPlayer;

    // String management
    private String id;
    /**
     * Filled by pingForFeaturedSetup just before they are sent to the page's featuredAppLoader.
     */
    private String prefix;
    /**
     * Copied from the current_platform string resource when the featured-app data is requested.
     */
    private String platform;

    // Custom menu system
    private int customMenuId = 1;
    /**
     * The bridge thread iterates this list while the UI thread adds to it and replaces it; a
     * copy-on-write list lets those iterations see a snapshot instead of failing on concurrent
     * change.
     */
    private CopyOnWriteArrayList<CustomMenuOption> menuListing;

    // Back function
    private String backFunction = "0";
    /**
     * The string "0" means "no callback set"; any other value is called as window.<name>() from
     * onKeyDown, onPause or onResume.
     */
    private String activityPausedFunction = "0";
    /**
     * Name of a page function called on every onResume; "0" disables the call.
     */
    private String activityReturnFunction = "0";
    /**
     * Set only when onPause actually paused a playing track, so onResume restarts music that was
     * playing and not music that the page had stopped.
     */
    private boolean musicIsPaused = false;

    // Ape Apps libraries
    private ApeAppsPromotion apeAppsPromotion;
    private ApeAppsHighScores apeAppsHighScores;
    private BannerAdHelper bannerAdHelper;
    private PremiumHelper premiumHelper;
    private InterstitialHelper interstitialHelper;
    private WebAppApplication application;
    private AnalyticsHelper analyticsHelper;

    // Gamepad and GamePiegon
    private int gamepadId = -6927;
    /**
     * Stays null on API 21 and above, where no controller-library instance is created; every
     * lifecycle use checks for null.
     */
    private Controller mController = null;

    // Ads
    private String mobfoxId;
    /**
     * An ad-network id of "0" means that network is unused; when all three ids are "0" the
     * remove-ads menu entry is hidden.
     */
    private String amazonId;
    private String admobId;

    /**
     * Sets up theme, helpers, web view and ads; the theme has to be applied before super.onCreate
     * so the window is built with it, while the bar colours are set after.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "SdCardPath" })
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme colour stored in the same "prefs" file as web app variables; defaults to black and
        // is changed by the page's setTheme call, which restarts the activity.
        SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String appTheme = app_preferences.getString("app_theme", "#000000");

        // Fullscreen wins over noActionbar: with fullscreen "Y" the noActionbar flag is not read
        // at all.
        if (getString(R.string.fullscreen).contentEquals("Y"))
        {
            ThemeSetter.setThemeFullscreen(this, appTheme);
        }
        else
        {
            if (getString(R.string.noActionbar).contentEquals("Y"))
            {
                ThemeSetter.setThemeNoTitlebar(this, appTheme);
            }
            else
            {
                ThemeSetter.setTheme(this, appTheme);
            }
        }

        // Must follow the theme call above and come before setContentView and any findViewById.
        super.onCreate(savedInstanceState);


        // Second pass over the same flags styles the system bars; flatActionbar is read only when
        // an action bar is actually shown.
        if (getString(R.string.fullscreen).contentEquals("Y"))
        {
            ThemeSetter.setNavBarOnly(this, appTheme);
        }
        else
        {
            if (getString(R.string.noActionbar).contentEquals("Y"))
            {
                ThemeSetter.setNavAndStatusBar(this, appTheme);
            }
            else
            {
                if (getString(R.string.flatActionbar).contentEquals("Y"))
                {
                    ThemeSetter.setActionBarNoElevation(this, appTheme);
                }
                else
                {
                    ThemeSetter.setActionBar(this, appTheme);
                }
            }
        }

        // Grab our app application
        application = (WebAppApplication) getApplication();

        // Grab a tracker
        analyticsHelper = application.getAnalyticsHelper();

        // Ape Apps Promotion object
        apeAppsPromotion = application.getApeAppsPromotion();

        // Fix lock orientation
        lockOrientation();

        // Check for high scores (if not applicable, do nothing)
        if (!getString(R.string.ape_apps_game_id).contentEquals("0"))
        {
            // High scores exist only when ape_apps_game_id is not "0"; otherwise the field stays
            // null and every use below checks for that.
            apeAppsHighScores = new ApeAppsHighScores(this, getString(R.string.current_platform), getString(R.string.app_version), getString(R.string.ape_apps_game_id), getString(R.string.gplay_game_id));
        }

        // Initialize the banner ad helper
        admobId = getString(R.string.admob_id);
        amazonId = getString(R.string.amazon_id);
        mobfoxId = getString(R.string.mobfox_id);
        // Created for every build, even premium ones, because onDestroy, onPause and onResume call
        // it without checking for null.
        bannerAdHelper = new BannerAdHelper(WebAppCoreActivity.this, getString(R.string.current_platform), getString(R.string.ape_market_id), admobId, mobfoxId, amazonId);

        // Track the install
        analyticsHelper.trackInstall(apeAppsPromotion.getMarketName());

        // Set a screen name
        analyticsHelper.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);

        // Get the gamepad Id locked and loaded
        setGamepadId();

        // Connect to the Moga controller
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // The controller library is used only below API 21; its listener is given a Handler
            // created here on the main thread.
            mController = Controller.getInstance(this);
            mController.init();
            mController.setListener(controllerListener, new Handler());
        }

        // Attach our main content view
        setContentView(R.layout.main);

        // Premium helper
        premiumHelper = new PremiumHelper(this, getString(R.string.current_platform), getString(R.string.pay_pal_client), getString(R.string.gp_no_ads_subscription), getString(R.string.gp_no_ads_sku));
        // Created before the menu is built, because both menu builders and several bridge methods
        // call getIsPremium on it.
        premiumHelper.onCreate();

        // Menu array
        menuListing = new CopyOnWriteArrayList<CustomMenuOption>();

        // Load up the sound system
        initSounds();

        // Our wake lock, so the app doesn't turn off the display
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here and acquired first in onResume, which always runs after onCreate.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");

        // Logo and progress indicator
        splashScreen = (ImageView) findViewById(R.id.ivSplash);
        loadIndicator = (ProgressBar) findViewById(R.id.pbLoadIndicator);

        // The splash image is visible only when useSplash is "Y"; the page hides it later through
        // clearSplash.
        if (getString(R.string.useSplash).contentEquals("Y"))
        {
            splashScreen.setVisibility(android.view.View.VISIBLE);
        }


        // Override the volume control button
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Inflate the web view
        FrameLayout holder = (FrameLayout) findViewById(R.id.wvHolder);
        // Built in code so the bridge and settings can be attached before any page loads, then
        // placed into the wvHolder frame.
        wvMain = new CustomWebView(this);
        holder.addView(wvMain);

        // Manage new HTML5 database settings
        wvMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants twice the size the cache asks for, e.g. a request of 5 MB gives a 10 MB
                // quota, so it does not hit the limit again on the next small growth.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Same doubling for HTML5 databases: an estimated size of 2 MB yields a 4 MB
                // quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100% progress the spinner hides and initialLoad turns false; from then on,
                // progress below 100 means another page is loading.
                if (progress == 100) {
                    loadIndicator.setVisibility(View.GONE);
                    initialLoad = false;
                }
                else
                {
                    loadIndicator.setVisibility(View.VISIBLE);
                    // After the first page has loaded, any new load drops the previous page's
                    // custom menu entries; on API 11+ the action bar menu is rebuilt so they
                    // vanish at once.
                    if (!initialLoad)
                    {
                        menuListing = new CopyOnWriteArrayList<CustomMenuOption>();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            invalidateOptionsMenu();
                        }
                    }
                }
            }
        });

        // Web browser settings
        wvMain.getSettings().setJavaScriptEnabled(true);
        wvMain.getSettings().setDatabaseEnabled(true);
        // Places web databases beside the app's own databases folder, one level above getFilesDir.
        wvMain.getSettings().setDatabasePath(getFilesDir().getParentFile().getPath() + "/databases/");
        wvMain.getSettings().setDomStorageEnabled(true);
        wvMain.getSettings().setSavePassword(true);
        wvMain.getSettings().setAllowContentAccess(true);
        wvMain.getSettings().setAllowFileAccess(true);
        // Every load goes to the source, so a changed web app is picked up without a stale cached
        // copy.
        wvMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvMain.getSettings().setAppCacheEnabled(false);

        // Allow pages loaded from files to access other files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // File pages may read other file URLs but not content from other origins; these
            // setters exist only from API 16.
            wvMain.getSettings().setAllowFileAccessFromFileURLs(true);
            wvMain.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // The page reaches every JavaScriptInterface method as window.Android.<method>.
        wvMain.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        // Get our start URL
        String theURL = getString(R.string.webapp_url);

        // Load the URL - either remote or local
        wvMain.loadUrl(theURL);

        // Create the interstitial
        interstitialHelper = new InterstitialHelper(this, getString(R.string.current_platform), mobfoxId, getString(R.string.admob_interstitial), "0", "0", amazonId);

        // Ad layout
        adLayout = (RelativeLayout) findViewById(R.id.llAdLayout);

        // Start to load our ad, blended with a darker shade of the theme color
        if (!premiumHelper.getIsPremium() && getString(R.string.demo_mode).contentEquals("N"))
        {
            // Banners appear only for non-premium users and only when demo_mode is exactly "N".
            bannerAdHelper.showBannerAndBlend(adLayout, ThemeSetter.darkenColor(appTheme));
        }

        // Only a value containing '#' is passed to Color.parseColor, so the ad area is tinted only
        // for hex-style theme colours.
        if (appTheme.contains("#"))
        {
            adLayout.setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(appTheme)));
        }

        if (!premiumHelper.getIsPremium())
        {
            // Interstitials are prepared only for non-premium users; displayInterstitial repeats
            // the premium check before showing one.
            interstitialHelper.onCreate();
        }
    }

    /**
     * Tears down the page, the looping music, the controller listener and the ad and premium
     * helpers.
     */
    @Override
    protected void onDestroy()
    {
        // Replacing the page with a blank one stops the running web app before the activity goes
        // away.
        wvMain.loadUrl("about:blank");

        if (mediaPlayer != null)
        {
            try
            {
                // stop throws IllegalStateException in some player states; catching it lets
                // release and the null reset still run.
                mediaPlayer.stop();
            }
            catch (Exception e)
            {
                // Bad stuff happens!  Just keep going.
            }

            mediaPlayer.release();
            // Reset to null so no later code touches a released player.
            mediaPlayer = null;
        }

        // Don't listen to the controller
        if(mController != null) {
            // Only present below API 21, hence the null check.
            mController.exit();
        }

        super.onDestroy();

        // Destroy the premium helper
        premiumHelper.onDestroy();

        bannerAdHelper.onDestroy();
    }

    /**
     * Lets the page react first, then frees the wake lock, pauses music and passes the pause on to
     * the helpers.
     */
    @Override
    protected void  onPause()
    {
        if (!activityPausedFunction.contentEquals("0"))
        {
            if (wvMain != null)
            {
                // Runs window.<activityPausedFunction>() so the page can pause itself before the
                // activity stops.
                wvMain.loadUrl("javascript:window." + activityPausedFunction + "()");
            }
        }

        // Release our wake lock
        wakeLock.release();

        // Pause our music (if playing)
        if (mediaPlayer != null)
        {
            // Only a track that is really playing is paused and flagged; a track already stopped
            // stays stopped on resume.
            if (mediaPlayer.isPlaying())
            {
                musicIsPaused = true;
                mediaPlayer.pause();
            }
        }

        // The ad helpers are paused on every onPause, premium or not, since both objects always
        // exist.
        bannerAdHelper.onPause();

        interstitialHelper.onPause();

        // Send our controller to sleep
        super.onPause();
        if(mController != null) {
            mController.onPause();
        }
    }

    /**
     * Reverses onPause: takes the wake lock back, restarts music only if onPause paused it, and
     * tells the page it is back.
     */
    @Override
    protected void onResume()
    {
        // Set our wake lock
        wakeLock.acquire();

        // Are we returning from a pause
        if (musicIsPaused)
        {
            // Cleared before the restart so a later resume does not start the music a second time.
            musicIsPaused = false;

            // Resume the music
            if (mediaPlayer != null)
            {
                mediaPlayer.start();
            }
        }

        // Run a JS function if we are returning from a pause
        if (!activityReturnFunction.contentEquals("0"))
        {
            if (wvMain!=null)
            {
                // Runs window.<activityReturnFunction>() each time the activity comes back to the
                // foreground.
                wvMain.loadUrl("javascript:window." + activityReturnFunction + "()");
            }
        }

        // The helpers are resumed after the activity's own resume step.
        super.onResume();

        interstitialHelper.onResume();

        bannerAdHelper.onResume();

        // Wake up the controller
        if(mController != null) {
            mController.onResume();
        }
    }

    /**
     * Passes the start event to the high-score helper when it exists.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (apeAppsHighScores != null)
        {
            apeAppsHighScores.onStart();
        }
    }

    /**
     * Passes the stop event to the high-score helper when it exists.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (apeAppsHighScores != null)
        {
            apeAppsHighScores.onStop();
        }
    }

    /**
     * Key presses from the device stored in gamepadId go to the page as button names; all other
     * keys run through the back and menu rules below. For a non-gamepad Back the first matching
     * rule wins: an open alert, then a back function, then web history. Example: Back with
     * alertBoxOpen true and backFunction "onBack" calls only webAppCore.cancelAlert(). Gamepad
     * keys with no case are still consumed, because result stays true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        Log.d("WebAppCore", "Device Down: " + event.getDeviceId());


        // Only logs; routing depends on the device id check below and not on this source flag.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD) {
            Log.d("WebAppCore", "its a fucking gamepad!");
        }


        // gamepadId is set once in onCreate by setGamepadId, so a controller connected later is
        // treated like a keyboard.
        if (gamepadId == event.getDeviceId())
        {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_X:
                    Log.d("WebAppCore", "Gamepad: [X] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('x')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    Log.d("WebAppCore", "Gamepad: [Y] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('y')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_A:
                    Log.d("WebAppCore", "Gamepad: [A] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('a')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    Log.d("WebAppCore", "Gamepad: [B] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('b')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    Log.d("WebAppCore", "Gamepad: [L1] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('l1')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    Log.d("WebAppCore", "Gamepad: [R1] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('r1')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_START:
                    Log.d("WebAppCore", "Gamepad: [START] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('start')");
                    break;
                // On this path the gamepad's Back key is reported to the page as 'select'.
                case KeyEvent.KEYCODE_BACK:
                    Log.d("WebAppCore", "Gamepad: [SELECT] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('select')");
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.d("WebAppCore", "Gamepad: [UP] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('up')");
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.d("WebAppCore", "Gamepad: [DOWN] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('down')");
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d("WebAppCore", "Gamepad: [LEFT] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('left')");
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d("WebAppCore", "Gamepad: [RIGHT] Down");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('right')");
                    break;

            }
        } else {

            // While the page reports an open alert, Back cancels that alert and nothing else.
            if (keyCode == KeyEvent.KEYCODE_BACK && alertBoxOpen) {
                wvMain.loadUrl("javascript:webAppCore.cancelAlert()");
            }
            else
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && !backFunction.contentEquals("0"))
                {
                    wvMain.loadUrl("javascript:window." + backFunction + "()");
                }
                else
                {
                    // When there is history, the page's own goBack is called instead of
                    // WebView.goBack, so the page decides how to go back.
                    if (keyCode == KeyEvent.KEYCODE_BACK && wvMain.canGoBack())
                    {
                        wvMain.loadUrl("javascript:webAppCore.goBack()");
                    }
                    else
                    {
                        // Menu opens the custom menu and is consumed, so the system does not also
                        // handle it.
                        if (keyCode == KeyEvent.KEYCODE_MENU)
                        {
                            toggleMenu();
                            return result;
                        }

                        // Any other key, and Back with no history and no page handler, falls
                        // through to the default handling, which for Back finishes the activity.
                        result = super.onKeyDown(keyCode, event);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Mirrors onKeyDown for key releases from the detected gamepad; any other release is handled
     * by the default code.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = true;

        Log.d("WebAppCore", "Device Up: " + event.getDeviceId());

        if (gamepadId == event.getDeviceId())
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BUTTON_X:
                    Log.d("WebAppCore", "Gamepad: [X] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('x')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    Log.d("WebAppCore", "Gamepad: [Y] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('y')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_A:
                    Log.d("WebAppCore", "Gamepad: [A] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('a')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    Log.d("WebAppCore", "Gamepad: [B] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('b')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    Log.d("WebAppCore", "Gamepad: [L1] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('l1')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    Log.d("WebAppCore", "Gamepad: [R1] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('r1')");
                    break;
                case KeyEvent.KEYCODE_BUTTON_START:
                    Log.d("WebAppCore", "Gamepad: [START] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('start')");
                    break;
                case KeyEvent.KEYCODE_BACK:
                    Log.d("WebAppCore", "Gamepad: [SELECT] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('select')");
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.d("WebAppCore", "Gamepad: [UP] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('up')");
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.d("WebAppCore", "Gamepad: [DOWN] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('down')");
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d("WebAppCore", "Gamepad: [LEFT] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('left')");
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d("WebAppCore", "Gamepad: [RIGHT] Up");
                    wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('right')");
                    break;

            }
        } else {

            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * Draws the web view into a bitmap, saves it as a JPEG under a folder named after the app at
     * the root of external storage, and then offers to share it.
     */
    public void saveScreenshot()
    {
        // Create/get the file output directory
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
        // mkdirs also creates missing parent folders; its result is not checked, so a failure
        // shows up later as FileNotFoundException.
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        // Generate the file name
        Date date = new Date();
        // Milliseconds since the epoch keep names unique per capture, e.g.
        // capture_1234567890123.jpg.
        String timestamp = Long.toString(date.getTime());
        String newFilePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/capture_" + timestamp + ".jpg";

        FileOutputStream fos = null;
        // The stream is opened before any drawing, so a missing folder ends the method in the
        // FileNotFoundException handler without a dialog.
        try
        {
            // Tell the web view to add itself to a drawing cache
            wvMain.setDrawingCacheEnabled(true);

            // Prepare output stream
            fos = new FileOutputStream(new File(newFilePath));

            // Attach bitmap
            Bitmap bitmap = Bitmap.createBitmap(wvMain.getWidth(), wvMain.getHeight(), Bitmap.Config.ARGB_8888);

            // Prepare to save file
            Canvas canvas = new Canvas(bitmap);
            // Renders what the web view currently shows into the bitmap through the canvas.
            wvMain.draw(canvas);

            // Generate the file URI
            final Uri screenshotUri = Uri.fromFile(new File(newFilePath));

            // Write bitmap to disk
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // Try to refresh the media drive
            try
            {
                // Asks the system to rescan storage so the new picture shows in galleries; any
                // exception is swallowed so the dialog still appears.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            catch (Exception e) {}

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Screenshot Saved!");
            builder.setCancelable(true);
            // The positive button shares the saved image together with a line of text holding the
            // app name and its share URL.
            builder.setPositiveButton("You bet!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Create the Sharing Intent
                    String shareURL = apeAppsPromotion.getShareURL();
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // NEW_TASK launches the chooser in its own task.
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    share.putExtra(Intent.EXTRA_TEXT, "Playing "+ getString(R.string.app_name) + " - " + shareURL);
                    share.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                    // Launch the share box
                    startActivity(Intent.createChooser(share, "Share Image"));

                }
            });
            // The negative button only closes the dialog; the file stays saved.
            builder.setNegativeButton("lol, no.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            // Cancelling with Back or a tap outside also just closes the dialog.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                }
            });

            // Show dialog and tell them what happened.
            builder.setMessage("Your screenshot has been saved to the gallery.  Do you want to share it with your friends?");
            AlertDialog alert = builder.create();
            alert.show();

        } catch (FileNotFoundException e) {
            // Print error to log
            e.printStackTrace();

        } catch (IOException e) {
            // Print error to log
            e.printStackTrace();
        } finally {
            // Close the stream also when the bitmap could not be made or written
            try { if (fos != null) fos.close(); } catch (IOException e) {}
        }
    }

//  Setup sound pool
    @SuppressLint("UseSparseArrays")
    private void initSounds() {

        // Load the raw sound file objects from the /res/raw directory
        loadRawSounds();

        // Init the sound pool
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        // Filled lazily: a sound's entry appears only the first time playSound asks for it.
        soundPoolMap = new HashMap<Integer, Integer>();

        // Work out the current volume as a fraction of the max volume of the device
        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is a fraction of the device maximum taken once here, e.g. level 9 of 15 gives
        // 0.6; later volume-key changes do not update it.
        volume= streamVolumeCurrent / streamVolumeMax;
    }

    /**
     * Uses reflection over R.raw so every bundled raw file becomes a named sound without a
     * hand-written list; positions count up from 1 in field order.
     */
    private void loadRawSounds() {
        Field[] rawItems = R.raw.class.getFields();
        soundEffectArray = new ArrayList<WebSoundEffect>();
        // Starts at 1 and grows only when an entry is added, so positions have no gaps.
        int soundPosition = 1;

        // Loop through our raw files in /res/raw looking for matches
        for (Field rawItem : rawItems)
        {
            // Don't let EULA or changelog sneak in
            if (!rawItem.getName().contentEquals("eula") && !rawItem.getName().contentEquals("changelog"))
            {
                try
                {
                    // Add to the sound effect array
                    WebSoundEffect soundEffect = new WebSoundEffect(rawItem.getName(), rawItem.getInt(null), soundPosition);
                    soundEffectArray.add(soundEffect);
                    soundPosition++;
                }
                catch(Exception e)
                {

                }
            }
        }
    }

    //Play The Sound
    public void playSound(final String soundName)
    {
        // Start match
        Log.d("WebAppCore", "Playing sound " + soundName);

        // Loop through array looking for our sound
        for (WebSoundEffect soundEffect : soundEffectArray) {
            // Does the strings match?
            if (soundEffect.getSoundName().contentEquals(soundName)) {

                // Already been loaded?
                if (soundEffect.getSoundLoaded()) {
                    // Plays at the stored volume on both channels, priority 1, no loop (0) and
                    // normal speed (1f).
                    soundPool.play(soundPoolMap.get(soundEffect.getSoundPosition()), volume, volume, 1, 0, 1f);
                } else {
                    // Load the sound
                    soundPoolMap.put(soundEffect.getSoundPosition(), soundPool.load(this, soundEffect.getSoundId(), soundEffect.getSoundPosition()));
                    soundEffect.setSoundLoaded(true);

                    // Create a media player, so we can play the damn thing as soon as its ready
                    MediaPlayer tempPlayer = MediaPlayer.create(this, soundEffect.getSoundId());
                    tempPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }

                    });

                    // Play it.
                    tempPlayer.start();
                }
                // Stops at the first name match; a name with no match does nothing.
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Only the default post-create step runs here.
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the default handling runs here.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * WebView subclass whose constructors all chain to the three-argument one; its key handling
     * defers to WebView.
     */
    @SuppressWarnings("deprecation")
    // Custom webview override
    public class CustomWebView extends WebView {
        public CustomWebView(Context context) {
            this(context, null);
        }
        public CustomWebView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Calls the default WebView handling unchanged; the activity's own onKeyDown does the
         * routing.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Capture the key press
            return super.onKeyDown(keyCode, event);
        }
    }

    // Javascript interface
    public class JavaScriptInterface {
        /**
         * Stored but unused; the methods below call the outer activity directly.
         */
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // Vibrate the phone
        @JavascriptInterface
        public void vibratePhone(int milliseconds)
        {
            try {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                // If the vibrate time is set to 0, we want a buzz pattern!
                if (milliseconds == 0)
                {
                    // No delay, 100 ms on, 0 ms off, repeating from index 0, so the buzz continues
                    // until stopVibration cancels it.
                    long[] pattern = {0, 100, 0};
                    vibrator.vibrate(pattern, 0);
                }
                else
                {
                    // Any non-zero value is a single vibration of that many milliseconds.
                    vibrator.vibrate(milliseconds);
                }
            } catch (Exception e) {
            }
        }

        // Stop vibration
        @JavascriptInterface
        public void stopVibration()
        {
            try
            {
                // If vibratePhone has never run, vibrator is null and the resulting exception is
                // swallowed, so the call does nothing.
                vibrator.cancel();
            }
            catch(Exception e)
            {
            }
        }

        // Take a screenshot
        @JavascriptInterface
        public void captureScreenshot()
        {
            // Bridge calls arrive off the UI thread, and drawing the web view has to happen on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Capture the screenshot.
                    saveScreenshot();
                }
            });
        }

        // Show an alert
        @JavascriptInterface
        public void showAlert(String message) {

            // A plain message with an Ok button that only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppCoreActivity.this);
            builder.setMessage(message);

            builder.setPositiveButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Show an alert with a title
        @JavascriptInterface
        public void showAlertWithTitle(String message, String title) {

            // Same as showAlert with a title added.
            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppCoreActivity.this);
            builder.setMessage(message);

            builder.setPositiveButton("Ok", null);
            builder.setTitle(title);
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Show a toast
        @JavascriptInterface
        public void showToast(String message)
        {
            // Shown for the long toast duration.
            Toast.makeText(WebAppCoreActivity.this, message, Toast.LENGTH_LONG).show();
        }

        // Show a choice box
        @JavascriptInterface
        public void showChoice(String message, String op1, String op2) {

            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppCoreActivity.this);
            builder.setMessage(message);

            // The first button calls the page's global f1(); the page has to define f1 and f2
            // before calling showChoice.
            builder.setPositiveButton(op1, new DialogInterface.OnClickListener()
            {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wvMain.loadUrl("javascript:f1()");
                                }
                            });

                            dialog.dismiss();
                        }
            });

            // The second button calls the page's global f2().
            builder.setNegativeButton(op2, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wvMain.loadUrl("javascript:f2()");
                        }
                    });

                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Show an input box
        @JavascriptInterface
        public void inputBox(String message) {

            // Our input box
            final EditText input = new EditText(WebAppCoreActivity.this);
            new AlertDialog.Builder(WebAppCoreActivity.this)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = input.getText();
                    // The input is trimmed and escaped for a single-quoted JS string; backslashes
                    // are doubled first, so the backslash added before a quote is not doubled
                    // again. Example: it's\ becomes it\'s\\ and arrives in f3 as it's\.
                    final String result = value.toString().trim().replace("\\", "\\\\").replace("'", "\\'");
                    // Calling a Javascript function in your WebView
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The escaped text is handed to the page's global f3 on the UI thread.
                            wvMain.loadUrl("javascript:f3('" + result + "')");
                        }
                    });

                    dialog.dismiss();
                }
            })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel closes the box without calling f3, so the page gets no reply.
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();
        }

        // playSoundEffect
        @JavascriptInterface
        public void playSoundEffect(String soundName)
        {
            // Plays through the shared SoundPool lookup by raw resource name.
            playSound(soundName);
        }

        // setAlertBoxStatus
        @JavascriptInterface
        public void setAlertBoxStatus(boolean status)
        {
            // The page reports its own alert state; onKeyDown reads it to turn Back into
            // webAppCore.cancelAlert().
            alertBoxOpen = status;
        }

        // Pass the saved variables back to the web app
        @JavascriptInterface
        public void returnVars(final String[] varArray)
        {
            // Answers asynchronously: one webAppCore.varBack(name, value) call for each requested
            // name, run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

                    for (String varName : varArray)
                    {
                        // Missing names come back as "0"; values are escaped for a double-quoted
                        // JS string, e.g. a"b is sent as a\"b.
                        wvMain.loadUrl("javascript:webAppCore.varBack(\"" + varName + "\",\"" + app_preferences.getString(varName, "0").replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
                    }
                }
            });
        }

        // Native Share For Web App
        @JavascriptInterface
        public void nativeShare(final String value) {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The token #appurl in the text is replaced by the share URL when one exists;
                // otherwise the text is sent unchanged.
                String dataToShare = value;
                if (apeAppsPromotion.getShareURL() != null)
                {
                    dataToShare = value.replace("#appurl", apeAppsPromotion.getShareURL());
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                sendIntent.setType("text/plain");
                // Started directly without a chooser, so the system decides how to pick the target
                // app.
                startActivity(sendIntent);
            }
        });
        }

        // Get Localized String for Web App
        @JavascriptInterface
        public String getLocalizedString(String key) {

            // Get our package name
            String packageName = getPackageName();

            // Get the ID of the string
            int resId = getResources().getIdentifier(key, "string", packageName);

            // Return the local string, or the key itself where there is none
            if (resId == 0)
                return key;
            // getIdentifier returns 0 for an unknown name, and the key itself comes back above;
            // otherwise the string for the current locale is returned.
            return getString(resId);

        }

        // Get Variable for Web App
        @JavascriptInterface
        public String returnVar(String varName)
        {
            // Synchronous counterpart of returnVars: the value goes straight back to the calling
            // script, with "0" when the name was never saved.
            SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String value = app_preferences.getString(varName, "0");

            Log.d("WebAppCore", "Fetching " + value + " for " + varName);

            return value;
        }

        // Save Variable for Web App
        @JavascriptInterface
        public void saveVar(String varName, String varValue)
        {
            Log.d("WebAppCore", "Storing value " + varValue + " in " + varName);

            SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = app_preferences.edit();
            // Uses the same "prefs" file as the theme, so saving "app_theme" here changes the
            // theme on the next launch.
            editor.putString(varName, varValue);
            // commit writes synchronously before returning, so a following returnVar sees the new
            // value.
            editor.commit();
        }

        // Open URL in browser
        @JavascriptInterface
        public void navigateExternal(String url) {
            // Opens the URL in whatever app handles it, outside the web view.
            Intent internet = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(internet);
        }

        // Ping the webapp for featured app data
        @JavascriptInterface
        public void pingForFeaturedSetup()
        {
            // Figure out which ID we are using
            id = getString(R.string.ape_market_id);
            // Premium or demo builds send "0" instead of the market id, which keeps featured
            // promotions out of the page.
            if (premiumHelper.getIsPremium() || getString(R.string.demo_mode).contentEquals("Y"))
            {
                id = "0";
            }

            platform = getString(R.string.current_platform);
            prefix = apeAppsPromotion.getFeaturePrefix();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sends platform, id and prefix as three double-quoted strings to the page's
                    // featuredAppLoader.
                    wvMain.loadUrl("javascript:webAppCore.featuredAppLoader(\"" + platform + "\",\"" + id + "\",\"" + prefix + "\")");
                }
            });
        }

        // Remove the splash screens
        @JavascriptInterface
        public void clearSplash()
        {
            // Hides the splash image and the spinner together on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Hide the main hold on screen and the loading bar
                    loadIndicator.setVisibility(View.GONE);
                    splashScreen.setVisibility(View.GONE);
                }
            });
        }

        // Toggle menu
        @JavascriptInterface
        public void toggleAppMenu()
        {
            // Menus can open only from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleMenu();
                }
            });
        }

        // Add option
        @JavascriptInterface
        @SuppressLint("NewApi")
        public void addAppMenuOption(final String name, final String function)
        {
            // Only allow unique names to be saved
            for (CustomMenuOption aMenuListing : menuListing) {
                // A title that is already listed is ignored; the check runs on the bridge thread
                // and sees the list as it is at call time.
                if (aMenuListing.getTitle().contentEquals(name)) {
                    return;
                }
            }

            // Create the menu option object
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // customMenuId starts at 1, so the first custom entry gets id 2, the next 3,
                    // and so on; ids are never reused.
                    customMenuId++;

                    CustomMenuOption custom = new CustomMenuOption();
                    custom.setTitle(name);
                    custom.setId(customMenuId);
                    custom.setFunction(function);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        // On API 11+ the action bar menu is rebuilt so it includes the new entry.
                        invalidateOptionsMenu();
                    }
                    menuListing.add(custom);
                }
            });
        }

        // Set the back button function
        @JavascriptInterface
        public void setBackFunction(String function)
        {
            // Setting "0" restores the default Back behaviour in onKeyDown.
            backFunction = function;
        }

        @JavascriptInterface
        public void submitHighScore(String mode, String score)
        {
            // Score, leaderboard and achievement calls do nothing when the game has no high-score
            // id.
            if (apeAppsHighScores != null)
            {
                apeAppsHighScores.submitScore(mode, score);
            }
        }

        @JavascriptInterface
        public void viewHighScores(String mode)
        {
            if (apeAppsHighScores != null)
            {
                apeAppsHighScores.viewHighScores(mode);
            }
        }

        @JavascriptInterface
        public void submitAchievement(String id, int increment)
        {
            if (apeAppsHighScores != null)
            {
                apeAppsHighScores.submitAchievement(id, increment);
            }
        }

        @JavascriptInterface
        public void viewAchievements()
        {
            if (apeAppsHighScores != null)
            {
                apeAppsHighScores.viewAchievements();
            }
        }

        @JavascriptInterface
        public void setActivityReturnFunction(String function)
        {
            // Read in onResume; "0" switches the callback off.
            activityReturnFunction = function;
        }

        @JavascriptInterface
        public void setActivityPauseFunction(String function)
        {
            // Read in onPause; "0" switches the callback off.
            activityPausedFunction = function;
        }

        /**
         * Only one looping track exists at a time: any current player is stopped and released
         * first, even when the name matches nothing.
         */
        @JavascriptInterface
        public void loopAudio(String file)
        {
            // Force-kill the media player, if it already exists
            if (mediaPlayer != null)
            {
                try
                {
                    mediaPlayer.stop();
                }
                catch(Exception e)
                {

                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Loop through array looking for our sound
            for (WebSoundEffect soundEffect : soundEffectArray)
            {
                // Does the files match?
                if (soundEffect.getSoundName().contentEquals(file))
                {
                    // Create our media object, start the track and loop it.
                    mediaPlayer = MediaPlayer.create(WebAppCoreActivity.this, soundEffect.getSoundId());
                    // Starts the matched raw file and loops it until stopLoop, loopAudio or
                    // onDestroy ends it.
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    break;
                }
            }
        }

        @JavascriptInterface
        public void stopLoop()
        {
            // Stops and releases the looping track; onResume then has nothing to restart.
            if (mediaPlayer != null)
            {
                try
                {
                    mediaPlayer.stop();
                }
                catch(Exception e)
                {

                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @JavascriptInterface
        public void saveScreenFromData(String data)
        {
            // Decoding runs in the task's background step, and writing the file runs in its
            // UI-thread step.
            new saveImageTask().execute(data);
        }

        @JavascriptInterface
        public void setTheme(String color)
        {
            SharedPreferences app_preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String appTheme = app_preferences.getString("app_theme",  "#000000");

            // The same colour does nothing; a new colour is stored and the activity restarts so
            // onCreate applies it.
            if (!color.contentEquals(appTheme))
            {
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("app_theme", color);
                editor.commit();
                // finish plus startActivity with the same intent rebuilds the activity from
                // scratch with the saved theme.
                WebAppCoreActivity.this.finish();
                startActivity(getIntent());
            }
        }

        @JavascriptInterface
        public void logEvent(String category, String action, String label)
        {
            // Forwarded to the analytics helper with false as its final argument.
            analyticsHelper.trackEvent(category, action, label, false);
        }

        @JavascriptInterface
        public void displayInterstitial()
        {
            // Repeats the premium and demo checks, so the page can call this freely.
            if (!premiumHelper.getIsPremium() && !getString(R.string.demo_mode).contentEquals("Y")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        interstitialHelper.showInterstitial();
                    }
                });
            }
        }
    }

    /**
     * Without an action bar the custom menu opens as a context menu on the web view, registered
     * just for this call so that a long press does not open it at other times.
     */
    private void toggleMenu()
    {

        if (getString(R.string.fullscreen).contentEquals("Y") || getString(R.string.noActionbar).contentEquals("Y"))
        {
            // No action bar, so use a context menu instead
            registerForContextMenu(wvMain);
            openContextMenu(wvMain);
            unregisterForContextMenu(wvMain);
        }
        else
        {
            // With an action bar the normal options menu is used.
            openOptionsMenu();
        }
    }

    /**
     * Scans every input device and keeps the id of the last one that reports gamepad or joystick
     * sources; -6927 is left in place when none match.
     */
    private void setGamepadId()
    {
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();

            // Verify that the device has gamepad or joystick buttons or keys.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK) &&
                    !gameControllerDeviceIds.contains(deviceId)) {
                // Each match overwrites the previous one, so with gamepads 3 and 7 attached, 7 is
                // kept.
                gamepadId = deviceId;
            }
        }

        // -6927 is the starting value, so still seeing it means no device matched.
        if (gamepadId == -6927)
        {
            Log.d("WebAppCore", "No gamepad connected.");
        }
        else
        {
            Log.d("WebAppCore", "Connected gamepad id is " + gamepadId);
        }
    }

    /**
     * Sends the high-score result to its helper, then gives every result to the premium helper and
     * the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Forward to the proper helper
        if (requestCode == ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE)
        {
            if (apeAppsHighScores != null)
            {
                apeAppsHighScores.activityResult(resultCode);
            }
        }

        // Forward the premium helper
        premiumHelper.onActivityResult(requestCode,resultCode,data);

        // Forward the old results
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Locks the screen to the orientation the device is in now by combining the rotation with
     * which side is longer. Example: ROTATION_90 at 1920x1080 gives landscape, while the same
     * rotation with width below height, as on a device whose natural orientation is landscape,
     * gives reverse portrait.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void lockOrientation()
    {
        int h;
        int w;

        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Before API 13 Display.getSize does not exist, so the older width and height getters are
        // used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            h = display.getHeight();
            w = display.getWidth();
        }else{
            Point size = new Point();
            display.getSize(size);
            h = size.y;
            w = size.x;
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                if (w > h)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            // A 180 degree turn keeps the shape, so the taller side picks reverse portrait or
            // reverse landscape.
            case Surface.ROTATION_180:
                if (h > w)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            // ROTATION_270 is the mirror of the ROTATION_90 case.
            case Surface.ROTATION_270:

                if (w > h)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // Covers ROTATION_0, where the taller side alone decides portrait or landscape.
            default :

                if (h > w)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Returns null both when the text is not valid Base64 and when the bytes are not a decodable
     * image.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try{
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }catch (Exception e){
            return null;}
    }

    // Gamepad STUFF

    private ControllerListener controllerListener = new ControllerListener(){

        // Turns controller-library key events into the same page calls as onKeyDown and onKeyUp;
        // here Select has its own key code instead of Back.
        @Override
        public void onKeyEvent(com.bda.controller.KeyEvent event) {

            // The library's actions and key codes are compared against the platform KeyEvent
            // constants.
            if(event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch(event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_BUTTON_X:
                        Log.d("WebAppCore", "Moga: [X] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('x')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        Log.d("WebAppCore", "Moga: [Y] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('y')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        Log.d("WebAppCore", "Moga: [A] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('a')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        Log.d("WebAppCore", "Moga: [B] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('b')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        Log.d("WebAppCore", "Moga: [L1] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('l1')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        Log.d("WebAppCore", "Moga: [R1] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('r1')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        Log.d("WebAppCore", "Moga: [START] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('start')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        Log.d("WebAppCore", "Moga: [SELECT] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('select')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        Log.d("WebAppCore", "Moga: [UP] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('up')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        Log.d("WebAppCore", "Moga: [DOWN] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('down')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        Log.d("WebAppCore", "Moga: [LEFT] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('left')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        Log.d("WebAppCore", "Moga: [RIGHT] Down");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadDown('right')");
                        break;

                }
            }

            // Releases are checked separately with the same button mapping as presses.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BUTTON_X:
                        Log.d("WebAppCore", "Moga: [X] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('x')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        Log.d("WebAppCore", "Moga: [Y] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('y')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        Log.d("WebAppCore", "Moga: [A] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('a')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        Log.d("WebAppCore", "Moga: [B] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('b')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        Log.d("WebAppCore", "Moga: [L1] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('l1')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        Log.d("WebAppCore", "Moga: [R1] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('r1')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        Log.d("WebAppCore", "Moga: [START] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('start')");
                        break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        Log.d("WebAppCore", "Moga: [SELECT] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('select')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        Log.d("WebAppCore", "Moga: [UP] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('up')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        Log.d("WebAppCore", "Moga: [DOWN] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('down')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        Log.d("WebAppCore", "Moga: [LEFT] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('left')");
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        Log.d("WebAppCore", "Moga: [RIGHT] Up");
                        wvMain.loadUrl("javascript:webAppCore.recieveGamepadUp('right')");
                        break;

                }
            }
        }

        // Stick and trigger motion is ignored.
        @Override
        public void onMotionEvent(MotionEvent event) {

        }

        // Connection state changes are ignored.
        @Override
        public void onStateEvent(StateEvent event) {

        }

    };

    /**
     * Turns a PNG data URL from the page into a JPEG under Pictures/<app name>; decoding runs in
     * the background and writing happens in onPostExecute.
     */
    private class saveImageTask extends AsyncTask<String, Void, Bitmap>
    {
        private String fileData;

        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Read stuff
            fileData = params[0];
            // Removes the PNG data-URL header so only the Base64 body is left.
            fileData = fileData.replace("data:image/png;base64,", "");
            // Base64 uses '+' but never a space, so each space is read as a '+'.
            fileData = fileData.replace(" ", "+");

            // Get the bitmap data
            Bitmap bitmap = StringToBitMap(fileData);
            // Undecodable data yields null, and onPostExecute then writes nothing.
            if (bitmap == null)
            {
                return null;
            }

            // This will fill in the background with white
            Bitmap imageWithBG = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            // JPEG has no alpha channel, so transparent areas are painted white before the image
            // is drawn on top.
            imageWithBG.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(imageWithBG);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The original bitmap is freed once it has been copied onto the white one.
            bitmap.recycle();

            return imageWithBG;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A null result from the background step skips saving.
            if (result != null)
            {
                // Create/get the file output directory
                File folder = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + getString(R.string.app_name) + "/");
                if (!folder.exists())
                {
                    folder.mkdirs();
                }

                // Generate the file name
                Date date = new Date();
                String timestamp = Long.toString(date.getTime());
                String newFilePath = Environment.getExternalStorageDirectory() + "/Pictures/" + getString(R.string.app_name) + "/capture_" + timestamp + ".jpg";

                try
                {
                    // Prepare output stream
                    try (FileOutputStream fos = new FileOutputStream(new File(newFilePath)))
                    {
                        // Write bitmap to disk
                        result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }

                } catch (FileNotFoundException e) {
                    // Print error to log
                    e.printStackTrace();

                } catch (IOException e) {
                    // Print error to log
                    e.printStackTrace();
                }

                // Try to refresh the media drive
                try
                {
                    // Asks for a rescan so the image shows in galleries; failures are ignored.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Builds the menu used when there is no action bar, with the same visibility rules as
     * onCreateOptionsMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main_menu, menu);

        // Set the context menu title
        menu.setHeaderTitle("Menu");

        // Reference items
        MenuItem updateItem = menu.findItem(R.id.main_menu_update);
        MenuItem aboutItem = menu.findItem(R.id.main_menu_about);
        MenuItem rateItem= menu.findItem(R.id.main_menu_rate);
        MenuItem premiumItem = menu.findItem(R.id.main_menu_noads);
        MenuItem donateItem = menu.findItem(R.id.main_menu_donate);

        // Add the custom menu options
        int itemOrder = 0;
        // Custom entries go in group 0 with order 0, 1, 2, ... in the order the page added them.
        for (CustomMenuOption aMenuListing : menuListing) {
            menu.add(0, aMenuListing.getId(), itemOrder, aMenuListing.getTitle());
            itemOrder++;
        }

        // Show update
        if (apeAppsPromotion.updateReady())
        {
            updateItem.setVisible(true);
        }
        else
        {
            updateItem.setVisible(false);
        }

        // Determine if we should allow premium
        boolean isPremium = premiumHelper.getIsPremium();
        // For premium users the remove-ads item keeps the visibility it has in the menu XML.
        if (!isPremium)
        {
            boolean showAdRemoval = true;

            // Amazon
            if (getString(R.string.current_platform).contentEquals("3"))
            {
                showAdRemoval = false;
            }

            // Google Play
            if (getString(R.string.current_platform).contentEquals("2"))
            {
                // Are ads supporting this?
                if (getString(R.string.gp_no_ads_sku).contentEquals("0") && getString(R.string.gp_no_ads_subscription).contentEquals("0"))
                {
                    showAdRemoval = false;
                }
            }

            // Web Play
            if (getString(R.string.current_platform).contentEquals("1") || getString(R.string.current_platform).contentEquals("7"))
            {
                // Are ads supporting this?
                if (getString(R.string.pay_pal_client).contentEquals("0"))
                {
                    showAdRemoval = false;
                }
            }

            // Are ads enabled?
            if (admobId.contentEquals("0") && amazonId.contentEquals("0") && mobfoxId.contentEquals("0"))
            {
                showAdRemoval = false;
            }

            // Should we display?
            if (showAdRemoval)
            {
                premiumItem.setVisible(true);
            }
            else
            {
                premiumItem.setVisible(false);
            }
        }

        // Donation buttons
        if (!apeAppsPromotion.getPlatform().contentEquals("2"))
        {
            donateItem.setVisible(false);
        }
        else
        {
            donateItem.setVisible(true);
        }

        // Amazon doesn't like rating links in the app, toss them.
        if (apeAppsPromotion.getPlatform().contentEquals("3") || getString(R.string.ape_market_id).contentEquals("0"))
        {
            rateItem.setVisible(false);
            aboutItem.setVisible(false);
        }
        else
        {
            rateItem.setVisible(true);
            aboutItem.setVisible(true);
        }
    }

    /**
     * Same visibility rules as onCreateContextMenu, used when an action bar exists; it is rebuilt
     * whenever invalidateOptionsMenu runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main_menu, menu);

        // Reference items
        MenuItem updateItem = menu.findItem(R.id.main_menu_update);
        MenuItem aboutItem = menu.findItem(R.id.main_menu_about);
        MenuItem rateItem= menu.findItem(R.id.main_menu_rate);
        MenuItem premiumItem = menu.findItem(R.id.main_menu_noads);
        MenuItem donateItem = menu.findItem(R.id.main_menu_donate);

        // Add the custom menu options
        int itemOrder = 0;
        for (CustomMenuOption aMenuListing : menuListing) {
            menu.add(0, aMenuListing.getId(), itemOrder, aMenuListing.getTitle());
            itemOrder++;
        }

        // Show update
        if (apeAppsPromotion.updateReady())
        {
            updateItem.setVisible(true);
        }
        else
        {
            updateItem.setVisible(false);
        }

        // Determine if we should allow premium
        boolean isPremium = premiumHelper.getIsPremium();
        if (!isPremium)
        {
            boolean showAdRemoval = true;

            // Amazon
            if (getString(R.string.current_platform).contentEquals("3"))
            {
                showAdRemoval = false;
            }

            // Google Play
            if (getString(R.string.current_platform).contentEquals("2"))
            {
                // Are ads supporting this?
                if (getString(R.string.gp_no_ads_sku).contentEquals("0") && getString(R.string.gp_no_ads_subscription).contentEquals("0"))
                {
                    showAdRemoval = false;
                }
            }

            // Web Play
            if (getString(R.string.current_platform).contentEquals("1") || getString(R.string.current_platform).contentEquals("7"))
            {
                // Are ads supporting this?
                if (getString(R.string.pay_pal_client).contentEquals("0"))
                {
                    showAdRemoval = false;
                }
            }

            // Are ads enabled?
            if (admobId.contentEquals("0") && amazonId.contentEquals("0") && mobfoxId.contentEquals("0"))
            {
                showAdRemoval = false;
            }

            // Should we display?
            if (showAdRemoval)
            {
                premiumItem.setVisible(true);
            }
            else
            {
                premiumItem.setVisible(false);
            }
        }

        // Donation buttons
        if (!apeAppsPromotion.getPlatform().contentEquals("2"))
        {
            donateItem.setVisible(false);
        }
        else
        {
            donateItem.setVisible(true);
        }

        // Amazon doesn't like rating links in the app, toss them.
        if (apeAppsPromotion.getPlatform().contentEquals("3") || getString(R.string.ape_market_id).contentEquals("0"))
        {
            rateItem.setVisible(false);
            aboutItem.setVisible(false);
        }
        else
        {
            rateItem.setVisible(true);
            aboutItem.setVisible(true);
        }

        // Returning true makes the menu show.
        return true;
    }

    /**
     * Context and options menus share one handler, so their items behave the same.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        return handleMenuItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return handleMenuItem(item);
    }

    /**
     * Page-defined entries are checked first by id, then the built-in items; every selection is
     * logged to analytics by its title.
     */
    private boolean handleMenuItem(MenuItem item)
    {
        boolean handled = true;
        Log.d("Web App Core", "Selected " + item.getTitle() + "(" + item.getItemId() + ")");

        analyticsHelper.trackEvent("Menu Option", "Selected", item.getTitle().toString(), false);

        for (CustomMenuOption aMenuListing : menuListing) {
            if (item.getItemId() == aMenuListing.getId()) {
                // Calls the stored function name as a global page function, e.g. "openHelp" runs
                // openHelp().
                wvMain.loadUrl("javascript:" + aMenuListing.getFunction() + "()");
                return handled;
            }
        }

        switch (item.getItemId()) {
            case R.id.main_menu_update:

                // The promotion helper presents the available update.
                apeAppsPromotion.presentUpdate(this);

                return true;

            case R.id.main_menu_noads:

                premiumHelper.removeAds();
                return true;

            case R.id.main_menu_donate:

                // Opens the donation page in a browser.
                Intent donation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/donation"));
                startActivity(donation);
                return true;


            case R.id.main_menu_share:

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares only the app's share URL as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, apeAppsPromotion.getShareURL());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;


            case R.id.main_menu_support:

                Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
                startActivity(supportIntent);
                return true;


            case R.id.main_menu_beta:

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/beta"));
                startActivity(browserIntent);

                return true;


            case R.id.main_menu_rate:

                apeAppsPromotion.launchRateUri(this);
                return true;


            case R.id.main_menu_about:
                // Opens the separate About activity.
                Intent about = new Intent(this, About.class);
                startActivity(about);
                return true;


            default:
                // Ids that match no case go to the default handling, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
