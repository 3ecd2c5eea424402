/*
 * Stand-in for Google Play Services analytics' Tracker: it keeps the hits it is sent, each with the
 * screen name set at that moment, instead of sending them to Google.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("tid", trackingId);
		if (screenName != null) {
			hit.put("cd", screenName);
		}
		hits.add(hit);
	}
}
