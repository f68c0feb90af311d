package com.talrator.AndroidApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import java.lang.reflect.Field;
import java.util.ArrayList;

import model.Song;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import player.PlayAudio;
import utils.User;

/** What the library, playlist and song option tests share: signing in and using the screens. */
final class LibraryScreens {

	private LibraryScreens() {
	}

	static final String VERA = "vera", VERA_PW = "Vera-pw-0", ALICE = "alice", ALICE_PW = "Alice-pw-1";

	/** Opens the library from the drawer of the given screen. */
	static LibraryActivity library(String login, String password) throws Exception {
		return library(TestHost.signIn(login, password).get());
	}

	private static LibraryActivity library(Activity home) {
		// Home fetches the favourite albums, and the albums tab reads them once, when it is made.
		TestHost.waitFor("favourite albums", () -> utils.User.getInstance().getFavoriteAlbums() != null);
		home.findViewById(R.id.drawer_libraries_item).performClick();
		return TestHost.open(LibraryActivity.class);
	}

	/** Opens the library after buying VIP in Settings (TestHost.buyVip). */
	static LibraryActivity vipLibrary(String login, String password) throws Exception {
		Activity home = TestHost.signIn(login, password).get();
		TestHost.buyVip(SettingsTest.settings(home));
		return library(home);
	}

	static Fragment tab(ActionBarActivity screen, int position) {
		screen.getSupportActionBar().getTabAt(position).select();
		TestHost.waitFor("tab", () -> true);
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The texts of the list's rows (headers excluded), one row a line. */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			out.append(TestHost.screenText(a.getView(i, null, list)).replace('\n', '|')).append('\n');
		return out.toString();
	}

	/** Row i (headers excluded) as the list draws it. */
	static View rowView(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static int count(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps row i (headers excluded). */
	static void tap(ListView list, int i) {
		TestHost.tap(list, i + list.getHeaderViewsCount());
	}

	/** Taps the view with that id in row i (headers excluded). */
	static View tapIn(ListView list, int i, int id) {
		View row = rowView(list, i);
		row.findViewById(id).performClick();
		return row;
	}

	/** Picks the entry with that text in the dialog shown last. */
	static void choose(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (text.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("no " + text + " in " + shadowOf(dialog).getItems().length + " items");
	}

	static String str(int id) {
		return TestHost.app().getString(id);
	}

	/** The playlists tab's list, once loaded. */
	static ListView playlists(LibraryActivity lib) {
		ListView l = list(lib.getSupportFragmentManager().findFragmentByTag("PlaylistFragment"));
		TestHost.waitFor("playlists", () -> count(l) > 0);
		return l;
	}

	/** Opens the playlist with that name from the playlists tab and returns its songs' list, once loaded. */
	static ListView open(LibraryActivity lib, String name) {
		tap(playlists(lib), row(playlists(lib), name));
		TestHost.waitFor("playlist open", () -> lib.getSupportFragmentManager().findFragmentByTag("PlaylistContentFragment") != null);
		ListView l = list(lib.getSupportFragmentManager().findFragmentByTag("PlaylistContentFragment"));
		TestHost.waitFor("songs", () -> count(l) > 0);
		return l;
	}

	/** The index of the first row whose text holds that text. */
	static int row(ListView list, String text) {
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++)
			if (rows[i].contains(text))
				return i;
		throw new AssertionError("no row " + text + " in\n" + rows(list));
	}

	/** Picks that entry of row i's options. */
	static void option(ListView list, int i, int text) {
		tapIn(list, i, R.id.list_row_more);
		choose(str(text));
	}

	/** Types into the dialog shown last and presses its positive button. */
	static void answer(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		TestHost.yes();
	}

	/** The prefilled text of the dialog shown last. */
	static String prefill() {
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	/** The songs the server holds in that playlist, read with the app's own request. */
	static ArrayList<Song> serverSongs(String playlistId) throws Exception {
		final ArrayList<ArrayList<Song>> got = new ArrayList<ArrayList<Song>>();
		ApiManager.GetPlaylistById(TestHost.app(), new ApiResults.ManagePlaylists(l -> got.add(l)), User.getInstance(), playlistId, 0, 100);
		TestHost.waitFor("playlist", () -> !got.isEmpty());
		return got.get(0);
	}

	/** The server's reply listing that user's playlists. */
	static String serverPlaylists(String userId) throws Exception {
		return TestHost.reply(r -> ApiManager.GetUserPlaylistsList(TestHost.app(), r, userId));
	}

	/** The device's player, whose streams play on this host. */
	static PlayAudio player() {
		TestHost.streamsPlay();
		return TestHost.service();
	}

	/** Reads a listener the list keeps (the drag-sort list's drop and remove listeners). */
	static <T> T listener(Object list, Class<T> type) throws Exception {
		for (Class<?> c = list.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getType() == type) {
					f.setAccessible(true);
					return type.cast(f.get(list));
				}
		throw new AssertionError(type.getName());
	}

	/** Puts an audio file on the device: MediaStore lists it, its tags give title and artist. */
	static void deviceSong(String path, String title, String artist) {
		Media.path = path;
		Media.unreadable = null;
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** Puts an audio file the metadata retriever cannot read on the device, listed first (after deviceSong). */
	static void unreadableDeviceSong(String path) {
		Media.unreadable = path;
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
	}

	/** The device's MediaStore, holding one audio file (and maybe an unreadable one first) and no album art. */
	public static class Media extends ContentProvider {
		static String path, unreadable;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (!uri.getPath().contains("albums") && unreadable != null)
				c.addRow(new Object[] { 2, unreadable, "broken.mp3", "", 7, 4000000 });
			if (!uri.getPath().contains("albums"))
				c.addRow(new Object[] { 1, path, "demo.mp3", "", 7, 4000000 });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}
}
