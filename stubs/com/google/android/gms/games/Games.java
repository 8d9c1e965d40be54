// Stand-in for Google Play Games' Games: leaderboards and achievements, only reachable once signed in, which never happens here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {

	public static final Object API = new Object();
	public static final Object SCOPE_GAMES = new Object();

	public static class Leaderboards {

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent();
		}

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		}
	}

	public static class Achievements {

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent();
		}

		public static void increment(GoogleApiClient client, String achievementId, int numSteps) {
		}

		public static void unlock(GoogleApiClient client, String achievementId) {
		}
	}
}
