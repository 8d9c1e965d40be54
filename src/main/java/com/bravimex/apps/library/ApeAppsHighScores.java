package com.bravimex.apps.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is an all-in-one high scores library which handles the work of dealing with the high scores API, 
 * adding leaderboard support through Google Play Games, and including achievements as well.  When instantiating 
 * this class in an activity, all that will be required after that is to call the proper methods below when 
 * events occur in the app.
 * <p>
 * Before initializing this, the activity calling it must be ready to receive activity results from 
 * Google Play Games, and must implement the onActivityResult() method where it will call 
 * activityResult() on the instance of this class you create.  Leaderboard and Achievement support will 
 * not be enabled without following these steps.
 * <p>
 * NOTE: the activity should offer a way to call viewHighScores() and viewAchievements().
 */

@SuppressWarnings("unchecked")
public class ApeAppsHighScores implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private Activity activity;
	private String appVersion;
	private String currentPlatform;
	private String gameId = "0";
	private SharedPreferences appPreferences;

	// Request codes used for the Google Play Games activities.
	public static final int GOOGLE_PLAY_GAMES_RESPONSE = 9001;
	public static final int GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES = 9002;
	public static final int GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS = 9003;

	/**
	 * Set by submitScore() when no username exists. pendingMode and pendingScore hold the score
	 * until the name dialog is saved.
	 */
	private boolean submitScoreAfterName = false;
	private String pendingMode = "0";
	private String pendingScore = "0";
	private GoogleApiClient mGoogleApiClient;
	private String gPlayGameId;
	/**
	 * This flag decides every routing choice below. While it is false, scores, leaderboards and
	 * achievements all use the high scores server and local preferences instead of Google Play.
	 */
	private boolean googlePlaySignedIn = false;

	private String username;

	/**
	 * Put this in your app's activity onCreate() method.  It builds the 
	 * Google Play Games client when running on Google Play, and fetches the 
	 * reference IDs for the different high score and achievement components 
	 * whenever the app version changes.
	 */
	public ApeAppsHighScores(Activity aActivity, String aCurrentPlatform,
			String aVersion, String aGameId, String aGPlayGameId) {
		activity = aActivity;
		gameId = aGameId;
		currentPlatform = aCurrentPlatform;
		appVersion = aVersion;
		gPlayGameId = aGPlayGameId;

		// Every username, reference and unlock key lives in this one preferences file.
		appPreferences = activity.getSharedPreferences("aa_scores",
				Context.MODE_PRIVATE);
		username = appPreferences.getString("hs_username", "no name");

		String lastUpdated = appPreferences.getString(
				"hs_last_updated_version", "0");

		// Whenever the stored version differs from appVersion, the leaderboard and achievement
		// references are fetched again in the background. A failed fetch writes "0" back, so the
		// next construction retries, unless appVersion is itself "0".
		if (!lastUpdated.contentEquals(appVersion)) {
			// get updated leaderboard and achievement references from the
			// server
			new leaderboardReferenceUpdater().execute();
		}

		// Initialize GPlayGames service
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API)
					.addScope(Games.SCOPE_GAMES).build();
		}

	}

	public GoogleApiClient getGoogleClient() {
		return mGoogleApiClient;
	}

	public String getUsername() {
		return username;
	}

	// connect the API when the activity starts
	public void onStart() {
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			mGoogleApiClient.connect();
		}
	}

	// disconnect from the API when the activity stops
	public void onStop() {
		// The client is null off platform "2", hence the null check.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Call this from your activity's callback 
	 * when testing activity results.
	 * 
	 * @param resultCode - the result code from the activity
	 */
	public void activityResult(int resultCode) {

		if (resultCode == Activity.RESULT_OK) {

			// The sign-in resolution returned OK, so connect again; onConnected() then sets
			// googlePlaySignedIn.
			mGoogleApiClient.connect();

		} else {

			// Bring up an error dialog to alert the user that sign-in 
			// failed. The R.string.signin_failure should reference an error 
			// string in your strings.xml file that tells the user they
			// could not be signed in, such as "Unable to sign in."
			BaseGameUtils.showActivityResultError(activity,
					GOOGLE_PLAY_GAMES_RESPONSE, resultCode,
					R.string.signin_failure, R.string.signin_other_error);

		}

	}

	/**
	 * Call this to create a dialog so the user can change their high scores username.
	 */
	public void changeUsername() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Set Username");
		alert.setMessage("Choose a username for the High Scores server.");

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		// The default "no name" is not put into the field, so the hint shows instead.
		if (username.length() > 0 && !username.contentEquals("no name")) {
			input.setText(username);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint("username");
		alert.setView(input);

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newUsername = input.getText().toString().trim();
				// A name that trims to empty is not stored.
				if (newUsername.length() != 0) {
					// we have a username so let's save it and submit our
					// highscore!
					username = newUsername;

					SharedPreferences.Editor editor = appPreferences.edit();
					editor.putString("hs_username", newUsername);
					editor.commit();

					dialog.dismiss();

					// Only a score held back by submitScore() is sent after saving. The flag is
					// cleared either way.
					if (submitScoreAfterName) {
						submitScore(pendingMode, pendingScore);
					}

					submitScoreAfterName = false;
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// dialog.cancel() from the Cancel button and the back key both reach this
				// listener. So a later rename never resubmits a stale pending score.
				submitScoreAfterName = false;
			}
		});

		alert.show();
	}

	/**
	 * Call this to check for and show high scores depending on the user's platform.
	 * 
	 * @param mode - the mode to check the high scores for
	 */
	public void viewHighScores(String mode) {

		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			Log.d("ApeAppsHighScores", "Launching Google Play High Scores...");
			activity.startActivityForResult(Games.Leaderboards
					.getLeaderboardIntent(mGoogleApiClient,
							getLeaderboardReference(mode)),
					GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES);

		} else {
			// get the scores from our own server
			ListView lvScoresList = new ListView(activity);

			new scoresFetcher().execute(lvScoresList, mode, "1");
		}

	}

	/**
	 * Call this to create a dialog to show native achievement information.
	 */
	public void viewAchievements() {

		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			Log.d("ApeAppsHighScores",
					"Launching Google Play Achievements...");
			activity.startActivityForResult(
					Games.Achievements.getAchievementsIntent(mGoogleApiClient),
					GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS);

		} else {
			// use our own native achievement information
			new showNativeAchievements().execute();
		}

	}

	/**
	 * Use this to unlock or set progress on achievements 
	 * when certain conditions are met during gameplay.
	 * 
	 * @param achievementId - the native achievement ID.
	 * @param progressAmount - specifies the progress amount to be submitted to google play achievement (0 unlocks achievement)
	 */
	public void submitAchievement(String achievementId, int progressAmount) {

		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			Log.d("ApeAppsHighScores",
					"Submitting achievement to Google Play...");
			// A positive amount increments a Google Play achievement. Zero or a negative amount
			// unlocks it outright. Off Google Play the amount is ignored.
			if (progressAmount > 0) {
				Games.Achievements.increment(mGoogleApiClient,
						getAchievementReference(achievementId), progressAmount);
			} else {
				Games.Achievements
						.unlock(mGoogleApiClient, getAchievementReference(achievementId));
			}
		} else {
			unlockNativeAchievement(achievementId);
		}

	}

	/**
	 * Call this to submit a high score.
	 * 
	 * @param mode - the mode the score is being submitted to
	 * @param score - the value of the score (numbers only)
	 */
	public void submitScore(String mode, String score) {
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			Log.d("ApeAppsHighScores",
					"Submitting score to Google Play...");
			// Long.parseLong throws NumberFormatException unless score is a plain decimal integer
			// within the long range.
			Games.Leaderboards.submitScore(mGoogleApiClient,
					getLeaderboardReference(mode), Long.parseLong(score));

		} else {
			// use our own stuff
			if (username.length() == 0 || username.contentEquals("no name")) {
				// get a username first
				submitScoreAfterName = true;
				pendingMode = mode;
				pendingScore = score;

				changeUsername();
			} else {
				new scoreSubmitter().execute(mode, score);
			}
		}
	}

	/**
	 * On the Google Play path this maps the mode to its stored Google Play leaderboard ID. It
	 * yields "no name" if the references were never fetched. On other paths the mode is returned
	 * unchanged.
	 */
	private String getLeaderboardReference(String mode) {
		String returnMode = mode;
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			returnMode = appPreferences.getString("hs_leaderboard_" + mode
					+ "_gplay", "no name");
		}

		return returnMode;
	}

	/**
	 * Same lookup as getLeaderboardReference(), using the "hs_trophy_<id>_gplay" keys written by
	 * the reference updater.
	 */
	private String getAchievementReference(String id) {
		String returnMode = id;
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// Google Play
			returnMode = appPreferences.getString("hs_trophy_" + id
					+ "_gplay", "no name");
		}

		return returnMode;
	}

	/**
	 * Use this to update a textview with the daily top score, if there is one.
	 * 
	 * @param readout - The textview to display the string inside of.
	 * @param mode - The game mode you are checking the top score for.
	 */
	public void dailyTopScoreDisplay(TextView readout, String mode) {

		new fetchDailyTopScore().execute(mode, readout);

	}

	/**
	 * Use this to update a textview with a readout of how many times the game has been played.
	 * 
	 * @param readout - The textview to display the string inside of.
	 */
	public void gamesPlayedDisplay(TextView readout) {

		new fetchGamesPlayed().execute(readout);

	}
	/**
	 * Use this to update a textview with the most recent game news feed update.
	 * 
	 * @param readout - The textview to display the string inside of.
	 */
	public void fetchNewsFeed(TextView readout) {
		new newsFeedFetcher().execute(readout);
	}

	// ADAPTER TO DISPLAY LIST OF SCORES DATA ON A LISTVIEW
	public class ScoresAdapter extends BaseAdapter {

		private ArrayList<String> data;

		Context context;

		ScoresAdapter(ArrayList<String> lDataList, Context lContext) {
			data = lDataList;
			context = lContext;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View v, ViewGroup vg) {
			// A recycled row is reused. This cast relies on every row being a TextView created
			// here.
			TextView view = (TextView) v;
			if (v == null) {
				view = new TextView(activity);
			}

			// A space is added after every colon, so "a:10" shows as "a: 10".
			view.setText(data.get(i).replace(":", ": "));

			return view;
		}

	}

	// ASYNC TASK TO GET SCORES DATA FROM HIGH SCORES SERVER
	private class scoresFetcher extends AsyncTask<Object, Void, String> {

		private ListView lvScoresList;

		@Override
		protected String doInBackground(Object... params) {

			// Set in doInBackground and read in onPostExecute, which AsyncTask runs after it
			// completes.
			lvScoresList = (ListView) params[0];

			// "fail" covers any exception. A server reply of exactly "fail" is treated the same,
			// and no dialog is shown.
			String result = "fail";

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.examplestudio.example/highscores/app_resource.php?f=5");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs
						.add(new BasicNameValuePair("g", gameId));
				nameValuePairs.add(new BasicNameValuePair("m",
						(String) params[1]));
				nameValuePairs.add(new BasicNameValuePair("i", (String) params[2]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = httpclient.execute(httppost, responseHandler);
			} catch (Exception e) {

			}

			return result;
		}

		protected void onPostExecute(final String result) {

			if (activity != null) {
				if (lvScoresList != null) {
					if (!result.contentEquals("fail")) {

						// Entries in the reply are separated by "&", and each becomes one list
						// row.
						String[] scoreslist = result.split("&");
						ArrayList<String> theListing = new ArrayList<String>();
						for (String s : scoreslist) {
							theListing.add(s);
						}

						lvScoresList
								.setAdapter(new ScoresAdapter(theListing,
										activity));

						// So now the scores should be added so present them so
						// the user can view what's going on!
						AlertDialog.Builder alert = new AlertDialog.Builder(
								activity);

						alert.setTitle("High Scores");
						alert.setView(lvScoresList);
						alert.setNegativeButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
										dialog.cancel();
									}
								});

						alert.show();

					}
				}
			}

		}

	}

	// ASYNC TASK TO GET ACHIEVEMENTS DATA FROM HIGH SCORES SERVER AND POST TO LISTVIEW
	private class showNativeAchievements extends
			AsyncTask<Object, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Object... params) {

			try {

				// Connect to JSON file

				// Initiate new Apache client
				HttpClient httpclient = new DefaultHttpClient();

				// Initiate new HTTP Post object
				HttpPost httppost = new HttpPost(
						"http://examplestudio.example/highscores/app_resource.php?f=7&g="
								+ gameId);

				// Initiate Handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// Execute request and get response
				String response = httpclient.execute(httppost,
						responseHandler);

				// Handle JSON response

				// Convert our response to a new JSON Array
				JSONArray jArray = new JSONArray(response);

				ArrayList<String> theListing = new ArrayList<String>();

				// Loop through the JSON Array
				for (int i = 0; i < jArray.length(); i++) {
					// Add our JSON values to the corresponding variable.
					JSONObject jObject = jArray.getJSONObject(i);

					String trophyId = jObject.getString("trophyid");
					String trophyDescription = jObject
							.getString("description");

					String trophyName = jObject.getString("trophyname");

					// The key has no underscore before "unlocked" and must match
					// unlockNativeAchievement() exactly. For example, id "5" reads
					// "hs_achievement_5unlocked" and "hs_achievement_5unlocked_date".
					boolean hasEarned = appPreferences.getBoolean(
							"hs_achievement_" + trophyId + "unlocked", false);

					String lockedTag = "";
					String earnedTag = "";
					if (!hasEarned) { // LOCKED
						lockedTag = "LOCKED: ";
					}

					if (hasEarned) {
						String dateEarned = appPreferences.getString(
								"hs_achievement_" + trophyId + "unlocked_date",
								"Unlocked");

						earnedTag = "\nUnlocked on " + dateEarned;
					}

					String achievementString = lockedTag + trophyName + "\n"
							+ trophyDescription + earnedTag;

					theListing.add(achievementString);

				}

				return theListing;
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e("ApeAppsHighScores", e.getMessage());
				}
			}
			// null is returned on any network or JSON error, and onPostExecute then shows nothing.
			return null;
		}

		protected void onPostExecute(final ArrayList<String> result) {

			if (result != null) {
				ListView lvScoresList = new ListView(activity);
				lvScoresList.setAdapter(new ScoresAdapter(result, activity));

				// So now the achievements should be added so present them so
				// the user can view what's going on!
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("Achievements");
				alert.setView(lvScoresList);
				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
								dialog.cancel();
							}
						});

				alert.show();
			}

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Resolution may start an activity with GOOGLE_PLAY_GAMES_RESPONSE. The hosting activity
		// must pass that result to activityResult() for the connection to be retried.
		googlePlaySignedIn = false;

		Log.d("ApeAppsHighScores",
				"gPlay Connection Failed: " + result.toString());
		BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient,
				result, GOOGLE_PLAY_GAMES_RESPONSE, "Error!");

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		googlePlaySignedIn = true;
		Log.d("ApeAppsHighScores", "Signed in to Google Play.");

	}

	@Override
	public void onConnectionSuspended(int cause) {

		Log.d("ApeAppsHighScores", "gPlay Connection Suspended: " + cause);
		googlePlaySignedIn = false;
		// Calls made while reconnecting take the server path, because the flag is already false.
		mGoogleApiClient.connect();

	}

	// ASYNC TASK TO GET GAMES PLAYED DATA FROM HIGH SCORES SERVER
	private class fetchGamesPlayed extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView) params[0];

			// This default text is shown when the request fails.
			String result = "Find us on Twitter @examplestudio";

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.examplestudio.example/highscores/app_resource.php?f=3");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("g", gameId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = httpclient.execute(httppost, responseHandler);
			} catch (Exception e) {

			}

			return result;
		}

		protected void onPostExecute(final String result) {

			if (activity != null) {
				if (readoutTextView != null) {
					readoutTextView.setText("Global Levels Played: " + result);
				}
			}

		}

	}

	// ASYNC TASK TO GET GAME'S NEWS FEED UPDATE FROM THE SERVER
	private class newsFeedFetcher extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView) params[0];

			String result;

			try {
				URL newsFeedUrl = new URL(
						"http://www.examplestudio.example/highscores/newsfeed.txt");
				URLConnection conn = newsFeedUrl.openConnection();

				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()))) {
					// Only the first line of the feed is read. An empty file gives null, and
					// onPostExecute then returns early.
					result = in.readLine();
				}

			} catch (Exception e) {
				// Any failure to load the feed shows this fallback text instead.
				result = "Welcome to " + activity.getString(R.string.app_name)
						+ "!  Aim for the top and try to get a high score!";
			}

			return result;
		}

		protected void onPostExecute(final String result) {

			// an empty news feed has nothing to show
			if (result == null)
				return;

			String readout = result;

			// "###" splits the line into shown text and a link. For "Text###address", "Text" is
			// displayed and a tap opens "address".
			if (result.contains("###")) {
				readout = result.split("###")[0];
			}

			if (activity != null) {
				if (readoutTextView != null) {
					readoutTextView.setText(readout);
					// The marquee scrolls only on a single-line view that is selected. A repeat
					// limit of -1 makes it repeat without end.
					readoutTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					readoutTextView.setMarqueeRepeatLimit(-1);
					readoutTextView.setMaxLines(1);
					readoutTextView.setFocusableInTouchMode(true);
					readoutTextView.setHorizontallyScrolling(true);
					readoutTextView.setSingleLine(true);
					readoutTextView.setSelected(true);

					if (result.contains("###")) {
						readoutTextView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {

										// The part after the first "###" is used as the address,
										// and anything after a second "###" is dropped.
										String url = result.split("###")[1];
										Intent i = new Intent(
												Intent.ACTION_VIEW);
										i.addCategory(Intent.CATEGORY_BROWSABLE);
										// With component and selector cleared, the intent is
										// resolved only by its data and the browsable category.
										i.setComponent(null);
										i.setSelector(null);
										i.setData(Uri.parse(url));
										activity.startActivity(i);

									}
								});
					}
				}
			}

		}

	}

	// ASYNC TASK TO GET GAME'S DAILY TOP SCORE FROM HIGH SCORES SERVER
	private class fetchDailyTopScore extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {

			// Unlike the other tasks, the mode comes first and the TextView second.
			readoutTextView = (TextView) params[1];

			// This default text is shown when the request fails, so the readout is never empty.
			String result = "You wish you had the top score...";

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.examplestudio.example/highscores/app_resource.php?f=2");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("g", gameId));
				nameValuePairs.add(new BasicNameValuePair("m",
						(String) params[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = httpclient.execute(httppost, responseHandler);
			} catch (Exception e) {

			}

			return result;
		}

		protected void onPostExecute(final String result) {

			if (activity != null) {
				if (readoutTextView != null) {
					// "A###B" is shown as "A - B".
					readoutTextView.setText("Today's Top Score: "
							+ result.replace("###", " - "));

				}
			}

		}

	}

	// ASYNC TASK TO SUBMIT A SCORE TO HIGH SCORES SERVER
	private class scoreSubmitter extends AsyncTask<String, Void, String> {

		/**
		 * This separates an exception from a server reply, because result holds readable text in
		 * both cases. On failure the text is shown as a toast. On success the server reply becomes
		 * the shared text.
		 */
		private boolean failed = false;

		@Override
		protected String doInBackground(String... params) {

			Log.d("ApeAppsHighScores", "Submitting score to Example Studio...");

			// The score is kept so the confirmation dialog in onPostExecute can show the value
			// that was just sent.
			pendingScore = params[1];

			String result = "Error submitting high score :-(";

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://www.examplestudio.example/highscores/app_resource.php?f=6");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						4);
				nameValuePairs.add(new BasicNameValuePair("g", gameId));
				nameValuePairs.add(new BasicNameValuePair("m", params[0]));
				nameValuePairs.add(new BasicNameValuePair("s", params[1]));
				nameValuePairs.add(new BasicNameValuePair("n", username));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = httpclient.execute(httppost, responseHandler);
			} catch (Exception e) {
				failed = true;
			}

			return result;
		}

		protected void onPostExecute(final String result) {
			
			if (activity != null) {
				if (failed) {
					Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
					return;
				}
				// present alert to view times and share
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("High Score");
				alert.setMessage("Your score of " + pendingScore
						+ " has just been recorded for this level!  Do you want to share your score with your friends?");

				alert.setPositiveButton("Yep",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

								// share
								Intent sharingIntent = new Intent(
										Intent.ACTION_SEND);

								sharingIntent.setType("text/plain");
								sharingIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								sharingIntent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										activity.getString(R.string.app_name)
												+ " High Score");
								sharingIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										result);
								activity.startActivity(Intent.createChooser(sharingIntent,
										"Share Score"));

							}
						});

				alert.setNegativeButton("Nope",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
								dialog.cancel();
							}
						});

				alert.show();

			}
		}

	}

	// ASYNC TASK TO GET LEADERBOARD INFORMATION FROM THE SERVER
	// Leaderboard and Achievement REFERENCES OCCASIONALLY NEED TO BE UPDATED
	private class leaderboardReferenceUpdater extends
			AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {

			try {

				SharedPreferences.Editor editor = appPreferences.edit();

				// LEADERBOARDS FIRST!

				// Connect to JSON file

				// Initiate new Apache client
				HttpClient httpclient = new DefaultHttpClient();

				// Initiate new HTTP Post object
				HttpPost httppost = new HttpPost(
						"http://examplestudio.example/highscores/app_resource.php?f=8&g="
								+ gameId);

				// Initiate Handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// Execute request and get response
				String response = httpclient.execute(httppost,
						responseHandler);

				// Handle JSON response

				// Convert our response to a new JSON Array
				JSONArray jArray = new JSONArray(response);

				// Loop through the JSON Array
				for (int i = 0; i < jArray.length(); i++) {
					// Add our JSON values to the corresponding variable.
					JSONObject jObject = jArray.getJSONObject(i);

					String gameMode = jObject.getString("gamemode");

					// we've got the platform leaderboard ID's so
					// let's store them in our shared preferences
					String gplayModeId = jObject.getString("gplay_id");
					String amazonModeId = jObject.getString("amazon_id");

					String modeIcon = jObject.getString("modeicon");
					String modeName = jObject.getString("modename");

					// The "hs_leaderboard_<mode>_gplay" key is what getLeaderboardReference()
					// reads.
					editor.putString("hs_leaderboard_" + gameMode + "_gplay",
							gplayModeId);
					editor.putString("hs_leaderboard_" + gameMode + "_amazon",
							amazonModeId);
					editor.putString("hs_leaderboard_" + gameMode + "_icon",
							modeIcon);
					editor.putString("hs_leaderboard_" + gameMode + "_name",
							modeName);

				}



				// NOW ACHIEVEMENTS!

				// Initiate new Apache client
				HttpClient httpclient2 = new DefaultHttpClient();

				// Initiate new HTTP Post object
				HttpPost httppost2 = new HttpPost(
						"http://examplestudio.example/highscores/app_resource.php?f=7&g="
								+ gameId);

				// Initiate Handler
				ResponseHandler<String> responseHandler2 = new BasicResponseHandler();

				// Execute request and get response
				String response2 = httpclient2.execute(httppost2,
						responseHandler2);

				// Handle JSON response

				// Convert our response to a new JSON Array
				JSONArray jArray2 = new JSONArray(response2);

				// Loop through the JSON Array
				for (int i = 0; i < jArray2.length(); i++) {
					// Add our JSON values to the corresponding variable.
					JSONObject jObject = jArray2.getJSONObject(i);

					String trophyId = jObject.getString("trophyid");
					String gplayModeId = jObject.getString("gplay_id");
					String amazonModeId = jObject.getString("amazon_id");
					String trophyIcon = jObject.getString("trophyicon");
					String trophyDescription = jObject
							.getString("description");
					String trophyName = jObject.getString("trophyname");

					// The _gplay key is read by getAchievementReference(), and _name by
					// unlockNativeAchievement().
					editor.putString("hs_trophy_" + trophyId + "_gplay",
							gplayModeId);
					editor.putString("hs_trophy_" + trophyId + "_amazon",
							amazonModeId);

					editor.putString("hs_trophy_" + trophyId + "_icon",
							trophyIcon);
					editor.putString("hs_trophy_" + trophyId + "_name",
							trophyName);
					editor.putString("hs_trophy_" + trophyId + "_description",
							trophyDescription);

				}

				// The version stamp goes into the same commit as every reference. Any exception
				// before the commit at the end skips it, so no partial set of references is ever
				// stored.
				editor.putString("hs_last_updated_version", appVersion);

				editor.commit();

				return "pass";
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e("ApeAppsHighScores", e.getMessage());
				}
			}
			return "fail";
		}

		protected void onPostExecute(final String result) {

			if (result.contentEquals("pass")) {
				Log.d("ApeAppsHighScores", "Leaderboard and Achievement Reference Updated Successfully.");
			} else {
				SharedPreferences.Editor editor = appPreferences.edit();

				// Resetting to "0" makes the constructor fetch the references again on the next
				// launch.
				editor.putString("hs_last_updated_version", "0");

				editor.commit();

				Log.e("ApeAppsHighScores", "Leaderboard and Achievement Reference Update Failed!");
			}

		}

	}

	// Unlock an achievement in the LOCAL ACHIEVEMENTS

	@SuppressLint("SimpleDateFormat")
	private void unlockNativeAchievement(String achievementId) {

		// check preferences to see if this achievement has been unlocked
		boolean isUnlocked = appPreferences.getBoolean("hs_achievement_"
				+ achievementId + "unlocked", false);

		// Only the first unlock stores a date and shows a toast. Later calls for the same id do
		// nothing.
		if (!isUnlocked) {

			// "achievement" is shown when the references were never fetched.
			final String aName = appPreferences.getString("hs_trophy_"
					+ achievementId + "_name", "achievement");

			// save the unlocked preference and present toast
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			Date dt = new Date();

			String formattedDate = df.format(dt);

			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putString("hs_achievement_" + achievementId
					+ "unlocked_date", formattedDate);
			editor.putBoolean("hs_achievement_" + achievementId + "unlocked",
					true);
			editor.commit();

			// The toast is posted to the UI thread, so this method can be called from any thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity,
							"Achievement Unlocked:\n" + aName,
							Toast.LENGTH_LONG).show();
				}
			});

		}

	}

}
