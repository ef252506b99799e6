/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl, not served here): a hit
 * gets the current screen name and is logged, sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("screen", screenName);
		Log.i(GoogleAnalytics.TAG, trackingId + " hit " + hit);
	}
}
