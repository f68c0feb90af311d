/*
 * These tests exercise LibraryActivity's tabs by index: playlists 0, albums 1, device 2, cloud 3,
 * offline 4 and all 5. They use LibraryScreens for signing in, selecting tabs, reading rows and
 * tapping them. Device songs come from the Media content provider that deviceSong registers.
 * Offline songs are built by offlineSong as a file in the download folder plus a database row, and
 * the offline test deletes those files at its end. Playback checks read the song the player
 * service reports as current.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.LibraryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import api.DownloadFileFromLink;

import db.DatabaseManager;

import java.nio.file.Files;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The library's tabs (LibraryActivity). */
@RunWith(TestHost.Runner.class)
public class LibraryTest {

	@Test
	public void tabsListFilterAndPlayFromTheTappedRow() throws Exception {
		deviceSong("/sdcard/Music/demo.mp3", "Home Demo", "Alice Martin");
		LibraryActivity lib = library(ALICE, ALICE_PW);
		// Makes streams playable and binds the player, so taps in the tabs start songs.
		player();
		assertTrue(rows(playlists(lib)).contains("Road Trip|30 songs"));

		ListView albums = list(tab(lib, 1));
		TestHost.waitFor("albums", () -> rows(albums).contains("Golden Hour|Nova Reyes"));
		// Album rows show the favourite star.
		assertEquals(View.VISIBLE, rowView(albums, 0).findViewById(R.id.list_row_album_favorite).getVisibility());

		// a device song draws as a song row: its own title, no album star
		ListView local = list(tab(lib, 2));
		TestHost.waitFor("device songs", () -> count(local) == 1);
		View row = rowView(local, 0);
		assertTrue(rows(local), rows(local).startsWith("Home Demo|Alice Martin|"));
		assertEquals(View.GONE, row.findViewById(R.id.list_row_album_favorite).getVisibility());
		tap(local, 0);
		assertEquals("Home Demo", TestHost.now().getTitle());

		ListView cloud = list(tab(lib, 3));
		// The cloud tab lists eleven files before its text filter narrows them to one artist.
		TestHost.waitFor("cloud files", () -> count(cloud) == 11);
		((EditText) cloud.findViewById(R.id.autocompletetextview)).setText("kaito");
		TestHost.waitFor("filtered", () -> count(cloud) > 0 && !rows(cloud).contains("Paper Lanterns"));
		for (String r : rows(cloud).split("\n"))
			assertTrue(r, r.contains("Kaito Hara"));
		tap(cloud, 0);
		assertEquals("Kaito Hara", TestHost.now().getArtistName());

		ListView offline = list(tab(lib, 4));
		assertEquals(0, count(offline));
		assertEquals(View.VISIBLE, tab(lib, 4).getView().findViewById(R.id.status_list).getVisibility());

		// All: playlists' songs, cloud and device songs, one filter for all
		ListView all = list(tab(lib, 5));
		TestHost.waitFor("all", () -> rows(all).contains("Home Demo") && rows(all).contains("DropBox") && rows(all).contains("youtube"));
		// Lets pending filter and list work finish before the full count is taken.
		TestHost.settle();
		int everything = count(all);
		EditText filter = (EditText) all.findViewById(R.id.autocompletetextview);
		for (String typed : new String[] { "k", "ki", "kit", "kite" }) { // a letter at a time: each text starts afresh
			filter.setText(typed);
			TestHost.settle();
		}
		// Only Kite Season remains: the regex cuts each line after its first |, leaving titles,
		// and trim drops the final newline.
		assertEquals("Kite Season", rows(all).replaceAll("\\|.*", "").trim());
		filter.setText("");
		TestHost.settle();
		// Clearing the filter brings back every row.
		assertEquals(everything, count(all));
		filter.setText("paper");
		TestHost.waitFor("filtered", () -> rows(all).contains("Tin Soldiers") && !rows(all).contains("Home Demo"));
		for (String r : rows(all).split("\n"))
			assertTrue(r, r.toLowerCase().contains("paper"));
		tap(all, row(all, "Tin Soldiers"));
		assertEquals("Tin Soldiers", TestHost.now().getTitle());

		// Back closes an open playlist first, then leaves
		tab(lib, 0);
		ListView songs = open(lib, "Road Trip");
		assertEquals(30, count(songs));
		// With a playlist open, back returns to the playlists list instead of finishing the
		// activity.
		lib.onBackPressed();
		assertTrue(rows(playlists(lib)).contains("Road Trip|30 songs"));
		assertFalse(lib.isFinishing());
	}

	@Test
	public void theDeviceScanPassesAnUnreadableFileAndRunsAgainWhenLeftHalfway() throws Exception {
		deviceSong("/sdcard/Music/demo.mp3", "Home Demo", "Alice Martin");
		unreadableDeviceSong("/sdcard/Music/broken.mp3");
		LibraryActivity lib = library(ALICE, ALICE_PW);
		ActionBar bar = lib.getSupportActionBar();
		bar.getTabAt(2).select(); // the device page starts its scan
		bar.getTabAt(1).select(); // and is left before the scan ends
		// Coming back to the device page reruns the scan; one row means the unreadable file was
		// skipped.
		ListView local = list(tab(lib, 2));
		TestHost.waitFor("device songs", () -> count(local) == 1);
		assertTrue(rows(local), rows(local).startsWith("Home Demo|Alice Martin|"));
	}

	@Test
	public void theOfflinePageShowsASongThatWentOfflineWhileItWasAway() throws Exception {
		offlineSong("kept1", "Kept Song");
		LibraryActivity lib = library(ALICE, ALICE_PW);
		ListView offline = list(tab(lib, 4));
		TestHost.until("laid out", () -> !offline.isLayoutRequested());
		assertEquals(1, offline.getCount()); // the rows the list knows of, not only its adapter's
		// Leaving and re-entering the offline page must reload it, so the song added while the
		// page was away shows up.
		tab(lib, 3);
		offlineSong("kept2", "Later Song");
		tab(lib, 4);
		TestHost.until("laid out", () -> !offline.isLayoutRequested());
		assertEquals(2, offline.getCount());
		assertTrue(rows(offline), rows(offline).contains("Later Song|Nova Reyes"));
		for (String id : new String[] { "kept1", "kept2" })
			Files.delete(DownloadFileFromLink.getPathFile(id + ".yzk").toPath());
	}

	/**
	 * Writes 200000 zero bytes under the download folder at the song's file name, then stores the
	 * song through the DAO with that name as its offline data URI.
	 */
	private static void offlineSong(String id, String title) throws Exception {
		Song song = new Song();
		song.setGuid(id);
		song.setTitle(title);
		song.setArtistName("Nova Reyes");
		song.setOfflineDataURI(song.getFileName());
		DownloadFileFromLink.getFolder().mkdirs();
		Files.write(DownloadFileFromLink.getPathFile(song.getFileName()).toPath(), new byte[200000]);
		DatabaseManager.getInstance(TestHost.app()).getHelper().getSongDao().create(song);
	}
}
