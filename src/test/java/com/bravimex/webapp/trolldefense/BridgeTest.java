/*
 * Drives the game screen's JavaScript bridge and checks its effects through Robolectric shadows:
 * dialogs, toasts, JavaScript loaded back into the WebView, saved values, sound and music players,
 * vibration, saved and shared screenshots, intents, splash and progress views, theme colors, the
 * wake lock, analytics hits and interstitial ads. Each test builds a fresh GameScreen, which opens
 * the app through its launch link and hands back the controller, activity, WebView and bridge.
 * Private fields are reached with GameScreen.field, and work posted to the main looper is run with
 * idle, click, settle or await before asserting.
 */
package com.bravimex.webapp.trolldefense;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.bravimex.webapp.trolldefense.GameScreen.await;
import static com.bravimex.webapp.trolldefense.GameScreen.click;
import static com.bravimex.webapp.trolldefense.GameScreen.field;
import static com.bravimex.webapp.trolldefense.GameScreen.idle;
import static com.bravimex.webapp.trolldefense.GameScreen.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(GameScreen.Runner.class)
public class BridgeTest {

	private static ApeAppsPromotion promotion() {
		return ((WebAppApplication) RuntimeEnvironment.getApplication()).getApeAppsPromotion();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Checks for the JPEG start-of-image marker, bytes FF D8; a file shorter than two bytes throws
	 * instead of returning false.
	 */
	private static boolean isJpeg(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		return b[0] == (byte) 0xff && b[1] == (byte) 0xd8;
	}

	@Test
	public void dialogs() throws Exception {
		GameScreen s = new GameScreen();
		s.bridge.showAlert("Wave cleared");
		assertEquals("Wave cleared", shadowOf(dialog()).getMessage());
		assertEquals("Ok", dialog().getButton(BUTTON_POSITIVE).getText());
		s.bridge.showAlertWithTitle("Trolls won", "Game over");
		assertEquals("Game over", shadowOf(dialog()).getTitle());
		assertEquals("Trolls won", shadowOf(dialog()).getMessage());
		assertEquals("Ok", dialog().getButton(BUTTON_POSITIVE).getText());
		s.bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// The positive button is expected to call f1 in the page and the negative button f2.
		s.bridge.showChoice("Again?", "Yes", "No");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("javascript:f1()", s.lastJs());
		s.bridge.showChoice("Again?", "Yes", "No");
		click(dialog(), BUTTON_NEGATIVE);
		assertEquals("javascript:f2()", s.lastJs());

		// The entered text has surrounding spaces, a single quote and a backslash; it comes back
		// trimmed, with the quote and the backslash each escaped for a single-quoted JavaScript
		// string.
		s.bridge.inputBox("Name?");
		((EditText) shadowOf(dialog()).getView()).setText("  O'Neil \\o/ ");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals("javascript:f3('O\\'Neil \\\\o/')", s.lastJs());
	}

	@Test
	public void savedValues() throws Exception {
		// The launch link's last part, level9, is stored as wac_ext_parm and read back through the
		// bridge like any saved value.
		GameScreen s = new GameScreen("trolldefense://level9");
		// A name that was never saved reads as "0", not null.
		assertEquals("0", s.bridge.returnVar("best"));
		s.bridge.saveVar("best", "say \"hi\" \\o");
		assertEquals("say \"hi\" \\o", s.bridge.returnVar("best"));
		assertEquals("level9", s.bridge.returnVar("wac_ext_parm"));

		List<String> loaded = new ArrayList<>();
		// The javascript: URLs loaded by returnVars pass through onPageStarted, so this client
		// records each call in order.
		s.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loaded.add(url);
			}
		});
		s.shadow().performSuccessfulPageLoadClientCallbacks();
		s.bridge.returnVars(new String[] {"best", "wac_ext_parm", "never"});
		// The replies only appear after the main looper runs, so they are posted rather than
		// loaded at once.
		idle();
		// Each value goes out as a double-quoted string with its quotes and backslashes escaped,
		// and the unsaved name still gets "0".
		assertEquals(List.of("javascript:webAppCore.varBack(\"best\",\"say \\\"hi\\\" \\\\o\")",
				"javascript:webAppCore.varBack(\"wac_ext_parm\",\"level9\")",
				"javascript:webAppCore.varBack(\"never\",\"0\")"), loaded);
	}

	@Test
	public void soundsAndMusic() throws Exception {
		// Lets ShadowMediaPlayer prepare the click resource as 5000 ms long, with no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.bravimex.webapp.trolldefense/" + R.raw.click),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		GameScreen s = new GameScreen();
		ShadowSoundPool pool = shadowOf(GameScreen.<SoundPool>field(s.activity, "soundPool"));

		s.bridge.playSoundEffect("no_such_sound");
		assertTrue(players.isEmpty());
		// The first play of a sound uses a MediaPlayer; the second goes through the SoundPool
		// without creating another player.
		s.bridge.playSoundEffect("click");
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertFalse(pool.wasResourcePlayed(R.raw.click));
		s.bridge.playSoundEffect("click");
		assertEquals(1, players.size());
		assertTrue(pool.wasResourcePlayed(R.raw.click));

		s.bridge.loopAudio("click");
		MediaPlayer first = players.get(1);
		assertTrue(first.isPlaying() && first.isLooping());
		// Starting a loop again ends the previous player and creates a new one, so only one loop
		// plays.
		s.bridge.loopAudio("click");
		MediaPlayer music = players.get(2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(music.isPlaying() && music.isLooping());
		// Pausing the activity pauses the loop, and resuming restarts it.
		s.controller.pause();
		assertFalse(music.isPlaying());
		s.controller.resume();
		assertTrue(music.isPlaying());
		s.bridge.stopLoop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void vibration() throws Exception {
		GameScreen s = new GameScreen();
		ShadowVibrator vibrator = shadowOf(s.activity.getSystemService(Vibrator.class));
		s.bridge.vibratePhone(250);
		assertTrue(vibrator.isVibrating());
		assertEquals(250, vibrator.getMilliseconds());
		// A length of 0 means a 100 ms pattern repeating from index 0, which runs until
		// stopVibration cancels it.
		s.bridge.vibratePhone(0);
		assertArrayEquals(new long[] {0, 100, 0}, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		s.bridge.stopVibration();
		assertTrue(vibrator.isCancelled());
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void screenshots() throws Exception {
		GameScreen s = new GameScreen();
		String appName = s.activity.getString(R.string.app_name);
		// The WebView is given its holder's size so the capture has a non-empty area.
		View holder = (View) s.webView.getParent();
		s.webView.setRight(holder.getWidth());
		s.webView.setBottom(holder.getHeight());
		s.bridge.captureScreenshot();
		// The capture is saved as a JPEG in a folder named after the app under external storage,
		// and the dialog's positive button shares it.
		File[] shots = new File(Environment.getExternalStorageDirectory(), appName).listFiles();
		assertEquals(1, shots.length);
		assertTrue(isJpeg(shots[0]));
		assertEquals("You bet!", dialog().getButton(BUTTON_POSITIVE).getText());
		click(dialog(), BUTTON_POSITIVE);
		Intent share = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(shots[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(promotion().getShareURL()));

		Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		// With invalid image data refused, the "no image" payload fails to decode and saves
		// nothing, so exactly one file is expected.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		s.bridge.saveScreenFromData("data:image/png;base64," + Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP));
		s.bridge.saveScreenFromData("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures/" + appName);
		// Saving from data finishes asynchronously, so this polls until the folder exists.
		await(() -> pictures.list() != null);
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		assertTrue(isJpeg(saved[0]));
		Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(2, out.getWidth());
		// JPEG is lossy, so the red pixel is checked against thresholds rather than exactly.
		assertTrue(Color.red(out.getPixel(1, 1)) > 240 && Color.green(out.getPixel(1, 1)) < 16);
	}

	@Test
	public void sharingAndLinks() throws Exception {
		GameScreen s = new GameScreen();
		// The #appurl token in the text is replaced by the promotion's share URL.
		s.bridge.nativeShare("Beat me: #appurl");
		Intent sent = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Beat me: " + promotion().getShareURL(), sent.getStringExtra(Intent.EXTRA_TEXT));
		s.bridge.navigateExternal("http://trolls.example/");
		Intent view = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://trolls.example/"), view.getData());
		assertEquals(s.activity.getString(R.string.app_name), s.bridge.getLocalizedString("app_name"));
	}

	@Test
	public void featuredSetup() throws Exception {
		GameScreen s = new GameScreen();
		// featuredAppLoader gets the platform, the market id and the feature prefix; with
		// premium_upgrade set, the market id is sent as "0".
		String start = "javascript:webAppCore.featuredAppLoader(\"" + s.activity.getString(R.string.current_platform) + "\",\"";
		String end = "\",\"" + promotion().getFeaturePrefix() + "\")";
		s.bridge.pingForFeaturedSetup();
		assertEquals(start + s.activity.getString(R.string.ape_market_id) + end, s.lastJs());
		prefs("prefs").edit().putBoolean("premium_upgrade", true).commit();
		s.bridge.pingForFeaturedSetup();
		assertEquals(start + "0" + end, s.lastJs());
	}

	@Test
	public void splash() throws Exception {
		GameScreen s = new GameScreen();
		View splash = s.activity.findViewById(R.id.ivSplash);
		View progress = s.activity.findViewById(R.id.pbLoadIndicator);
		assertEquals(View.VISIBLE, splash.getVisibility());
		WebChromeClient chrome = s.shadow().getWebChromeClient();
		// Progress below 100 shows the indicator and 100 hides it; clearSplash then hides both the
		// splash and the indicator, even mid-load.
		chrome.onProgressChanged(s.webView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		chrome.onProgressChanged(s.webView, 100);
		assertEquals(View.GONE, progress.getVisibility());
		chrome.onProgressChanged(s.webView, 40);
		s.bridge.clearSplash();
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void theme() throws Exception {
		GameScreen s = new GameScreen();
		// "#000000" is expected neither to finish the activity nor to start another.
		s.bridge.setTheme("#000000");
		assertFalse(s.activity.isFinishing());
		assertNull(shadowOf(s.activity).getNextStartedActivity());

		// Any other color is saved as app_theme and the activity restarts itself; the new activity
		// is built from the started intent.
		s.bridge.setTheme("#3f51b5");
		assertEquals("#3f51b5", prefs("prefs").getString("app_theme", null));
		assertTrue(s.activity.isFinishing());
		WebAppCoreActivity a = Robolectric.buildActivity(WebAppCoreActivity.class, shadowOf(s.activity).getNextStartedActivity()).setup().get();
		// darkenColor("#3f51b5") multiplies each channel by 4/5, giving #324090 for the status
		// bar, navigation bar and ad layout, while the action bar keeps the color itself.
		int dark = Color.parseColor("#324090");
		assertEquals(Color.parseColor("#3f51b5"), GameScreen.<ColorDrawable>field(field(a.getActionBar(), "mContainerView"), "mBackground").getColor());
		assertEquals(dark, a.getWindow().getStatusBarColor());
		assertEquals(dark, a.getWindow().getNavigationBarColor());
		assertEquals(dark, ((ColorDrawable) a.findViewById(R.id.llAdLayout).getBackground()).getColor());
	}

	@Test
	public void lifecycle() throws Exception {
		GameScreen s = new GameScreen();
		// The wake lock is held while the screen is resumed and released on pause.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Registered names are called as window.<name>() on pause and on return.
		s.bridge.setActivityPauseFunction("onGamePause");
		s.bridge.setActivityReturnFunction("onGameReturn");
		s.controller.pause();
		assertEquals("javascript:window.onGamePause()", s.lastJs());
		assertFalse(lock.isHeld());
		s.controller.resume();
		assertEquals("javascript:window.onGameReturn()", s.lastJs());
		assertTrue(lock.isHeld());
	}

	@Test
	public void analytics() throws Exception {
		GameScreen s = new GameScreen();
		// Reads the app tracker out of the helper's private map to inspect its hits.
		Map<AnalyticsHelper.TrackerName, Tracker> trackers = field(((WebAppApplication) s.activity.getApplication()).getAnalyticsHelper(), "mTrackers");
		Tracker tracker = trackers.get(AnalyticsHelper.TrackerName.APP_TRACKER);
		s.bridge.logEvent("Level", "Won", "5");
		Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
		// The keys &t, &ec, &ea and &el carry the hit type, category, action and label.
		assertEquals(List.of("event", "Level", "Won", "5"), List.of(hit.get("&t"), hit.get("&ec"), hit.get("&ea"), hit.get("&el")));
		// A second launch must not repeat the Installation event, while each launch sends one
		// screen view.
		new GameScreen();
		assertEquals(1, tracker.hits.stream().filter(h -> "Installation".equals(h.get("&ec"))).count());
		assertEquals(2, tracker.hits.stream().filter(h -> "screenview".equals(h.get("&t"))).count());
	}

	@Test
	public void interstitials() throws Exception {
		GameScreen s = new GameScreen();
		InterstitialAd admob = ad(s, "interstitial");
		com.amazon.device.ads.InterstitialAd amazon = ad(s, "amazonInterstitialAd");
		// Nothing shows before either ad has loaded, nor while premium_upgrade is set; once an ad
		// is loaded and premium is off, the ad in field interstitial is shown and
		// amazonInterstitialAd is not.
		s.bridge.displayInterstitial();
		assertFalse(admob.isShowing() || amazon.isShowing());
		admob.deliverAd();
		amazon.deliverAd();
		prefs("prefs").edit().putBoolean("premium_upgrade", true).commit();
		s.bridge.displayInterstitial();
		assertFalse(admob.isShowing() || amazon.isShowing());
		prefs("prefs").edit().putBoolean("premium_upgrade", false).commit();
		s.bridge.displayInterstitial();
		assertTrue(admob.isShowing());
		assertFalse(amazon.isShowing());

		s = new GameScreen();
		admob = ad(s, "interstitial");
		amazon = ad(s, "amazonInterstitialAd");
		admob.deliverAd();
		s.bridge.displayInterstitial();
		assertTrue(admob.isShowing());
		// A second call after the ad in interstitial has shown displays nothing until
		// amazonInterstitialAd has loaded; then that ad shows.
		s.bridge.displayInterstitial();
		assertFalse(amazon.isShowing());
		amazon.deliverAd();
		s.bridge.displayInterstitial();
		assertTrue(amazon.isShowing());
	}

	/**
	 * Reaches an ad object inside the activity's private interstitialHelper through two reflective
	 * reads.
	 */
	private static <T> T ad(GameScreen s, String name) throws Exception {
		return field(field(s.activity, "interstitialHelper"), name);
	}
}
