// Stand-in for Google Analytics' Tracker: keeps the hits it is sent instead of sending them anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	// Every hit sent, in order, for a test to read.
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private String screenName;

	Tracker() {
	}

	public void setScreenName(String name) {
		screenName = name;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) hit.put("&cd", screenName);
		hits.add(hit);
	}
}
