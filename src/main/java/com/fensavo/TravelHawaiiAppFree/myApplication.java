/*
 * Holds the state that outlives single screens: the favourites read from a private file, static
 * lists of the open activities, and plain fields through which screens hand navigation values
 * (url, anchor, scroll position, origin) to the next screen. onCreate loads the preferences and
 * the favourites. A missing files directory or an unreadable favourites file is recorded as a
 * loading error code, which a screen can report later. killApp finishes every screen in
 * allInstances and stops the map download. The getters and setters store values and do no
 * checking.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** Shared state of the app: favourites, the open screens and the navigation values the screens hand each other */
public class myApplication extends Application {

	/**
	 * Replaced as a whole by each loadFavsFromFile call, so a list taken earlier keeps the old
	 * entries.
	 */
	public static ArrayList<Favorite> Favorites = new ArrayList<Favorite>();
	/**
	 * Back stack of screens in the order they were resumed; MapScreen pushes itself only when the
	 * top entry is a different screen class.
	 */
	public static ArrayList<Activity> instances = new ArrayList<Activity>();
	/**
	 * Every live screen, without duplicates; this is the list killApp finishes.
	 */
	public static ArrayList<Activity> allInstances = new ArrayList<Activity>();

	// base name of the offline map, the code adds ".map"
	public static String filename = "hawaii";
	// size in bytes of the complete map file
	private static final long MAP_FILE_SIZE = 23068672;
	private static final String FAVORITES_FILE = "favorites.txt";
	private static final String INDEX_AZ_FILE = "indexAZ.htm";

	SharedPreferences preferences;
	private int loadingErrorCode = 0;
	/**
	 * These values default to empty strings rather than null, so callers compare them with equals
	 * directly.
	 */
	private String anchor = "", url = "", comingFrom = "", scrollUrl = "", id = "", lastActivity = "";
	private float scrollPercent = 0;
	/**
	 * mapIsDestroyed starts true because no map screen exists until MapScreen.onCreate sets it
	 * false.
	 */
	private boolean isInForeground = false, serviceState = false, mapIsDestroyed = true;

	/** A saved page: its title and its url (with the anchor after #) */
	public class Favorite {
		public String name;
		public String url;

		public Favorite(String name, String url) {
			this.name = name;
			this.url = url;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			// Two favourites are equal when their urls match, whatever their names, which is how
			// an already saved page is detected; hashCode follows url to stay consistent with
			// this.
			return (o instanceof Favorite) && url.equals(((Favorite) o).url);
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		File filesDir = getFilesDir();
		// Code 1 means there is no usable files directory; the favourites are then not loaded and
		// the previous static list stays.
		if (filesDir == null || !filesDir.isDirectory()) {
			loadingErrorCode = 1;
		} else {
			loadFavsFromFile();
		}
	}

	/** Reads the favourites, one "name::url" a line */
	public ArrayList<Favorite> loadFavsFromFile() {
		ArrayList<Favorite> favs = new ArrayList<Favorite>();
		// With no file yet, the list is simply empty and no error code is set.
		if (getFileStreamPath(FAVORITES_FILE).exists()) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(FAVORITES_FILE), "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					// The line is split at the first "::" only, so the url may itself contain
					// "::"; "Kauai::island_Kauai.htm" gives name "Kauai" and url
					// "island_Kauai.htm". A line without "::" is skipped.
					String[] parts = line.split("::", 2);
					if (parts.length == 2) {
						favs.add(new Favorite(parts[0], parts[1]));
					}
				}
				br.close();
			} catch (IOException e) {
				Log.d("myApplication", "favorites cannot be read: " + e.getMessage());
				loadingErrorCode = 2;
			}
		}
		Favorites = favs;
		return favs;
	}

	public int getloadingErrorCode() {
		return loadingErrorCode;
	}

	public boolean getFirstLaunch() {
		// Defaults to true until setFirstLaunch stores a value; commit writes it synchronously.
		return preferences.getBoolean("firstLaunch", true);
	}

	public void setFirstLaunch(boolean firstLaunch) {
		preferences.edit().putBoolean("firstLaunch", firstLaunch).commit();
	}

	public static boolean isLargeScreen(Context context) {
		// Masks the size class out of screenLayout, so both large and xlarge screens count as
		// large.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public String getIndexAZFile() {
		return INDEX_AZ_FILE;
	}

	public long getMapFileSize() {
		return MAP_FILE_SIZE;
	}

	public String fixEscapeChars(String source) {
		return TravelApp.fixEscapeChars(source);
	}

	public GoogleAnalyticsTracker getTracker() {
		return GoogleAnalyticsTracker.getInstance();
	}

	/** Closes every open screen and the map download */
	public void killApp() {
		// All screens are finished first and the lists are cleared only afterwards.
		for (Activity activity : allInstances) {
			activity.finish();
		}
		DownloadService.killNotif();
		stopService(new Intent(this, DownloadService.class));
		allInstances.clear();
		instances.clear();
	}

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getComingFrom() {
		return comingFrom;
	}

	public void setComingFrom(String comingFrom) {
		this.comingFrom = comingFrom;
	}

	public String getScrollUrl() {
		return scrollUrl;
	}

	public void setScrollUrl(String scrollUrl) {
		this.scrollUrl = scrollUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(String lastActivity) {
		this.lastActivity = lastActivity;
	}

	public float getScrollPercent() {
		return scrollPercent;
	}

	public void setScrollPercent(float scrollPercent) {
		this.scrollPercent = scrollPercent;
	}

	public boolean isInForeground() {
		return isInForeground;
	}

	public void setIsInForeground(boolean isInForeground) {
		this.isInForeground = isInForeground;
	}

	public void setServiceState(boolean serviceState) {
		this.serviceState = serviceState;
	}

	public boolean ifMapIsDestroyed() {
		return mapIsDestroyed;
	}

	public void setMapIsDestroyed(boolean mapIsDestroyed) {
		this.mapIsDestroyed = mapIsDestroyed;
	}
}
