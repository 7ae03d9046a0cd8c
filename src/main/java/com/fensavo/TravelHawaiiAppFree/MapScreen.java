/*
 * Shows, as text, either the reader's GPS position or the coordinates of the page the map was
 * opened for, and offers the compass and the map download from its menu. onCreate starts
 * LocationService and registers a receiver whose "location" broadcasts re-run showPlace. onResume
 * reads type and url from the current intent, which onNewIntent replaces. The screen joins the
 * shared instance lists on resume and leaves them on destroy, so killApp can finish it.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fensavo.TravelHawaiiAppFree.MapClasses.MapCompass;
import com.fensavo.TravelHawaiiAppFree.MapClasses.MapDownloadDialog;

import java.io.File;

/** The map screen: shows in text what the offline map marks, the place of a page or the reader's position */
public class MapScreen extends Activity {
	/**
	 * Either "nearby", which shows the reader's position, or anything else, which showPlace treats
	 * as the page's coordinates.
	 */
	String type = "map";
	String url = "";
	TextView infoText;

	/** Shows each new location that LocationService sends */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MapScreen", "new location");
			showPlace();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		((TextView) findViewById(R.id.topbarTitle)).setText(getString(R.string.app_name));
		infoText = (TextView) findViewById(R.id.infoText);

		((myApplication) getApplication()).setMapIsDestroyed(false);
		startService(new Intent(this, LocationService.class));
		registerReceiver(locationReceiver, new IntentFilter("location"));

		// An incomplete map file opens the download dialog over this screen at once, but the
		// screen still works without the map.
		if (!isMapComplete()) {
			startActivity(new Intent(this, MapDownloadDialog.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without replacing the intent, onResume would keep reading the extras of the intent that
		// first created this reused screen.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is pushed only when the top entry is a different screen class, so resuming
		// twice stacks no duplicate; an empty stack always takes it.
		if (myApplication.instances.size() == 0 || !myApplication.instances.get(myApplication.instances.size()-1).getComponentName().equals(getComponentName())) {
			myApplication.instances.add(this);
		}
		if (!myApplication.allInstances.contains(this)) {
			myApplication.allInstances.add(this);
		}
		((myApplication) getApplication()).setIsInForeground(true);

		Bundle extras = getIntent().getExtras();
		// Missing extras keep the defaults ("map" and an empty url) or the values from an earlier
		// resume.
		if (extras != null) {
			if (extras.getString("type") != null) {
				type = extras.getString("type");
			}
			if (extras.getString("url") != null) {
				url = extras.getString("url");
			}
			// Opening the map from the finished-download notification carries killservice, so
			// DownloadService is stopped here.
			if (extras.getBoolean("killservice", false)) {
				stopService(new Intent(this, DownloadService.class));
			}
		}
		LocationService.mapStarted();
		showPlace();
	}

	/** Shows the reader's position (nearby) or the coordinates of the page's place (map) */
	void showPlace() {
		if (type.equals("nearby")) {
			Location location = LocationService.getLocation();
			// With no fix yet, the searching message stays until a later location broadcast
			// replaces it.
			if (location == null) {
				infoText.setText(getString(R.string.map_gps_searching));
			} else {
				infoText.setText(getString(R.string.map_you_are_here) + ": " + location.getLatitude() + ", " + location.getLongitude());
			}
		} else {
			String coords = "";
			// With no id set in the application, no lookup is tried and the screen reports that
			// the page has no coordinates.
			if (!((myApplication) getApplication()).getId().equals("")) {
				// Only the part before # is looked up, so "island_Oahu.htm#see" gives
				// "island_Oahu.htm", and a url without # is used whole.
				coords = TravelApp.getCoords(this, url.split("#")[0]);
			}
			if (coords.equals("")) {
				infoText.setText(getString(R.string.map_no_specific_coordinates));
			} else {
				infoText.setText(coords);
			}
		}
	}

	/** The map is complete when the file the download dialog looks for has its full size */
	boolean isMapComplete() {
		File f = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + "/main.1." + getPackageName() + ".obb");
		// A file at least as long as getMapFileSize counts as complete; a shorter partial download
		// does not.
		return f.exists() && f.length() >= ((myApplication) getApplication()).getMapFileSize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isMapComplete()) {
			getMenuInflater().inflate(R.menu.map_menu_wo_download, menu);
		} else {
			getMenuInflater().inflate(R.menu.map_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.compass) {
			startActivity(new Intent(this, MapCompass.class));
			return true;
		} else if (item.getItemId() == R.id.download) {
			startActivity(new Intent(this, MapDownloadDialog.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myApplication app = (myApplication) getApplication();
			// Only when the map was opened from a page screen does Back reopen that page, in the
			// large-screen or portrait variant, at the url stored in the application; otherwise
			// Back just closes the map.
			if (app.getLastActivity().equals("TravelApp")) {
				// back to the page the map was opened from, where the reader was
				Intent intent;
				if (myApplication.isLargeScreen(getApplicationContext())) {
					intent = new Intent(MapScreen.this, TravelApp.class);
				} else {
					intent = new Intent(MapScreen.this, TravelAppPortrait.class);
				}
				intent.putExtra("url", app.getUrl());
				// comingFrom tells the page whether it returns from "map" or "nearby";
				// lastActivity is cleared so that a later Back does not reopen the page again.
				app.setComingFrom(type);
				app.setLastActivity("");
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocationService.mapFinished();
		((myApplication) getApplication()).setIsInForeground(false);
	}

	@Override
	protected void onDestroy() {
		// Undoes each registration made in onCreate and onResume.
		unregisterReceiver(locationReceiver);
		myApplication.instances.remove(this);
		myApplication.allInstances.remove(this);
		((myApplication) getApplication()).setMapIsDestroyed(true);
		super.onDestroy();
	}
}
