/*
 * Drives the options menu, the back key, gamepad keys and the controllerListener's key events, ad
 * removal and premium state, the About screen and high-score sign-in on a GameScreen. Results are
 * read from shadows, the last loaded JavaScript and prefs. Menu panels are found as the last
 * window added to the window manager, choose reports the activity an entry starts, and purchases
 * show up only through the premium_upgrade flag.
 */
package com.bravimex.webapp.trolldefense;

import static com.bravimex.webapp.trolldefense.GameScreen.click;
import static com.bravimex.webapp.trolldefense.GameScreen.field;
import static com.bravimex.webapp.trolldefense.GameScreen.idle;
import static com.bravimex.webapp.trolldefense.GameScreen.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bda.controller.ControllerListener;
import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.AnalyticsHelper.TrackerName;
import com.bravimex.apps.library.ApeAppsHighScores;
import com.bravimex.apps.library.PremiumHelper;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(GameScreen.Runner.class)
public class MenuKeysTest {
	/**
	 * Purchase data naming the no_ads product, used both as an activity result and in the billing
	 * service's purchase list.
	 */
	private static final String NO_ADS = "{\"productId\":\"no_ads\"}";
	/**
	 * PAD names and KEYS codes pair by index, and "select" pairs with KEYCODE_BACK from a gamepad.
	 */
	private static final String[] PAD = "x y a b l1 r1 start select up down left right".split(" ");
	private static final int[] KEYS = { KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B,
			KEYCODE_BUTTON_L1, KEYCODE_BUTTON_R1, KEYCODE_BUTTON_START, KEYCODE_BACK, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN,
			KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT };

	private static WebAppApplication app() {
		return (WebAppApplication) RuntimeEnvironment.getApplication();
	}

	private static boolean premium() {
		return prefs("prefs").getBoolean("premium_upgrade", false);
	}

	/**
	 * The device id decides the source: 0 gives an ordinary key press, while a registered gamepad
	 * id sends the key to the page.
	 */
	private static void key(Activity a, int action, int code, int device) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0));
	}

	private static void press(Activity a, int code) {
		key(a, ACTION_DOWN, code, 0);
		key(a, ACTION_UP, code, 0);
	}

	/**
	 * Runs pending main-looper work so a just-opened menu is attached, then takes the first child
	 * of the newest window; null means no list panel is on top.
	 */
	private static AdapterView<?> panel(Activity a) {
		idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		View top = ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		return top instanceof AdapterView ? (AdapterView<?>) top : null;
	}

	/**
	 * A null adapter yields an empty list, so a closed menu shows as no entries.
	 */
	private static List<String> titles(Adapter entries) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; entries != null && i < entries.getCount(); i++) titles.add(entries.getItem(i).toString());
		return titles;
	}

	private static List<String> shown(Activity a) {
		AdapterView<?> panel = panel(a);
		return titles(panel == null ? null : panel.getAdapter());
	}

	private static Intent choose(GameScreen s, String title) {
		s.activity.invalidateOptionsMenu(); // under Robolectric a closed options panel only reopens once invalidated
		s.bridge.toggleAppMenu();
		panel(s.activity).performItemClick(null, shown(s.activity).indexOf(title), 0);
		// Returns null when the entry starts no activity.
		return shadowOf(s.activity).getNextStartedActivity();
	}

	private static int banners(GameScreen s) {
		return ((ViewGroup) s.activity.findViewById(R.id.llAdLayout)).getChildCount();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void menuEntriesFollowTheRulesAndDoTheirWork() throws Exception {
		GameScreen s = new GameScreen();
		// Adding the same title twice keeps one entry, and the first function, restartGame, is the
		// one called.
		s.bridge.addAppMenuOption("Restart", "restartGame");
		s.bridge.addAppMenuOption("Restart", "otherFunction");
		// Built-in entries come first in this order and custom ones after; No Ads is listed while
		// premium_upgrade is unset.
		List<String> entries = List.of("No Ads", "Share", "Support", "Beta", "Rate", "About", "Restart");
		press(s.activity, KEYCODE_MENU);
		assertEquals(entries, shown(s.activity));
		s.activity.closeOptionsMenu();
		// The context menu on the WebView lists the same entries as the options panel.
		s.activity.registerForContextMenu(s.webView);
		s.activity.openContextMenu(s.webView);
		assertEquals(entries, titles(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter()));

		choose(s, "Restart");
		assertEquals("javascript:restartGame()", s.lastJs());
		// No Ads starts no activity here and reports failure with the ex02 toast.
		assertNull(choose(s, "No Ads"));
		assertEquals("Unable to make purchase ex02", ShadowToast.getTextOfLatestToast());
		Intent share = choose(s, "Share");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://store.example/troll-defense.html", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("http://support.example/trolldefense"), choose(s, "Support").getData());
		assertEquals(Uri.parse("https://community.example/beta"), choose(s, "Beta").getData());
		assertEquals(Uri.parse("http://store.example/troll-defense.html"), choose(s, "Rate").getData());
		// getTracker is private, so it is called reflectively to read every Menu Option hit; each
		// chosen entry is logged by its title, in order.
		Method getTracker = AnalyticsHelper.class.getDeclaredMethod("getTracker", TrackerName.class);
		getTracker.setAccessible(true);
		List<String> sent = new ArrayList<>();
		for (Map<String, String> hit : ((Tracker) getTracker.invoke(app().getAnalyticsHelper(), TrackerName.APP_TRACKER)).hits)
			if ("Menu Option".equals(hit.get("&ec"))) sent.add(hit.get("&el"));
		assertEquals(List.of("Restart", "No Ads", "Share", "Support", "Beta", "Rate"), sent);

		// With premium_upgrade set, reopening the menu drops No Ads.
		prefs("prefs").edit().putBoolean("premium_upgrade", true).commit();
		s.bridge.addAppMenuOption("Help", "showHelp");
		s.bridge.toggleAppMenu();
		assertFalse(shown(s.activity).contains("No Ads"));
		s.activity.closeOptionsMenu();

		// A package claiming market: links, updateCount 6 in aap_prefs, a rerun of the
		// application's onCreate and a settle for its background work together give the later
		// screen an Update entry first and a Donate entry, and Rate switches to a market: link.
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		ComponentName store = new ComponentName("com.android.vending", "Store");
		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		packages.addActivityIfNotPresent(store);
		packages.addIntentFilterForActivity(store, market);
		prefs("aap_prefs").edit().putInt("updateCount", 6).commit();
		app().onCreate();
		GameScreen.settle();
		GameScreen later = new GameScreen();
		later.bridge.toggleAppMenu();
		assertEquals(List.of("Update", "No Ads", "Donate", "Share", "Support", "Beta", "Rate", "About"), shown(later.activity));
		assertEquals(Uri.parse("http://www.developer.example/donation"), choose(later, "Donate").getData());
		assertEquals(Uri.parse("market://details?id=com.bravimex.webapp.trolldefense"), choose(later, "Rate").getData());
		choose(later, "Update");
		assertEquals("Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backKeyCancelsAlertCallsBackFunctionGoesBackOrCloses() throws Exception {
		GameScreen s = new GameScreen();
		// Back goes first to an open alert, then to a set back function, then to WebView history
		// through webAppCore.goBack, and finishes the activity only when none of these applies.
		s.bridge.setAlertBoxStatus(true);
		press(s.activity, KEYCODE_BACK);
		assertEquals("javascript:webAppCore.cancelAlert()", s.lastJs());
		s.bridge.setAlertBoxStatus(false);
		s.bridge.setBackFunction("leaveShop");
		press(s.activity, KEYCODE_BACK);
		assertEquals("javascript:window.leaveShop()", s.lastJs());
		// Setting "0" clears the back function.
		s.bridge.setBackFunction("0");
		s.shadow().setCanGoBack(true);
		press(s.activity, KEYCODE_BACK);
		assertEquals("javascript:webAppCore.goBack()", s.lastJs());
		assertFalse(s.activity.isFinishing());
		s.shadow().setCanGoBack(false);
		press(s.activity, KEYCODE_BACK);
		assertTrue(s.activity.isFinishing());
	}

	@Test
	public void gamepadAndMogaKeysReachThePage() throws Exception {
		// Registers device 7 as a gamepad so key events carrying that id count as gamepad input.
		shadowOf(app().getSystemService(InputManager.class)).addInputDevice(
				InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
		GameScreen s = new GameScreen();
		ControllerListener moga = (ControllerListener) field(s.activity, "controllerListener");
		for (int i = 0; i < PAD.length; i++) {
			String down = "javascript:webAppCore.recieveGamepadDown('" + PAD[i] + "')", up = down.replace("Down", "Up");
			// The controller library has its own select button, while a gamepad's select arrives
			// as KEYCODE_BACK.
			int mogaKey = KEYS[i] == KEYCODE_BACK ? KEYCODE_BUTTON_SELECT : KEYS[i];
			key(s.activity, ACTION_DOWN, KEYS[i], 7);
			assertEquals(down, s.lastJs());
			key(s.activity, ACTION_UP, KEYS[i], 7);
			assertEquals(up, s.lastJs());
			moga.onKeyEvent(new com.bda.controller.KeyEvent(ACTION_DOWN, mogaKey));
			assertEquals(down, s.lastJs());
			moga.onKeyEvent(new com.bda.controller.KeyEvent(ACTION_UP, mogaKey));
			assertEquals(up, s.lastJs());
		}
		// Keys from device 0 send nothing to the page, so the last JavaScript is still the final
		// up event of the loop.
		press(s.activity, KEYCODE_BUTTON_A);
		press(s.activity, KEYCODE_DPAD_LEFT);
		assertEquals("javascript:webAppCore.recieveGamepadUp('right')", s.lastJs());
		assertNull(field(s.activity, "mController"));
	}

	@Test
	public void adRemovalPaysAndPremiumShowsNoAds() throws Exception {
		GameScreen s = new GameScreen();
		ShadowActivity screen = shadowOf(s.activity);
		// One banner is shown before any purchase.
		assertEquals(1, banners(s));
		// PremiumHelper's second argument picks the payment route: "3" fails at once with the ex01
		// toast, while "1" with a client id starts the payment activity for a result.
		new PremiumHelper(s.activity, "3", "0", "0", "0").removeAds();
		assertEquals("Unable to make purchase ex01", ShadowToast.getTextOfLatestToast());

		new PremiumHelper(s.activity, "1", "paypal-client", "0", "0").removeAds();
		Intent pay = screen.getNextStartedActivityForResult().intent;
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		// A cancelled payment leaves premium_upgrade false, and a confirmed one sets it.
		screen.receiveResult(pay, Activity.RESULT_CANCELED, null);
		assertFalse(premium());
		screen.receiveResult(pay, Activity.RESULT_OK,
				new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation()));
		assertTrue(premium());

		InterstitialAd interstitial = (InterstitialAd) field(field(s.activity, "interstitialHelper"), "interstitial");
		// Even a loaded interstitial stays hidden once premium is set.
		interstitial.deliverAd();
		s.bridge.displayInterstitial();
		assertFalse(interstitial.isShowing());

		prefs("prefs").edit().putBoolean("premium_upgrade", false).commit();
		// A store billing result carrying the no_ads purchase data sets premium_upgrade.
		screen.callOnActivityResult(PremiumHelper.GPLAY_BILLING_RESULT, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", NO_ADS));
		assertTrue(premium());

		// A screen built while premium shows no banner, and premium_upgrade reads false after that
		// launch.
		assertEquals(0, banners(new GameScreen()));
		assertFalse(premium());

		// Binds a billing service whose purchase list holds no_ads; the next launch reads it and
		// sets premium_upgrade again.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
					public Bundle getPurchases(int api, String pkg, String type, String token) {
						Bundle owned = new Bundle();
						owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("no_ads")));
						owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(NO_ADS)));
						return owned;
					}

					public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
						return null;
					}
				});
		new GameScreen();
		assertTrue(premium());
	}

	@Test
	public void aboutScreenShowsEditionAndMailsSupport() throws Exception {
		// The About entry's intent starts About, whose background comes from the about_background
		// string.
		About about = Robolectric.buildActivity(About.class, choose(new GameScreen(), "About")).setup().get();
		assertEquals(Color.parseColor(about.getString(R.string.about_background)),
				((ColorDrawable) about.findViewById(R.id.sv_main).getBackground()).getColor());
		assertEquals("Google Play Edition", ((TextView) about.findViewById(R.id.about_tv_edition)).getText().toString());
		// Contact support opens a chooser around a SENDTO mailto intent, with the app's name as
		// the subject.
		about.findViewById(R.id.about_ll_contact_support).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.fromParts("mailto", "support@app-support.example", null), mail.getData());
		assertEquals("Troll Defense", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void playGamesSignInFailsScoresGoHomeResultRetries() throws Exception {
		// The stored username fills the share text after a score is submitted.
		prefs("aa_scores").edit().putString("hs_username", "Grog").commit();
		GameScreen s = new GameScreen();
		// Replaces the activity's private score helper with one built from these arguments; the
		// pause-to-resume round trip then attempts sign-in, which shows "Error!".
		field(s.activity, "apeAppsHighScores", new ApeAppsHighScores(s.activity, "2", "1.0", "42", "gplay-game"));
		s.controller.pause().stop().restart().resume();
		assertEquals("Error!", dialogMessage());
		// After the background work settles, the dialog's positive button shares a message with
		// the name, score and mode.
		s.bridge.submitHighScore("1", "500");
		GameScreen.settle();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent shared = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Grog just scored 500 in mode 1! Can you beat it?", shared.getStringExtra(Intent.EXTRA_TEXT));
		// A sign-in result of OK retries and fails the same way, while CANCELED gives "Unable to
		// sign in.".
		shadowOf(s.activity).callOnActivityResult(ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE, Activity.RESULT_OK, null);
		assertEquals("Error!", dialogMessage());
		shadowOf(s.activity).callOnActivityResult(ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE, Activity.RESULT_CANCELED, null);
		assertEquals("Unable to sign in.", dialogMessage());
	}
}
