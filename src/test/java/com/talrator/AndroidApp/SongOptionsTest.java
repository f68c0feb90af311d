/*
 * Drives one long test through the library opened by vipLibrary: each option of a song row in a
 * playlist, then adding a device song to playlists, then the album rows' favourite star and
 * options. The steps share one playlist and run in order, so later row positions and titles depend
 * on the earlier renames, the replacement and the deletion. Effects are checked on screen, in the
 * local database and through the app's own requests to the server, with waits wherever the app
 * answers from background work.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.LibraryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import player.PlayAudio;

import utils.User;

/** A song row's options (OnSongOptClicked) in a playlist, on the device and on album rows. */
@RunWith(TestHost.Runner.class)
public class SongOptionsTest {

	@Test
	public void songOptionsInAPlaylistOnTheDeviceAndOnAlbums() throws Exception {
		deviceSong("/sdcard/Music/rain.mp3", "Neon Rain", "Nova Reyes");
		ResolveInfo messages = new ResolveInfo();
		messages.activityInfo = new ActivityInfo();
		messages.activityInfo.packageName = "com.example.messages";
		// Registers an activity that answers a plain-text ACTION_SEND, so the share option further
		// down has a target to resolve.
		shadowOf(TestHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
		LibraryActivity lib = vipLibrary(VERA, VERA_PW);
		PlayAudio player = player();
		ListView songs = open(lib, "Workbench");

		option(songs, 0, R.string.song_options_artist_info);
		TestHost.started(SearchResultsActivity.class);

		option(songs, 0, R.string.song_options_add_to_playlist);
		// The picker shows asynchronously; pick returns false until the named playlist can be
		// chosen, so waitFor keeps polling.
		TestHost.waitFor("picker", () -> pick("Inbox"));
		TestHost.waitForToast(str(R.string.playlist_success));
		option(songs, 0, R.string.song_options_add_to_playlist);
		TestHost.waitFor("picker", () -> pick("Inbox"));
		// Adding the same song to the same playlist a second time is refused with its own message.
		TestHost.waitForToast(str(R.string.playlist_already_exist));
		// The server's copy of that playlist, read through the app's request, holds two songs
		// after both adds.
		assertEquals(2, serverSongs("1000-515").size());

		// rename prefills "artist - title" and reads it back the same way
		option(songs, 2, R.string.song_options_rename_from_playlist);
		// The prefill joins artist and title with a spaced hyphen.
		assertEquals("Lumen Drift - Pulse Garden", prefill());
		answer("Lumen Drift - Pulse Garden Live");
		assertTrue(rows(songs), rows(songs).contains("Pulse Garden Live|Lumen Drift|"));
		// The server is updated in the background, so the row shows the new title before the
		// server does.
		TestHost.waitFor("renamed", () -> "Pulse Garden Live".equals(serverSongs("1000-516").get(2).getTitle()));
		option(songs, 3, R.string.song_options_rename_from_playlist);
		// Only the spaced hyphen splits artist from title: here the title keeps its own unspaced
		// hyphen, giving Afterglow Re-Mix under the same artist.
		answer("Lumen Drift - Afterglow Re-Mix");
		assertTrue(rows(songs), rows(songs).contains("Afterglow Re-Mix|Lumen Drift|"));

		// replace with another version: the dialog searches YouTube, a tap replaces the row
		option(songs, 1, R.string.song_options_recycle);
		// The replace dialog is a fragment added under the tag Recycle once the option runs.
		TestHost.waitFor("dialog", () -> lib.getFragmentManager().findFragmentByTag("Recycle") != null);
		DialogFragment recycle = (DialogFragment) lib.getFragmentManager().findFragmentByTag("Recycle");
		ListView versions = (ListView) recycle.getDialog().findViewById(R.id.listView);
		((android.widget.EditText) recycle.getDialog().findViewById(R.id.editText)).setText("Lumen Drift");
		// Typing the query starts the search; the test waits for more than four results before
		// looking up the named version.
		TestHost.waitFor("versions", () -> versions.getAdapter().getCount() > 4);
		int pick = row(versions, "Low Orbit");
		// The chosen Song is read before the tap so its guid can be compared once row 1 is
		// replaced.
		Song other = (Song) versions.getAdapter().getItem(pick);
		tap(versions, pick);
		TestHost.waitFor("replaced", () -> other.getGuid().equals(((Song) songs.getAdapter().getItem(1)).getGuid()));
		// The replacement also reaches the server's copy of the playlist at the same position.
		assertEquals(other.getGuid(), serverSongs("1000-516").get(1).getGuid());

		option(songs, 3, R.string.song_options_delete_from_playlist);
		// Four rows become three on screen at once, while the server's copy shrinks later.
		assertEquals(3, count(songs));
		TestHost.waitFor("removed", () -> serverSongs("1000-516").size() == 3);

		option(songs, 0, R.string.song_options_reorder_in_playlist);
		// Reorder mode shows the rows' drag handles; the done button hides them again.
		assertEquals(View.VISIBLE, rowView(songs, 0).findViewById(R.id.drag_handle).getVisibility());
		lib.findViewById(R.id.pl_reorder_done).performClick();
		assertEquals(View.GONE, rowView(songs, 0).findViewById(R.id.drag_handle).getVisibility());

		option(songs, 0, R.string.song_options_play);
		// Playing row 0 makes its song the application's now-playing song.
		assertEquals("Neon Rain", TestHost.now().getTitle());
		option(songs, 2, R.string.song_options_add_to_queue);
		// Adding to the queue appends: the renamed song ends up last in the player's queue.
		assertEquals("Pulse Garden Live", player.getQueue().get(player.getQueue().size() - 1).getTitle());
		option(songs, 0, R.string.song_options_add_to_queue);
		db.DatabaseHelper h = db.DatabaseManager.getInstance(TestHost.app()).getHelper();
		// The queue is also kept as a local playlist titled TALRATOR_QUEUE; its rows are read
		// straight from the database.
		java.util.List<model.SongToPlaylist> queued = h.getSongToPlaylistDao().queryBuilder().where()
				.eq("playlist", h.getPlaylistDao().queryForEq("title", utils.Consts.TALRATOR_QUEUE).get(0)).query();
		assertTrue("each queued song takes the next position", queued.get(0).getPos() < queued.get(1).getPos());
		option(songs, 0, R.string.song_options_share);
		Intent chooser = shadowOf(lib).getNextStartedActivity();
		// Share starts a chooser; the wrapped intent's text carries a link with an sid parameter.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("sid="));
		// Nothing is asserted here; the option has only to run without an exception.
		option(songs, 0, R.string.song_options_share_facebook);

		// a device song has no YouTube id: it is found on YouTube first, here into a new playlist
		ListView local = list(tab(lib, 2));
		TestHost.waitFor("device songs", () -> count(local) == 1);
		option(local, 0, R.string.song_options_add_to_playlist);
		// Choosing the new-playlist entry opens a prompt for the name, answered on the next line.
		TestHost.waitFor("picker", () -> pick(str(R.string.song_options_new_playlist_title)));
		answer("From the device");
		// The server's list of playlists for user 1000 comes back as raw text, so the quoted name
		// is searched for.
		TestHost.waitFor("new playlist", () -> serverPlaylists("1000").contains("\"From the device\""));
		option(local, 0, R.string.song_options_add_to_playlist);
		TestHost.waitFor("picker", () -> pick("From the device"));
		// Once the device song is in the new playlist, adding it there again is refused.
		TestHost.waitForToast(str(R.string.playlist_already_exist));

		// album rows: the favourite star and going offline
		ListView albums = list(tab(lib, 1));
		assertTrue(rows(albums).contains("Summer Letters|Nova Reyes"));
		// The album starts starred, so the first tap unstars it and the second stars it again.
		tapIn(albums, 0, R.id.list_row_album_favorite);
		TestHost.waitFor("unstarred", () -> !favourites().contains("Summer Letters"));
		tapIn(albums, 0, R.id.list_row_album_favorite);
		TestHost.waitFor("starred", () -> favourites().contains("Summer Letters"));
		// before the favourites are loaded, removing one still goes to the server
		User.getInstance().setFavoriteAlbums(null);
		// The adapter counts header rows, so the first album sits at the header count.
		User.getInstance().removeFavoriteAlbums(lib, (Song) albums.getAdapter().getItem(albums.getHeaderViewsCount()));
		TestHost.waitFor("unstarred again", () -> !favourites().contains("Summer Letters"));
		option(albums, 0, R.string.holder_artist_info);
		TestHost.started(SearchResultsActivity.class);
		option(albums, 0, R.string.album_go_offline);
		// the songs' own downloads may show their messages after it
		TestHost.waitFor("the album's message", () -> ShadowToast.showedToast(str(R.string.album_download)));
	}

	/**
	 * Wraps choose so that a failure before the picker is ready becomes false and waitFor retries
	 * instead of failing the test.
	 */
	private static boolean pick(String playlist) {
		try {
			choose(playlist);
			return true;
		} catch (AssertionError | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Reads user 1000's favourite albums as the server's raw reply text, which the checks search
	 * for album titles.
	 */
	private static String favourites() throws Exception {
		return TestHost.reply(r -> api.ApiManager.GetFavoriteAlbums(TestHost.app(), r, "1000"));
	}
}
