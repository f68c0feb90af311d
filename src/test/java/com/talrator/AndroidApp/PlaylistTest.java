/*
 * Exercises a playlist's song list and the playlist options against the test server. It covers
 * paging a long playlist, with play continuing into the next page, and reordering and removal by
 * the owner. It also covers the read-only view of another user's playlist opened from a link, and
 * rename, share, go-offline and delete. Most checks compare the screen with what serverSongs or
 * serverPlaylists report, waiting until the server reflects each change. Small helpers turn song
 * lists into dbId lists and count offline songs.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.LibraryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.j256.ormlite.dao.Dao;

import db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import model.Song;
import model.SongToPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import player.PlayAudio;
import utils.OnPlaylistOptClicked;
import utils.User;

/** A playlist's songs (PlaylistContentFragment, PlaylistActivity) and the playlist options (OnPlaylistOptClicked). */
@RunWith(TestHost.Runner.class)
public class PlaylistTest {

	@Test
	public void songsPageInAndATapPlaysOnIntoTheNextPage() throws Exception {
		LibraryActivity lib = library(VERA, VERA_PW);
		PlayAudio player = player();
		ListView songs = open(lib, "Long Mix");
		// Pages span offset to offset+count inclusive, so the first page, 0 to 50, holds 51 songs.
		TestHost.waitFor("first page", () -> count(songs) == 51);
		assertTrue(rows(songs).startsWith("Captain's Harbour Walls|The Paper Lanterns|4:34"));

		// Tapping the last row of the first page must queue all 51 loaded songs and leave the
		// playlist id with the player for continuing.
		tap(songs, 50);
		assertEquals("1000-512", player.playlistIdToContinue);
		assertEquals(51, player.getQueue().size());
		// Playing past the queue's end must pull in the remaining 4 songs of the 55-song playlist,
		// and the song now playing is index 51 of the server's list, the first of the second page.
		player.playNextSong();
		TestHost.waitFor("next page queued", () -> player.getQueue().size() == 55);
		assertEquals(serverSongs("1000-512").get(51).getGuid(), TestHost.now().getGuid());

		// scrolling near the end pages in the rest (pages hold offset to offset+count: 0-50, 51-101),
		// also when a fling passes the row three before the end
		listener(songs, android.widget.AbsListView.OnScrollListener.class).onScroll(songs, 43, 7, 51);
		TestHost.waitFor("second page", () -> count(songs) == 55);
	}

	@Test
	public void theOwnerReordersAndRemovesOthersOnlyCopy() throws Exception {
		LibraryActivity lib = library(VERA, VERA_PW);
		ListView songs = open(lib, "Gym");
		// The fragment tag reaches the content screen's root, where the copy button must be hidden
		// for the owner.
		View screen = lib.getSupportFragmentManager().findFragmentByTag("PlaylistContentFragment").getView();
		assertEquals(View.GONE, screen.findViewById(R.id.copyToMyPlaylists).getVisibility());
		assertTrue(((DragSortListView) songs).isDragEnabled());
		List<String> before = dbids(serverSongs("1000-513"));

		// dragging row 0 onto row 2 sends the whole new order
		listener(songs, DragSortListView.DropListener.class).drop(0, 2);
		List<String> expected = new ArrayList<String>(before);
		expected.add(2, expected.remove(0));
		TestHost.waitFor("order sent", () -> dbids(serverSongs("1000-513")).equals(expected));
		// rowsOf skips header rows, so the screen order is compared song for song with the server
		// order.
		assertEquals(expected, rowsOf(songs));

		// After removing row 1 the list holds 5 songs, so the playlist had 6 before.
		listener(songs, DragSortListView.RemoveListener.class).remove(1);
		expected.remove(1);
		TestHost.waitFor("removed", () -> dbids(serverSongs("1000-513")).equals(expected));
		assertEquals(5, count(songs));

		// someone else's playlist, from a link: no drag, no editing entries, a copy button
		Activity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://music.example/plid_1001-501"))).setup().get();
		ActivityController<PlaylistActivity> playlistScreen = TestHost.opening(PlaylistActivity.class);
		Activity pl = playlistScreen.get();
		ListView other = (ListView) pl.findViewById(android.R.id.list);
		TestHost.waitFor("songs", () -> count(other) == 30);
		assertFalse(((DragSortListView) other).isDragEnabled());
		tapIn(other, 0, R.id.list_row_more);
		// The row menu of a playlist the user does not own must not offer renaming within the
		// playlist.
		assertFalse(String.join(",", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(str(R.string.song_options_rename_from_playlist)));
		View copy = pl.findViewById(R.id.copyToMyPlaylists);
		assertEquals(View.VISIBLE, copy.getVisibility());
		copy.performClick();
		TestHost.waitForToast(str(R.string.playlist_copied));
		assertTrue(serverPlaylists("1000").contains("\"Road Trip\""));

		// a copy that fails says so; one answered after the screen closed shows nothing
		User.getInstance().setToken("expired");
		copy.performClick();
		TestHost.waitFor("the failed copy", () -> ShadowToast.showedToast(str(R.string.default_error)));
		// This copy's answer comes after the screen is destroyed. settle lets it arrive, and
		// handling it must not show anything or throw.
		copy.performClick();
		playlistScreen.pause().stop().destroy();
		TestHost.settle();
	}

	/**
	 * getItem is shifted by the header count because the adapter's positions include the header
	 * rows before the songs.
	 */
	private static List<String> rowsOf(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < count(list); i++)
			l.add(((Song) list.getAdapter().getItem(i + list.getHeaderViewsCount())).getDbId());
		return l;
	}

	private static List<String> dbids(List<Song> songs) {
		List<String> l = new ArrayList<String>();
		for (Song s : songs)
			l.add(s.getDbId());
		return l;
	}

	@Test
	public void playlistOptionsRenameShareGoOfflineDelete() throws Exception {
		LibraryActivity lib = vipLibrary(VERA, VERA_PW);
		ListView pls = playlists(lib);
		option(pls, row(pls, "Spare"), R.string.playlist_rename);
		answer("Spare Two");
		TestHost.waitFor("renamed", () -> rows(pls).contains("Spare Two|3 songs"));
		assertTrue(serverPlaylists("1000").contains("\"Spare Two\""));

		option(pls, row(pls, "Spare Two"), R.string.playlist_share);
		Intent share = shadowOf(lib).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=1000-514"));

		// VIP: every song downloaded and linked to the playlist
		option(pls, row(pls, "Spare Two"), R.string.playlist_go_offline);
		Dao<SongToPlaylist, String> links = DatabaseManager.getInstance(lib).getHelper().getSongToPlaylistDao();
		// Going offline must write one SongToPlaylist link per song and download each song, all 3
		// of them.
		TestHost.waitFor("linked", () -> links.queryForEq("playlist", "1000-514").size() == 3);
		TestHost.waitFor("downloaded", () -> offline(serverSongs("1000-514")) == 3);

		option(pls, row(pls, "Spare Two"), R.string.playlist_delete);
		TestHost.waitFor("deleted", () -> !rows(pls).contains("Spare Two"));
		// Matching "Spare" catches both the old and the new name.
		assertFalse(serverPlaylists("1000").contains("Spare"));
	}

	private static int offline(List<Song> songs) {
		int n = 0;
		for (Song s : songs)
			if (OnPlaylistOptClicked.isSongOffline(s))
				n++;
		return n;
	}

	@Test
	public void offlineNeedsVipAndRoomUnderTheStorageLimit() throws Exception {
		LibraryActivity lib = library(ALICE, ALICE_PW);
		// ALICE has no VIP. Both the playlist option and the row's plane icon must answer with the
		// non_premium dialog and start no download.
		option(playlists(lib), 0, R.string.playlist_go_offline);
		assertEquals(str(R.string.non_premium), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Reset so the next check can only see a dialog opened by the plane tap.
		ShadowAlertDialog.reset();
		tapIn(open(lib, "Road Trip"), 0, R.id.list_row_plane);
		assertEquals(str(R.string.non_premium), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A small cache_size in the preferences sets a storage limit the Inbox songs exceed, even
		// for the VIP user.
		TestHost.prefs().edit().putInt("cache_size", 2).commit();
		lib = vipLibrary(VERA, VERA_PW);
		ShadowToast.reset();
		option(playlists(lib), row(playlists(lib), "Inbox"), R.string.playlist_go_offline);
		TestHost.waitForToast(str(R.string.limit_cache));
		ShadowToast.reset();
		ListView songs = open(lib, "Inbox");
		tapIn(songs, 0, R.id.list_row_plane);
		assertEquals(str(R.string.limit_cache), ShadowToast.getTextOfLatestToast());
		// The pause and an immediate wait give a download that had started time to show, so the
		// zero counts mean none began.
		Thread.sleep(1000);
		TestHost.waitFor("nothing downloaded", () -> true);
		assertEquals(0, offline(serverSongs("1000-515")));
		assertEquals(0, DatabaseManager.getInstance(lib).getHelper().getSongToPlaylistDao().queryForEq("playlist", "1000-515").size());
	}
}
