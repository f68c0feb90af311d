/*
 * Drives the plane icon of a song row for a VIP user: the test signs in, buys VIP, opens the Long
 * Mix playlist and taps the first row's icon. It checks the download through the icon's drawable
 * resource, the stored Song row, the file on disk and the offline tab. It then removes the
 * download after the confirmation. Two helpers read state the screen does not show: listReceivers
 * counts registered SongListArrayAdapter receivers, and icon rebinds row 0 to learn its drawable.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.LibraryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import db.DatabaseManager;

import java.io.File;
import java.util.Map;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import utils.LinkFinder;

/** Offline songs: the plane icon of a song row (SongListArrayAdapter, LinkFinder, SaveSongToDB). */
@RunWith(TestHost.Runner.class)
public class OfflineTest {

	@Test
	public void thePlaneDownloadsForAVipAndRemovesAfterAConfirmation() throws Exception {
		Activity home = TestHost.signIn(VERA, VERA_PW).get();
		TestHost.buyVip(SettingsTest.settings(home));
		// Counted before the library screen opens, so the final comparison after destroy measures
		// only what this screen registered.
		int receivers = listReceivers();
		home.findViewById(R.id.drawer_libraries_item).performClick();
		ActivityController<LibraryActivity> screen = TestHost.opening(LibraryActivity.class);
		LibraryActivity lib = screen.get();
		ListView songs = open(lib, "Long Mix");
		Song song = (Song) songs.getAdapter().getItem(0);
		// a song YouTube does not know is given up, and the download after it still starts
		Song unknown = new Song("Nothing Like It");
		unknown.setArtistName("Nobody Known");
		unknown.setSource("lastfm");
		LinkFinder.getLinkAndDownload(lib, unknown);
		View row = tapIn(songs, 0, R.id.list_row_plane);
		// The icon is read by rebinding row 0 through the adapter, so the wait sees the adapter's
		// current state even if the row was not redrawn.
		TestHost.waitFor("downloaded", () -> icon(songs, row) == R.drawable.ic_action_airplane_mode_on_bleu);
		assertEquals(View.GONE, songs.getAdapter().getView(0, row, songs).findViewById(R.id.downloading_song).getVisibility());
		Song stored = DatabaseManager.getInstance(lib).getHelper().getSongDao().queryForId("hQSuqEHqRWK");
		assertEquals("Captain's Harbour Walls", stored.getTitle());
		File file = new File(stored.getOfflineDataURI());
		// 102400 bytes is 100 KiB; a larger file shows more than an empty or stub file was
		// written.
		assertTrue(file.length() > 102400);

		ListView offline = list(tab(lib, 4));
		assertTrue(rows(offline), rows(offline).contains("Captain's Harbour Walls|The Paper Lanterns"));

		// Going back to tab 0 puts the song list on screen again before the plane is clicked a
		// second time.
		tab(lib, 0);
		row.findViewById(R.id.list_row_plane).performClick();
		TestHost.yes();
		assertFalse(file.exists());
		// The lookup uses the first row's guid; null means the stored row went with the file.
		assertNull(DatabaseManager.getInstance(lib).getHelper().getSongDao().queryForId(song.getGuid()));
		assertEquals(R.drawable.ic_action_airplane_mode_off, icon(songs, row));

		// the song lists stop following downloads when their screen goes
		screen.pause().stop().destroy();
		assertEquals(receivers, listReceivers());
	}

	private static int listReceivers() {
		int n = 0;
		// LocalBroadcastManager keeps its registrations in the private mReceivers map keyed by
		// receiver. The prefix match also counts nested and anonymous classes of
		// SongListArrayAdapter.
		for (Object r : ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(TestHost.app()), "mReceivers")).keySet())
			n += r.getClass().getName().startsWith("adapters.SongListArrayAdapter") ? 1 : 0;
		return n;
	}

	private static int icon(ListView songs, View row) {
		ImageView plane = (ImageView) songs.getAdapter().getView(0, row, songs).findViewById(R.id.list_row_plane);
		// The shadow records which resource id the drawable was inflated from, so it can be
		// compared with R.drawable constants.
		return shadowOf(plane.getDrawable()).getCreatedFromResId();
	}
}
