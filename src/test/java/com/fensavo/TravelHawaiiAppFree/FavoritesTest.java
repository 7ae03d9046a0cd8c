/*
 * Tests favourites, the contents screen and exit: saving a page with the star button, listing,
 * opening and deleting entries, closing every screen from any Exit menu, and the start message and
 * favourites error alert. Storage is fresh for each test, so favorites.txt exists only after a
 * save or a writeFavorites call. The assertions read the file directly, so they also pin its
 * "name::url" line format and the order of its entries.
 */
package com.fensavo.TravelHawaiiAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	myApplication app = (myApplication) RuntimeEnvironment.getApplication();

	/**
	 * Runs the screen through setup so that its buttons are laid out and can be clicked.
	 */
	static TravelApp openPage(String url, String anchor) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelAppPortrait.class);
		intent.putExtra("url", url);
		intent.putExtra("anchor", anchor);
		return Robolectric.buildActivity(TravelAppPortrait.class, intent).setup().get();
	}

	String favoritesFile() throws Exception {
		// Reads the exact bytes written, so trailing newlines and the order of entries are checked
		// too.
		return new String(Files.readAllBytes(app.getFileStreamPath("favorites.txt").toPath()), "UTF-8");
	}

	void writeFavorites(String text) throws Exception {
		FileOutputStream out = app.openFileOutput("favorites.txt", Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void starSavesThePageOnceWithItsSectionTitle() throws Exception {
		TravelApp page = openPage("About_Beaches.htm", "hd32757x32662n1");
		page.findViewById(R.id.addToFav).performClick();
		// The saved name is the section title for the anchor, and the url carries the anchor after
		// #.
		assertEquals("Beaches of Oahu::About_Beaches.htm#hd32757x32662n1\n", favoritesFile());
		assertEquals(app.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.tg_fav_add_pressed, shadowOf(((ImageView) page.findViewById(R.id.addToFav)).getDrawable()).getCreatedFromResId());

		// A second screen for the same page and anchor must not add a duplicate, since favourites
		// are equal by url.
		openPage("About_Beaches.htm", "hd32757x32662n1").findViewById(R.id.addToFav).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.favorites_already)));

		// a section title that many pages share is named after its page too
		openPage("island_Oahu.htm", "see").findViewById(R.id.addToFav).performClick();
		assertTrue(favoritesFile().endsWith("See - Oahu::island_Oahu.htm#see\n"));

		Intent index = new Intent(app, IndexScreenPortrait.class);
		// The index screen has no page to save and says so; the file still holds only the two
		// entries saved above.
		Robolectric.buildActivity(IndexScreenPortrait.class, index).setup().get().findViewById(R.id.addToFav).performClick();
		assertEquals(app.getString(R.string.app_cannot_add_favorite), ShadowToast.getTextOfLatestToast());
		assertEquals(2, app.loadFavsFromFile().size());
	}

	@Test
	public void favouritesListOpensAndDeletes() throws Exception {
		// Two entries, one with an anchor and one without, are written before the contents screen
		// starts.
		writeFavorites("Beaches of Maui::About_Beaches.htm#hd32757x32662n5\nKauai::island_Kauai.htm\n");
		Activity contents = Robolectric.buildActivity(ListestPortrait.class).setup().get();
		contents.findViewById(R.id.button5).performClick();
		Intent intent = shadowOf(contents).getNextStartedActivity();
		assertEquals(FavoritesPortrait.class.getName(), intent.getComponent().getClassName());

		final Favorites favorites = Robolectric.buildActivity(FavoritesPortrait.class, intent).setup().get();
		ListView list = favorites.getListView();
		assertEquals("Beaches of Maui", list.getAdapter().getItem(0).toString());
		// Opening an entry splits its url at # into the url and anchor extras.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(favorites).getNextStartedActivity();
		assertEquals("About_Beaches.htm", opened.getStringExtra("url"));
		assertEquals("hd32757x32662n5", opened.getStringExtra("anchor"));

		// The delete item carries menu info for list position 0, as a long press on the first
		// entry would.
		RoboMenuItem delete = new RoboMenuItem(Favorites.CONTEXTMENU_DELETEITEM) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
		assertTrue(favorites.onContextItemSelected(delete));
		// Deleting rewrites the file with the remaining entries and updates the adapter.
		assertEquals("Kauai::island_Kauai.htm\n", favoritesFile());
		assertEquals(1, favorites.getListView().getAdapter().getCount());

		// An empty file gives an empty list, which shows the empty-message view.
		writeFavorites("");
		Favorites empty = Robolectric.buildActivity(FavoritesPortrait.class).setup().get();
		TextView message = (TextView) empty.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(app.getString(R.string.favorites_empty_message), message.getText().toString());
	}

	@Test
	public void exitFromEachMenuClosesEveryScreen() {
		// Exit is tried from each of the three screen types in turn, with a fresh set of screens
		// built each round.
		for (int from = 0; from < 3; from++) {
			Activity[] screens = {
					Robolectric.buildActivity(ListestPortrait.class).setup().get(),
					openPage("Hawaii.htm", ""),
					Robolectric.buildActivity(FavoritesPortrait.class).setup().get() };
			shadowOf(screens[from]).clickMenuItem(R.id.exit);
			for (Activity screen : screens) {
				// Every registered screen must be finishing, not just the one whose menu was used.
				assertTrue(screen.isFinishing());
			}
		}
	}

	@Test
	public void startMessageOnceAndUnreadableFavouritesAlert() throws Exception {
		Robolectric.buildActivity(ListestPortrait.class).setup();
		assertEquals(app.getString(R.string.toc_start_message), ShadowToast.getTextOfLatestToast());
		// The second start shows no new toast, because the first-launch flag is already stored.
		Robolectric.buildActivity(ListestPortrait.class).setup();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// favorites.txt is there but cannot be read: the next start tells it
		assertTrue(new File(app.getFilesDir(), "favorites.txt").mkdir());
		app.onCreate();
		Robolectric.buildActivity(ListestPortrait.class).setup();
		assertEquals(app.getString(R.string.toc_wrong_loading_favorites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
