/*
 * These Robolectric tests cover reading: the contents list, in-page and outside links, back
 * navigation, find on page, the A-Z index, the about and how-to pages, and the free version's
 * text-to-speech limit. Pages are asset files loaded into the page's WebView under the aFull
 * folder, so tests check the WebView shadow's last loaded URL. webView and client reach that view
 * and its client; MapTest uses webView too. clickChild opens a chapter from the contents list and
 * returns the intent that started.
 */
package com.fensavo.TravelHawaiiAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Every page URL the app loads begins with this prefix.
	 */
	static final String ASSETS = "file:///android_asset/aFull/";
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();

	static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	static WebViewClient client(Activity page) {
		return shadowOf(webView(page)).getWebViewClient();
	}

	/**
	 * The group is expanded and the looper idled so its child rows exist before the packed
	 * position is turned into a flat list position; a null view is enough for the click listener.
	 */
	static Intent clickChild(Listest contents, int group, int child) {
		ExpandableListView list = contents.getExpandableListView();
		list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return shadowOf(contents).getNextStartedActivity();
	}

	@Test
	public void contentsOpenChaptersAndNearby() {
		Listest contents = Robolectric.buildActivity(ListestPortrait.class).setup().get();
		ExpandableListView list = contents.getExpandableListView();
		// Eleven groups, the last (index 10) being Appendix, with an icon.
		assertEquals(11, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(10, false, null, list);
		assertEquals("Appendix", ((TextView) group.findViewById(R.id.groupname)).getText().toString());
		assertNotNull(((ImageView) group.findViewById(R.id.image)).getDrawable());

		// Group 3, child 8 opens a page with the anchor as its own extra, not as part of the url.
		Intent chapter = clickChild(contents, 3, 8);
		assertEquals(TravelAppPortrait.class.getName(), chapter.getComponent().getClassName());
		assertEquals("About_Beaches.htm", chapter.getStringExtra("url"));
		assertEquals("hd32757x32662n1", chapter.getStringExtra("anchor"));
		Activity page = Robolectric.buildActivity(TravelAppPortrait.class, chapter).setup().get();
		assertEquals(ASSETS + "About_Beaches.htm", shadowOf(webView(page)).getLastLoadedUrl());

		Intent nearby = clickChild(contents, 2, 0);
		assertEquals(MapScreenPortrait.class.getName(), nearby.getComponent().getClassName());
		assertEquals("nearby", nearby.getStringExtra("type"));
	}

	@Test
	public void linksAndBack() {
		Activity page = FavoritesTest.openPage("island_Oahu.htm", "");
		WebView view = webView(page);
		WebViewClient client = client(page);

		// Links between assets are handled (true) and load in the same view.
		assertTrue(client.shouldOverrideUrlLoading(view, ASSETS + "Hawaii.htm"));
		assertEquals(ASSETS + "Hawaii.htm", shadowOf(view).getLastLoadedUrl());

		// A link with a fragment starts a new page activity, and the fragment stays in its url
		// extra.
		client.shouldOverrideUrlLoading(view, ASSETS + "About_Beaches.htm#hd32757x32662n5");
		Intent section = shadowOf(page).getNextStartedActivity();
		assertEquals("About_Beaches.htm#hd32757x32662n5", section.getStringExtra("url"));

		// Web, mail, phone, store and geo links each go out as ACTION_VIEW with the link unchanged
		// as data.
		for (String url : Arrays.asList("http://www.gohawaii.com/", "mailto:a@b.c", "tel:123", "market://details?id=x", "geo:21.3,-157.8")) {
			client.shouldOverrideUrlLoading(view, url);
			Intent out = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(url, out.getDataString());
		}

		// Two history entries give back one step to go; the first back stays on the page and the
		// second finishes it.
		shadowOf(view).pushEntryToHistory(ASSETS + "island_Oahu.htm");
		shadowOf(view).pushEntryToHistory(ASSETS + "Hawaii.htm");
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ASSETS + "island_Oahu.htm", view.getUrl());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void findOnPage() {
		Activity page = FavoritesTest.openPage("island_Oahu.htm", "");
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Before a search, volume keys are not consumed.
		assertFalse(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));

		shadowOf(page).clickMenuItem(R.id.find);
		Dialog find = ShadowDialog.getLatestDialog();
		EditText text = (EditText) find.findViewById(R.id.findText);
		// The field starts filled with its hint text.
		assertEquals(app.getString(R.string.find_type_here), text.getText().toString());
		text.setText("Waikiki");
		// Button01 runs the search and closes the dialog.
		find.findViewById(R.id.Button01).performClick();
		assertFalse(find.isShowing());
		// the volume keys now step through the matches
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));

		shadowOf(page).clickMenuItem(R.id.findCancel);
		// After findCancel, volume keys pass through again.
		assertFalse(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume));

		// the search key finds in the A-Z index
		page.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(ASSETS + app.getIndexAZFile(), shadowOf(webView(page)).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void azIndexFromEveryScreenLinksEveryPage() throws Exception {
		Activity[] screens = {
				Robolectric.buildActivity(ListestPortrait.class).setup().get(),
				FavoritesTest.openPage("Hawaii.htm", ""),
				Robolectric.buildActivity(FavoritesPortrait.class).setup().get() };
		// Button2 on each of the three screens opens the index, and a link there loads in the
		// index's own view.
		for (Activity screen : screens) {
			screen.findViewById(R.id.button2).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(IndexScreenPortrait.class.getName(), intent.getComponent().getClassName());
			Activity index = Robolectric.buildActivity(IndexScreenPortrait.class, intent).setup().get();
			assertEquals(ASSETS + "indexAZ.htm", shadowOf(webView(index)).getLastLoadedUrl());
			client(index).shouldOverrideUrlLoading(webView(index), ASSETS + "island_Maui.htm");
			assertEquals(ASSETS + "island_Maui.htm", shadowOf(webView(index)).getLastLoadedUrl());
		}

		// The \A delimiter makes the whole file one token.
		String html = new Scanner(app.getAssets().open("aFull/indexAZ.htm"), "UTF-8").useDelimiter("\\A").next();
		for (String page : app.getAssets().list("aFull")) {
			// Each asset page except the index itself must appear as an exact href; a failure
			// names the page.
			assertTrue(page, page.equals("indexAZ.htm") || html.contains("href=\"" + page + "\""));
		}
	}

	@Test
	public void aboutAndHowToFromTheMenus() {
		Activity page = FavoritesTest.openPage("Hawaii.htm", "");
		shadowOf(page).clickMenuItem(R.id.about);
		assertEquals(ASSETS + "iiAboutApp.htm", shadowOf(webView(page)).getLastLoadedUrl());
		shadowOf(page).clickMenuItem(R.id.howto);
		assertEquals(ASSETS + "iiTravelInstructionsApps.htm", shadowOf(webView(page)).getLastLoadedUrl());

		Activity contents = Robolectric.buildActivity(ListestPortrait.class).setup().get();
		shadowOf(contents).clickMenuItem(R.id.about);
		// From the contents list, About starts a page activity instead of loading in place.
		assertEquals("iiAboutApp.htm", shadowOf(contents).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void textToSpeechIsInTheFullVersionOnly() {
		Activity page = FavoritesTest.openPage("Hawaii.htm", "");
		shadowOf(page).clickMenuItem(R.id.tts);
		assertEquals("Text-to-Speech is only available in full version", ShadowToast.getTextOfLatestToast());

		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart, each 50 ms long, at the same point make a double tap, whose toast
		// starts with "Double-click detected".
		for (long[] tap : new long[][] { { 0, MotionEvent.ACTION_DOWN }, { 50, MotionEvent.ACTION_UP }, { 150, MotionEvent.ACTION_DOWN }, { 200, MotionEvent.ACTION_UP } }) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + tap[0], (int) tap[1], 100, 200, 0));
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("only available in full version"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Double-click detected"));

		Intent speak = new Intent(app, TTSService.class).putExtra("textToSpeak", "Aloha from Oahu");
		// Flags 0 and start id 1.
		TTSService service = Robolectric.buildService(TTSService.class, speak).create().startCommand(0, 1).get();
		assertTrue(TTSService.TTSisRunning);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow does not report init on its own, so success is sent by hand; only then is the
		// extra's text spoken.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Aloha from Oahu", tts.getLastSpokenText());
		// TTSisRunning is static, so onDestroy is what clears it for later tests.
		service.onDestroy();
		assertFalse(TTSService.TTSisRunning);
	}
}
