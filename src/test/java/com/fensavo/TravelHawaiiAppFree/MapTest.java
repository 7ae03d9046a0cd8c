/*
 * These Robolectric tests cover the map screens. They check which place the map shows, the nearby
 * search with live location, the location service's timer and background handling, the choice
 * between two locations, the compass and the offer to download the map. Each test builds real
 * activities and captures the intents they start through the application's shadow, then builds the
 * next screen from that intent. The helpers read the map's info text, click a button and return
 * the intent it started, and build location fixes. Some state outlives a single test: static
 * fields of LocationService and myApplication, and files on the emulated external storage.
 */
package com.fensavo.TravelHawaiiAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fensavo.TravelHawaiiAppFree.MapClasses.MapCompass;
import com.fensavo.TravelHawaiiAppFree.MapClasses.MapDownloadDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives each test a fresh application, but static fields keep their values between
 * tests, which is why some tests reset them first.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The manifest's application class must be myApplication, or this cast fails; its shadow
	 * records every activity started.
	 */
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();
	/**
	 * Only a key-down event is built, because the tests pass it straight to onKeyDown.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Assumes the activity's layout has an infoText TextView; otherwise the cast or getText fails
	 * with an exception.
	 */
	static String info(Activity map) {
		return ((TextView) map.findViewById(R.id.infoText)).getText().toString();
	}

	/**
	 * The queue is cleared first, so the intent returned is the one this click started and not an
	 * earlier leftover; if the click starts nothing, the result is null.
	 */
	Intent clickAndTake(Activity screen, int button) {
		shadowOf(app).clearNextStartedActivities();
		screen.findViewById(button).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * All fixes share one fixed position, so comparisons between them depend only on provider,
	 * time and accuracy (in metres).
	 */
	static Location location(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(21.2766);
		location.setLongitude(-157.8274);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void mapShowsThePlaceOfThePageOrNoneAndBackReturnsToThePage() {
		Activity contents = Robolectric.buildActivity(ListestPortrait.class).setup().get();
		// The contents screen passes no page, so the map has no coordinates to show.
		Activity map = Robolectric.buildActivity(MapScreenPortrait.class, clickAndTake(contents, R.id.button3)).setup().get();
		assertEquals(app.getString(R.string.map_no_specific_coordinates), info(map));

		Activity page = FavoritesTest.openPage("island_Oahu.htm", "");
		Intent intent = clickAndTake(page, R.id.button3);
		assertEquals("map", intent.getStringExtra("type"));
		map = Robolectric.buildActivity(MapScreenPortrait.class, intent).setup().get();
		// With a page's intent, the info text is the page's "lat,lon" with no space.
		assertEquals("21.4389,-158.0001", info(map));

		shadowOf(app).clearNextStartedActivities();
		// Back is consumed (true): it reopens the page by url, records "map" as where the app came
		// from, and finishes the map.
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(TravelAppPortrait.class.getName(), back.getComponent().getClassName());
		assertEquals("island_Oahu.htm", back.getStringExtra("url"));
		assertEquals("map", app.getComingFrom());
		assertTrue(map.isFinishing());

		// a page's "Show on map" link
		shadowOf(app).clearNextStartedActivities();
		((JavascriptInterface) shadowOf(ReadingTest.webView(page)).getJavascriptInterface("Android")).showMapWithCoords("2", "about_Honolulu.htm");
		// The JavaScript bridge named "Android" is called the way a page link would call it, and
		// the map built from the intent shows that page's coordinates.
		assertEquals("21.3069,-157.8583", info(Robolectric.buildActivity(MapScreen.class, shadowOf(app).getNextStartedActivity()).setup().get()));
	}

	@Test
	public void nearbySearchesThenShowsWhereYouAre() {
		// Clears any fix an earlier test left behind, so the map must show the searching text.
		LocationService.currentLocation = null;
		Activity favorites = Robolectric.buildActivity(FavoritesPortrait.class).setup().get();
		ActivityController<MapScreenPortrait> map = Robolectric.buildActivity(MapScreenPortrait.class, clickAndTake(favorites, R.id.button3)).setup();
		// the service the map screen started
		Robolectric.buildService(LocationService.class).create();

		// Nearby reorders an existing map to the front instead of creating one, so the same
		// controller takes the intent through pause, newIntent and resume.
		Intent nearby = clickAndTake(favorites, R.id.button4);
		assertNotEquals(0, nearby.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		map.pause().newIntent(nearby).resume();
		assertEquals(app.getString(R.string.map_gps_searching), info(map.get()));

		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A current GPS fix with 30 m accuracy; idling the main looper delivers it before the text
		// is read.
		shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 30));
		shadowOf(Looper.getMainLooper()).idle();
		// Here the coordinates are separated by ", ", unlike the "lat,lon" form on a page.
		assertEquals(app.getString(R.string.map_you_are_here) + ": 21.2766, -157.8274", info(map.get()));

		// the open screens list holds the map once, and no longer once it is destroyed
		map.pause().resume();
		// A second pause and resume must not add the map to the list again.
		assertEquals(1, Collections.frequency(myApplication.allInstances, map.get()));
		map.pause().stop().destroy();
		// After destroy, the map must be in neither list.
		assertFalse(myApplication.allInstances.contains(map.get()) || myApplication.instances.contains(map.get()));
	}

	@Test
	public void locationServiceStopsInTheBackgroundResumesInTheForegroundAndEndsItsTimerWhenDestroyed() throws Exception {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so the service has a provider to request updates from.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The app is set to the background before the service starts, so its first check removes
		// the listeners.
		app.setIsInForeground(false);
		// The threads alive now are saved so that Timer threads started by the service can be told
		// apart from them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		// every 5 seconds the service checks the screen: in the background it stops the updates, in the foreground it starts them again
		DownloadServiceTest.waitFor(() -> shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		app.setIsInForeground(true);
		// Each poll idles the main looper so that work posted there runs before the listeners are
		// counted.
		DownloadServiceTest.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty();
		});

		// the timer of the checks ends with the service
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
				timers.add(thread);
			}
		}
		// Without at least one new timer, the loop below would pass without checking anything.
		assertFalse(timers.isEmpty());
		service.destroy();
		for (Thread timer : timers) {
			// Each timer thread gets up to 5 s to end after the service is destroyed.
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void betterLocationRules() {
		LocationService service = new LocationService();
		String gps = LocationManager.GPS_PROVIDER;
		long now = System.currentTimeMillis(), minute = 60 * 1000;
		Location best = location(gps, now, 50);
		// Any fix beats having none.
		assertTrue(service.isBetterLocation(best, null));
		// Three minutes newer wins even at 1000 m, and three minutes older loses even at 5 m.
		assertTrue(service.isBetterLocation(location(gps, now + 3 * minute, 1000), best));
		assertFalse(service.isBetterLocation(location(gps, now - 3 * minute, 5), best));
		// Within one minute accuracy decides: 10 m beats 50 m, and an equal 50 m does not.
		assertTrue(service.isBetterLocation(location(gps, now - minute, 10), best));
		assertFalse(service.isBetterLocation(location(gps, now - minute, 50), best));
		// One minute newer and 100 m worse still wins from the same provider, but not from another
		// provider, and not when 250 m worse.
		assertTrue(service.isBetterLocation(location(gps, now + minute, 150), best));
		assertFalse(service.isBetterLocation(location(LocationManager.NETWORK_PROVIDER, now + minute, 150), best));
		assertFalse(service.isBetterLocation(location(gps, now + minute, 300), best));
	}

	@Test
	public void compassFromTheMenuAndBackToTheMap() {
		// Built with no intent, the map has no particular place to show.
		Activity map = Robolectric.buildActivity(MapScreenPortrait.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
		shadowOf(map).clickMenuItem(R.id.compass);
		Intent compass = shadowOf(app).getNextStartedActivity();
		assertEquals(MapCompass.class.getName(), compass.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(MapCompass.class, compass).setup().get();
		// The compass shows a toast on start explaining how to go back.
		assertEquals(app.getString(R.string.compass_press_back), ShadowToast.getTextOfLatestToast());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(MapScreenPortrait.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mapDownloadIsOfferedUntilTheMapIsComplete() throws Exception {
		// The expansion file is placed where an OBB is looked for, named main.1.<package>.obb.
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
		// mkdirs returns true only if it created the folder, so this also shows that no earlier
		// test left it behind.
		assertTrue(folder.mkdirs());
		RandomAccessFile mapFile = new RandomAccessFile(new File(folder, "main.1." + app.getPackageName() + ".obb"), "rw");
		// A quarter of the expected size, shown later as " 25% ".
		mapFile.setLength(app.getMapFileSize() / 4);

		shadowOf(app).clearNextStartedActivities();
		Activity map = Robolectric.buildActivity(MapScreenPortrait.class).setup().get();
		// Opening the map while the file is short starts the download dialog on its own.
		Intent offer = shadowOf(app).getNextStartedActivity();
		assertEquals(MapDownloadDialog.class.getName(), offer.getComponent().getClassName());
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.download));

		ActivityController<MapDownloadDialog> controller = Robolectric.buildActivity(MapDownloadDialog.class, offer).setup();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.maptext)).getText().toString().contains(" 25% "));
		// back to the dialog while the download goes on
		controller.pause();
		mapFile.setLength(app.getMapFileSize() / 2);
		controller.resume();
		Activity download = controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.maptext)).getText().toString().contains(" 50% "));
		// This button runs the licence check; the licensing stub always refuses, so a
		// licence-problem toast appears and the dialog finishes.
		dialog.findViewById(R.id.mapbutton1).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.license_problem_with_license)));
		assertTrue(download.isFinishing());

		download = Robolectric.buildActivity(MapDownloadDialog.class, offer).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.mapbutton4).performClick();
		assertTrue(download.isFinishing());

		// At full size, the map neither offers the download nor lists it in the menu, and the
		// compass item remains.
		mapFile.setLength(app.getMapFileSize());
		mapFile.close();
		shadowOf(app).clearNextStartedActivities();
		map = Robolectric.buildActivity(MapScreenPortrait.class).setup().get();
		assertNull(shadowOf(app).getNextStartedActivity());
		menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.download));
		assertNotNull(menu.findItem(R.id.compass));
	}
}
