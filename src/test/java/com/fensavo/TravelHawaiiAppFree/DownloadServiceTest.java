/*
 * Tests DownloadService against a local HTTP server on the loopback address: resuming a partial
 * map with a Range request, a connection that breaks mid-response, no network at all, and a switch
 * to a mobile connection. The service downloads on its own thread, so each test polls for the
 * toast or notification it expects. Storage is fresh for each test, as the asserted mkdirs calls
 * rely on. Ample free space is registered with ShadowStatFs before each download.
 */
package com.fensavo.TravelHawaiiAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensavo.TravelHawaiiAppFree.MapClasses.MapDownloadDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * Field initialisers run for each test instance, after Robolectric has set up that test's
	 * application.
	 */
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();
	/**
	 * The same expansion-file name and folder that MapScreen.isMapComplete checks.
	 */
	String fileName = "main.1." + app.getPackageName() + ".obb";
	File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());

	/** The service works on its own thread: waits for what it shows */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 1200 tries, about a minute, then fails if the condition
		// still does not hold.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	Intent downloadIntent(String url) {
		// as MyLicenseChecker.allow starts it
		return new Intent(app, DownloadService.class).putExtra("downloadUrl", url).putExtra("fileName", fileName).putExtra("actualFileSize", app.getMapFileSize());
	}

	static byte mapByte(long position) {
		// Each byte depends only on its absolute position, so any byte of the assembled file can
		// be checked whichever request wrote it; with 251 being prime, the pattern does not repeat
		// at power-of-two offsets.
		return (byte) (position % 251);
	}

	@Test
	public void downloadResumesAPartialMapUntilItIsComplete() throws Exception {
		final long size = app.getMapFileSize();
		final List<String> ranges = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/map", exchange -> {
			// Without a Range header, the whole file is sent with status 200; with "bytes=1000-",
			// the digits give 1000, and the remaining size - 1000 bytes are sent with 206.
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
			exchange.sendResponseHeaders(range == null ? 200 : 206, size - from);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[65536];
			// The body is streamed in 64 KiB chunks generated on the fly, so the whole map is
			// never held in memory.
			for (long position = from; position < size; ) {
				int length = (int) Math.min(buffer.length, size - position);
				for (int i = 0; i < length; i++) {
					buffer[i] = mapByte(position + i);
				}
				out.write(buffer, 0, length);
				position += length;
			}
			out.close();
		});
		server.start();
		try {
			assertTrue(folder.mkdirs());
			FileOutputStream partial = new FileOutputStream(new File(folder, fileName));
			// A 1000-byte partial file with the correct bytes, from which the service should
			// continue rather than restart.
			for (int i = 0; i < 1000; i++) {
				partial.write(mapByte(i));
			}
			partial.close();
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

			DownloadService service = Robolectric.buildService(DownloadService.class, downloadIntent("http://localhost:" + server.getAddress().getPort() + "/map")).create().startCommand(0, 1).get();
			waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.download_service_map_finished_downloading), ShadowToast.getTextOfLatestToast());
			// The first request must resume at byte 1000, which shows that the partial file was
			// kept.
			assertEquals("bytes=1000-", ranges.get(0));
			File map = new File(folder, fileName);
			assertEquals(size, map.length());
			InputStream in = new FileInputStream(map);
			byte[] content = in.readAllBytes();
			in.close();
			// Samples every 4099th byte, so both the kept prefix and the downloaded rest must
			// match mapByte.
			for (int i = 0; i < content.length; i += 4099) {
				assertEquals(mapByte(i), content[i]);
			}

			// the finished notification opens the map and ends the download service
			Intent finished = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
			// Opening the map with that intent makes MapScreen stop DownloadService, which the
			// shadow application records as the next stopped service.
			Robolectric.buildActivity(MapScreen.class, finished).setup();
			assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aBrokenDownloadSaysItHasStopped() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/map", exchange -> {
			// A zero length declares a chunked body; 4 KiB are sent and then the handler throws,
			// cutting the exchange off mid-download.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		try {
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
			assertTrue(folder.mkdirs());
			Robolectric.buildService(DownloadService.class, downloadIntent("http://localhost:" + server.getAddress().getPort() + "/map")).create().startCommand(0, 1);
			final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// the progress notification says the download is paused
			waitFor(() -> {
				// Notification id 2 is the progress notification; its custom view is inflated here
				// to read the status text.
				Notification progress = shadowOf(notifications).getNotification(2);
				return progress != null && app.getString(R.string.download_service_paused).equals(((TextView) progress.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.status_text)).getText().toString());
			});
			// A toast announces the stop as well.
			assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.download_service_map_stopped), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withNoConnectionNothingIsDownloaded() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile network is reported as present but disconnected, so no download may start.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.buildService(DownloadService.class, downloadIntent("http://localhost:9/map")).create().startCommand(0, 1);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(R.string.download_service_no_connection), ShadowToast.getTextOfLatestToast());

		// a phone without a mobile radio
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The service is started again with no mobile network info at all, which must also count
		// as no connection.
		Robolectric.buildService(DownloadService.class, downloadIntent("http://localhost:9/map")).create().startCommand(0, 1);
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertEquals(app.getString(R.string.download_service_no_connection), ShadowToast.getTextOfLatestToast());
		// Neither attempt may create the map file.
		assertTrue(!new File(folder, fileName).exists());
	}

	@Test
	public void mobileConnectionRestartsTheRunningDownloadWithTheNoWifiNotice() throws Exception {
		// Created without a start intent, so no download runs yet.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// A connectivity broadcast announcing a mobile connection makes the service start itself
		// again, which the shadow application records.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), again.getComponent().getClassName());

		// Delivering that intent to the running service posts a notice under the app_name id that
		// opens the download dialog for options.
		service.onStartCommand(again, 0, 2);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(R.string.app_name) != null);
		Notification notice = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.download_service_click_for_options), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MapDownloadDialog.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
