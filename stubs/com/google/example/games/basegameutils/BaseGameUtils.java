// Stand-in for the Play Games samples' BaseGameUtils: tells the player, in a dialog, that sign-in failed.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

	// A result here never has a resolution, so the fallback message is shown and nothing is resolved.
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		showDialog(activity, fallbackErrorMessage);
		return false;
	}

	/**
	 * actResp and otherErrorDescription are ignored here, so errorDescription is always shown; the
	 * samples' helper picks its message by actResp.
	 */
	public static void showActivityResultError(Activity activity, int requestCode, int actResp,
			int errorDescription, int otherErrorDescription) {
		showDialog(activity, activity.getString(errorDescription));
	}

	private static void showDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).show();
	}
}
