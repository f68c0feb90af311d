/*
 * Signs vera in, opens her library and clicks import on the playlists tab, which shows a dialog
 * fragment tagged Import. The test types a channel name, searches, and picks one of the three
 * playlists found. It then checks that the playlist reaches the tab with all 58 songs across its
 * pages and that the dialog has closed.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.LibraryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Importing a YouTube playlist (ImportPlaylist) from the playlists tab. */
@RunWith(TestHost.Runner.class)
public class ImportPlaylistTest {

	@Test
	public void aChannelsPlaylistComesInWithAllItsPages() throws Exception {
		LibraryActivity lib = library(VERA, VERA_PW);
		ListView pls = playlists(lib);
		assertEquals(View.VISIBLE, lib.findViewById(R.id.import_playlist).getVisibility());
		lib.findViewById(R.id.import_playlist).performClick();
		// The dialog fragment is added asynchronously, so it is looked up by tag only after it
		// exists.
		TestHost.waitFor("dialog", () -> lib.getFragmentManager().findFragmentByTag("Import") != null);
		DialogFragment dialog = (DialogFragment) lib.getFragmentManager().findFragmentByTag("Import");
		((EditText) dialog.getDialog().findViewById(R.id.editText)).setText("standinmusic");
		dialog.getDialog().findViewById(R.id.buttonSearch).performClick();
		ListView found = (ListView) dialog.getDialog().findViewById(R.id.listView);
		TestHost.waitFor("the channel's playlists", () -> found.getAdapter().getCount() == 3);
		tap(found, row(found, "All Hits (complete)"));
		// The row reads name and song count joined by |, as LibraryScreens.rows renders it.
		TestHost.waitFor("imported", () -> rows(pls).contains("All Hits (complete)|58 songs"));
		assertTrue(!dialog.isAdded());
	}
}
