/*
 * Robolectric tests, run under GameScreen.Runner, that drive the game's bridge and the library's
 * score, achievement, ad, update, featured-app, readout and rate-prompt classes through their
 * server round trips. Each test builds a GameScreen, triggers an action, then waits with await for
 * the resulting dialog, toast, preference or view change before asserting. The tests share state
 * through the preference files read with prefs, through ShadowAlertDialog's latest dialog, and
 * through the activity's queue of started intents, so the order of clicks and checks inside a test
 * matters.
 */
package com.bravimex.webapp.trolldefense;

import static com.bravimex.webapp.trolldefense.GameScreen.await;
import static com.bravimex.webapp.trolldefense.GameScreen.click;
import static com.bravimex.webapp.trolldefense.GameScreen.field;
import static com.bravimex.webapp.trolldefense.GameScreen.idle;
import static com.bravimex.webapp.trolldefense.GameScreen.prefs;
import static com.bravimex.webapp.trolldefense.GameScreen.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.apps.library.ApeAppsHighScores;
import com.bravimex.apps.library.ApeAppsNativeAd;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FeaturedApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(GameScreen.Runner.class)
public class ServerJobsTest {

	/**
	 * The application context, also cast to WebAppApplication to rerun its onCreate and reach its
	 * promotion object.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Returns only once the latest alert dialog carries this exact title, so an older dialog still
	 * on screen does not satisfy the wait.
	 */
	private static AlertDialog awaitDialog(String title) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Builds each adapter row with no recycled view and reads its text; a row whose view is not a
	 * TextView fails the cast.
	 */
	private static List<String> rows(AlertDialog dialog) {
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	/**
	 * Robolectric removes the intent it returns from the queue, so repeated calls give successive
	 * launches and null once none remain.
	 */
	private Intent nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void submitHighScoreAsksForAUsernameThenPostsAndOffersToShareAndListsIt() throws Exception {
		GameScreen screen = new GameScreen();
		screen.bridge.submitHighScore("4", "500");
		AlertDialog ask = awaitDialog("Set Username");
		// Pressing OK with the name box left empty must not store a username.
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertNull(prefs("aa_scores").getString("hs_username", null));

		screen.bridge.submitHighScore("4", "500");
		ask = awaitDialog("Set Username");
		((EditText) shadowOf(ask).getView()).setText("  Grok ");
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Grok", prefs("aa_scores").getString("hs_username", null));

		AlertDialog done = awaitDialog("High Score");
		assertTrue(shadowOf(done).getMessage().toString().contains("Your score of 500"));
		click(done, DialogInterface.BUTTON_POSITIVE);
		// The launched intent wraps the share intent in EXTRA_INTENT rather than being the share
		// intent itself.
		Intent share = nextStarted(screen.activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Grok just scored 500 in mode 4! Can you beat it?", share.getStringExtra(Intent.EXTRA_TEXT));

		// With a username now saved, no name prompt appears and the score goes straight to the
		// High Score dialog.
		screen.bridge.submitHighScore("4", "900");
		awaitDialog("High Score");
		screen.bridge.submitHighScore("2", "700");
		awaitDialog("High Score");
		screen.bridge.viewHighScores("4");
		// The mode 2 score is absent and mode 4 is listed highest first: 900, then 500.
		assertEquals(Arrays.asList("Grok: 900", "Grok: 500"), rows(awaitDialog("High Scores")));
	}

	@Test
	public void aCancelledNamePromptOrAFailedSubmitRecordsNoScore() throws Exception {
		GameScreen screen = new GameScreen();
		// field reads the activity's apeAppsHighScores member by name, so the library object is
		// called directly instead of through the bridge.
		ApeAppsHighScores scores = field(screen.activity, "apeAppsHighScores");
		scores.submitScore("4", "300");
		click(awaitDialog("Set Username"), DialogInterface.BUTTON_NEGATIVE);
		scores.changeUsername();
		AlertDialog ask = awaitDialog("Set Username");
		((EditText) shadowOf(ask).getView()).setText("Grok");
		click(ask, DialogInterface.BUTTON_POSITIVE);

		// A score that is not a number makes the submit fail with the error toast.
		scores.submitScore("4", "lots");
		await(() -> "Error submitting high score :-(".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is still the name prompt, so the failed submit opened no High Score
		// dialog.
		assertEquals("Set Username", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void achievementsAreUnlockedWithTheirNamesAndDates() throws Exception {
		GameScreen screen = new GameScreen();
		// The unlock is sent only after this preference reads "1.0", so the test does not race
		// whatever writes it.
		await(() -> "1.0".equals(prefs("aa_scores").getString("hs_last_updated_version", null)));
		screen.bridge.submitAchievement("2", 0);
		assertEquals("Achievement Unlocked:\nBridge Keeper", ShadowToast.getTextOfLatestToast());
		// The unlock date is stored under a key that embeds the achievement id, here 2; the list
		// below must show this same text.
		String date = prefs("aa_scores").getString("hs_achievement_2unlocked_date", null);
		assertNotNull(date);

		screen.bridge.viewAchievements();
		// Locked entries are prefixed "LOCKED:  " with two spaces and show no date; unlocked ones
		// end with "Unlocked on" and the stored date.
		assertEquals(Arrays.asList("LOCKED:  First Blood\nDefeat your first troll.",
				"Bridge Keeper\nHold the bridge for ten waves.\nUnlocked on " + date), rows(awaitDialog("Achievements")));
	}

	@Test
	public void bannerEndsInTheHouseAdBlendedWithTheThemeAndPolicyOrdersNetworks() throws Exception {
		// The theme is saved before the screen is built so the banner sees it when it is laid out.
		prefs("prefs").edit().putString("app_theme", "#3366cc").commit();
		GameScreen screen = new GameScreen();
		RelativeLayout adLayout = screen.activity.findViewById(R.id.llAdLayout);
		// The ad layout's first child must end up being the house ad and be visible.
		await(() -> adLayout.getChildAt(0) instanceof ApeAppsNativeAd && adLayout.getChildAt(0).getVisibility() == View.VISIBLE);
		ApeAppsNativeAd ad = (ApeAppsNativeAd) adLayout.getChildAt(0);
		// The house ad's background is a colour derived from the theme colour rather than the
		// theme colour itself.
		assertEquals(0xff2851a3, ((ColorDrawable) ad.getBackground()).getColor());
		TextView name = ad.findViewById(R.id.aana_app_name);
		assertTrue(name.getText().length() > 0);
		assertEquals(0xffffffff, name.getCurrentTextColor());
		ad.performClick();
		assertTrue(nextStarted(screen.activity).getDataString().startsWith("http://store.example/app.php?app="));

		// Each pair is a stored ad policy and the network order it must yield; an unknown policy
		// such as "X" yields an empty order.
		String[][] expected = { { "0", "[2, 3, 1]" }, { "M", "[1, 2, 3]" }, { "Z", "[3, 2, 1]" }, { "X", "[]" } };
		BannerAdHelper helper = null;
		for (String[] policy : expected) {
			prefs("aap_prefs").edit().putString("aap_ad_policy", policy[0]).commit();
			// A new helper is built for each policy because the order is read when the helper is
			// constructed.
			helper = new BannerAdHelper(screen.activity, "2", "1234", "admob", "mobfox", "amazon");
			assertEquals(policy[1], field(helper, "adOrder").toString());
		}
		settle(); // the policy fetched from the server, "0", replaces the stored "X"
		assertEquals("[2, 3, 1]", field(helper, "adOrder").toString());
	}

	@Test
	public void updateIsFoundAfterFiveRunsAndItsUnsignedDownloadIsRefused() throws Exception {
		GameScreen screen = new GameScreen();
		// A run count above five and a pending-update flag are stored before the version check
		// runs.
		prefs("aap_prefs").edit().putInt("updateCount", 6).putBoolean("update_ready", true).commit();
		ApeAppsPromotion current = new ApeAppsPromotion(app, "Troll Defense", "1234", "1.1", app.getPackageName(), "2");
		// Nothing is called on current before updateReady, so the check is started by the
		// constructor; the sleep and idle give it time to finish.
		Thread.sleep(2000);
		idle();
		assertFalse(current.updateReady());
		current.presentUpdate(screen.activity);
		assertNotNull(awaitDialog("Software Up to Date"));

		((WebAppApplication) app).onCreate();
		await(() -> prefs("aap_prefs").getBoolean("update_ready", false));
		screen = new GameScreen();
		RoboMenu menu = new RoboMenu(screen.activity);
		screen.activity.onCreateOptionsMenu(menu);
		// The menu shows its update item once update_ready is stored.
		assertTrue(menu.findItem(R.id.main_menu_update).isVisible());

		((WebAppApplication) app).getApeAppsPromotion().presentUpdate(screen.activity);
		click(awaitDialog("Update Available"), DialogInterface.BUTTON_POSITIVE);
		await(() -> "Download error: the update does not match this app".equals(ShadowToast.getTextOfLatestToast()));
		File apk = new File(Environment.getExternalStorageDirectory(), "temp.apk");
		// The download is still written to temp.apk in external storage before it is refused.
		assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("Update 1234-1.1.apk"));
		// No installer is launched for a download that fails the check.
		assertNull(nextStarted(screen.activity));

		// a failed download stops there, and a cancelled one lets go of its wake lock
		prefs("aap_prefs").edit().putInt("updateCount", 0).putString("update_location", "http://store.example/withdrawn.apk").commit();
		new ApeAppsPromotion(app, "Troll Defense", "1234", "1.0", app.getPackageName(), "2").presentUpdate(screen.activity);
		click(awaitDialog("Update Available"), DialogInterface.BUTTON_POSITIVE);
		await(() -> "Download error: Server returned HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
		// The replacement executor drops every task, so the next download never runs and stays
		// pending until it is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		new ApeAppsPromotion(app, "Troll Defense", "1234", "1.0", app.getPackageName(), "2").presentUpdate(screen.activity);
		click(awaitDialog("Update Available"), DialogInterface.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// Cancelling the progress dialog must release the wake lock taken for the download.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void featuredAppAlternatesBetweenTheSavedAppAndANewFetch() throws Exception {
		GameScreen screen = new GameScreen();
		ImageView icon = new ImageView(screen.activity);
		FeaturedApp featured = new FeaturedApp(screen.activity, icon, "market://details?id=", "1234", "2");
		SharedPreferences saved = prefs("featured_app_settings");
		featured.showFeaturedApp();
		// "0" is the default read back when nothing is saved yet, so this waits for the first
		// fetch to store an app.
		await(() -> !"0".equals(saved.getString("saved_url", "0")));
		String first = saved.getString("saved_url", null);
		await(() -> icon.getDrawable() != null);
		icon.performClick();
		assertEquals("market://details?id=" + first, nextStarted(screen.activity).getDataString());

		// The second call reuses the saved app, so clicking still opens the first URL without
		// waiting for a fetch.
		featured.showFeaturedApp();
		icon.performClick();
		assertEquals("market://details?id=" + first, nextStarted(screen.activity).getDataString());

		featured.showFeaturedApp();
		// The third call fetches again, so the wait ends when saved_url differs from the first
		// app.
		await(() -> !first.equals(saved.getString("saved_url", first)));
	}

	@Test
	public void readoutsShowTodaysTopScoreGamesPlayedAndTheNewsFeed() throws Exception {
		GameScreen screen = new GameScreen();
		// A saved username lets the score below go through without the name prompt.
		prefs("aa_scores").edit().putString("hs_username", "Mira").commit();
		ApeAppsHighScores scores = new ApeAppsHighScores(screen.activity, "2", "1.0", "42", "0");
		scores.submitScore("3", "1200");
		awaitDialog("High Score");
		TextView top = new TextView(screen.activity), played = new TextView(screen.activity), news = new TextView(screen.activity);
		scores.dailyTopScoreDisplay(top, "3");
		scores.gamesPlayedDisplay(played);
		scores.fetchNewsFeed(news);
		await(() -> top.getText().length() > 0 && played.getText().length() > 0 && news.getText().length() > 0);
		assertEquals("Today's Top Score: Mira - 1200", top.getText().toString());
		// Any positive count with no leading zero passes.
		assertTrue(played.getText().toString().matches("Global Levels Played: [1-9][0-9]*"));
		assertEquals("Troll season is open: new levels every week!", news.getText().toString());
		// The news readout is set to scroll as a marquee.
		assertEquals(TextUtils.TruncateAt.MARQUEE, news.getEllipsize());
		news.performClick();
		assertEquals("http://www.examplestudio.example/news", nextStarted(screen.activity).getDataString());

		String feed = StandInServer.news;
		// The news text is emptied here and restored in the finally block so later tests see the
		// original feed.
		StandInServer.news = "";
		try {
			TextView empty = new TextView(screen.activity), playedAfter = new TextView(screen.activity);
			scores.fetchNewsFeed(empty);
			scores.gamesPlayedDisplay(playedAfter);
			// Waiting for a readout requested after the news gives the empty-feed request time to
			// complete before the view is checked.
			await(() -> playedAfter.getText().length() > 0);
			assertEquals("", empty.getText().toString());
		} finally {
			StandInServer.news = feed;
		}
	}

	@Test
	public void rateIsAskedOnTheFifthRun() throws Exception {
		GameScreen screen = new GameScreen();
		// With a stored count of 4, this check counts as the fifth run and shows the prompt.
		prefs("aap_prefs").edit().putInt("run_count", 4).commit();
		ApeAppsPromotion promotion = new ApeAppsPromotion(app, "Troll Defense", "1234", "1.0", app.getPackageName(), "2");
		promotion.presentRateIfTime(screen.activity);
		// Declining resets the run count to 0, so the prompt waits for another five runs.
		click(awaitDialog("Please Rate Troll Defense"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, prefs("aap_prefs").getInt("run_count", -1));

		prefs("aap_prefs").edit().putInt("run_count", 4).commit();
		promotion = new ApeAppsPromotion(app, "Troll Defense", "1234", "1.0", app.getPackageName(), "2");
		promotion.presentRateIfTime(screen.activity);
		click(awaitDialog("Please Rate Troll Defense"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(promotion.getRateURL(), nextStarted(screen.activity).getDataString());
		// Accepting opens the rate URL and stores 99.
		assertEquals(99, prefs("aap_prefs").getInt("run_count", -1));
		// Clearing the latest dialog lets the next assertion prove that no new prompt appeared.
		ShadowAlertDialog.reset();
		new ApeAppsPromotion(app, "Troll Defense", "1234", "1.0", app.getPackageName(), "2").presentRateIfTime(screen.activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
