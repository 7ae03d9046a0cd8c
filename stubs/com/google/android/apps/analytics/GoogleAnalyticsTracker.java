/*
 * Stand-in for the Google Analytics usage statistics service: each call only logs.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page view: " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event: " + category + ", " + action + ", " + label + ", " + value);
	}

	public void setCustomVar(int index, String name, String value) {
		Log.d(TAG, "custom variable " + index + ": " + name + "=" + value);
	}
}
