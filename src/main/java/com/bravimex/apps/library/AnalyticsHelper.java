/*
 * Sends screen views and events to Google Analytics through a per-instance cache of trackers keyed
 * by enum: the app tracker uses the id passed to the constructor, and the other names use fixed
 * ids. The public track methods fetch trackers lazily through getTracker, so no setup call is
 * needed first. The custom variants bypass the cache and build a fresh tracker from the id given
 * on each call. An install event is sent at most once per app data store, guarded by a flag in
 * shared preferences.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsHelper {

	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	private String analyticsId, appName;
	private Context context;

	/**
	 * Filled lazily by getTracker and read only through it, so each name maps to one tracker for
	 * the life of this helper.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<AnalyticsHelper.TrackerName, Tracker>();

	public AnalyticsHelper(Context c, String analytics, String name) {
		this.context = c;
		this.analyticsId = analytics;
		this.appName = name;
	}

	/**
	 * Creates a tracker the first time a name is asked for and returns the cached one afterward.
	 * APP_TRACKER uses the constructor's id, GLOBAL_TRACKER and any other name get fixed ids.
	 * synchronized stops two threads from both building and storing a tracker for the same name.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker tracker;
			if (trackerId == TrackerName.APP_TRACKER)
				tracker = analytics.newTracker(analyticsId);
			else if (trackerId == TrackerName.GLOBAL_TRACKER)
				tracker = analytics.newTracker("UA-00000000-1");
			else
				tracker = analytics.newTracker("UA-00000000-2");
			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}

	/*
	 * Track Installations
	 */
	public void trackInstall(String marketName) {
		SharedPreferences app_preferences = context.getSharedPreferences(
				"ah_prefs", 0);

		SharedPreferences.Editor editor = app_preferences.edit();
		// A missing key reads as 0, so a first run sends the install event to both trackers; later
		// runs see 1 and send nothing.
		int installFlag = app_preferences.getInt("installFlag", 0);

		if (installFlag == 0) {
			Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
			appTracker.send(new HitBuilders.EventBuilder().setCategory("Installation")
					.setAction("Edition").setLabel(marketName).build());

			Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
			globalTracker.send(new HitBuilders.EventBuilder().setCategory("Installation")
					.setAction("Edition").setLabel(marketName).build());
		}

		// Written on every call, even when the flag is already 1; commit writes synchronously
		// before returning.
		editor.putInt("installFlag", 1);
		editor.commit();
	}

	/*
	 * Track a Screen in a Custom Tracker
	 */
	public void trackCustomScreen(String analytics, String screen_name) {
		// Track in Custom Tracker
		Tracker customTracker = GoogleAnalytics.getInstance(context)
				.newTracker(analytics);
		customTracker.setScreenName(screen_name);
		customTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/*
	 * Track a Screen
	 */
	public void trackScreen(String screen_name, boolean track_global) {
		// Track in App Tracker
		Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
		appTracker.setScreenName(screen_name);
		appTracker.send(new HitBuilders.AppViewBuilder().build());

		if(track_global) {
			// Track in Global Tracker
			Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
			// The global tracker records the app name rather than screen_name, so every screen of
			// this app shows under one name there.
			globalTracker.setScreenName(appName);
			globalTracker.send(new HitBuilders.AppViewBuilder().build());
		}		
	}

	/*
	 * Track an Event in a Tracker
	 */
	public void trackCustomEvent(String analytics, String category,
			String action, String label) {
		// Track In Custom Traker
		Tracker customTracker = GoogleAnalytics.getInstance(context)
				.newTracker(analytics);
		customTracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());
	}

	/*
	 * Track an Event (App Tracker & Global Tracker)
	 */
	public void trackEvent(String category, String action, String label,
			boolean track_global) {

		// Track In App Traker
		Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
		appTracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());

		if (track_global == true) {
			// Track In Global Traker
			Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);
			globalTracker.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).setLabel(label).build());
		}

	}
}
