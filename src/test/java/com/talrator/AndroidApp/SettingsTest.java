/*
 * Drives the settings screen under Robolectric from a home screen reached through a saved account
 * or as a guest, opening SettingsActivity from the drawer. The signed-in test is one ordered
 * scenario: cache clear, an offline song file on disk, private mode, a lower storage limit,
 * deleting offline songs, then sign-out. Each step relies on state left by the step before; for
 * instance the 300 MB file exists before the limit drops to 256 MB, so the limit check fails only
 * after the choice. The guest test checks that private mode is disabled and that the login and
 * premium controls lead to MainActivity.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import api.ApiManager;
import api.ApiResults;
import api.DownloadFileFromLink;

import db.DatabaseManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import player.PlayerHelper;
import utils.OnPlaylistOptClicked;
import utils.User;

/** Settings: cache, offline songs, storage limit, private mode, sign in and out. */
@RunWith(TestHost.Runner.class)
public class SettingsTest {

	/** Home for a saved account, as the app finds it at the next start (SignInTest's path). */
	static Activity home(String id, String token, String provider, String providerID, String name) throws Exception {
		Context app = TestHost.app();
		User user = User.getInstance();
		// The fields go into the singleton before the save, which is handed only the context and
		// the id.
		user.setId(id);
		user.setToken(token);
		user.setProvider(provider);
		user.setProviderID(providerID);
		user.setFirstName(name);
		user.setLastName("");
		User.saveUserToLocalPrefs(app, id);
		// The launched activity is the start screen; TestHost.next returns the activity it started
		// next, which the callers use as the screen holding the drawer.
		Activity start = TestHost.launch().get();
		return TestHost.next(start);
	}

	/**
	 * Precondition: the activity has the drawer; if the click leads anywhere but SettingsActivity,
	 * the cast throws ClassCastException. Each call builds a new SettingsActivity, which the
	 * reopen check relies on.
	 */
	static SettingsActivity settings(Activity drawer) throws Exception {
		drawer.findViewById(R.id.drawer_settings_item).performClick();
		return (SettingsActivity) TestHost.next(drawer);
	}

	/**
	 * Clicks the list row that shows the preference's title, as a user would, so the list's own
	 * click handling runs. An unknown key makes findPreference return null and getTitle throw; if
	 * an earlier row's text also contains the title, that earlier row is clicked instead.
	 */
	static void click(SettingsActivity settings, String key) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		Preference pref = settings.findPreference(key);
		shadowOf(list).clickFirstItemContainingText(pref.getTitle().toString());
	}

	@Test
	public void signedInUserClearsCacheLimitsStorageListensPrivatelyDeletesOfflineSongsAndSignsOut() throws Exception {
		Activity home = home("1006", "tok-1006-f6a2b8d5", "talrator", "YZK_1500000001006", "Frank");
		Context app = home.getApplicationContext();
		SettingsActivity settings = settings(home);

		// Clear cache empties the cache the home screen's requests filled.
		TestHost.waitFor("home's cached replies", () -> DatabaseManager.getInstance(app).getHelper().getCacheDao().countOf() > 0);
		settings.findViewById(R.id.pref_cache_clear_button).performClick();
		assertEquals(0, DatabaseManager.getInstance(app).getHelper().getCacheDao().countOf());
		assertEquals(app.getString(R.string.settings_cache), ShadowToast.getTextOfLatestToast());

		// A song kept offline: 300 MB on the device.
		List<ArrayList<Song>> found = new ArrayList<>();
		ApiManager.getTopTracksByArtist(app, new ApiResults.ManageSongTracks(found::add), "Nova Reyes");
		TestHost.waitFor("songs", () -> !found.isEmpty());
		// Uses the first song of the first reply list that the callback delivered.
		Song song = found.get(0).get(0);
		File file = DownloadFileFromLink.getPathFile(song.getFileName());
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// 300L << 20 is 300 × 1,048,576 = 314,572,800 bytes; the long literal keeps the shift
			// in 64 bits, and setLength sizes the file without writing its content.
			raf.setLength(300L << 20);
		}
		// This is checked before the limit is lowered; the same file is later over the 256 MB
		// limit, and deleting it restores room.
		assertTrue(DownloadFileFromLink.enoughSpace(app));

		// Private mode: the play is counted, and kept out of the history friends see.
		click(settings, "pref_private_mode");
		TestHost.streamsPlay();
		// The count is read just before the play, so the wait below needs an increase of exactly
		// one.
		int listens = TestHost.basicInfo("1006").get("nbListens").getAsInt();
		PlayerHelper.playQueue(app, found.get(0), 0);
		TestHost.waitFor("the view", () -> TestHost.basicInfo("1006").get("nbListens").getAsInt() == listens + 1);
		String history = TestHost.reply(cb -> ApiManager.GetListenHistory(app, cb, "1006", 0));
		// The reply is passed as the failure message, so a failing run shows the history that
		// contained the song's guid.
		assertFalse(history, history.contains(song.getGuid()));

		// The storage limit: 256 MB is full with this song, and the summary tells the choice, reopened too.
		click(settings, "cache_list");
		// Item 0 is the choice whose summary is expected to read "256 Mo".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The list closes its dialog by a post that the host never runs: close it as it would.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Runs whatever the choice and the dismissal queued on the main looper before the summary
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("256 Mo", settings.findPreference("cache_list").getSummary().toString());
		// The reopened screen is a new activity, so the summary must come from what was stored,
		// not from the first screen's state; the first screen stays in use afterwards.
		assertEquals("256 Mo", settings(home).findPreference("cache_list").getSummary().toString()); // reopened
		assertFalse(DownloadFileFromLink.enoughSpace(app));

		// Deleting the offline songs asks first.
		settings.findViewById(R.id.pref_songs_clear_button).performClick();
		// Checked before the confirmation: the button alone removes nothing.
		assertTrue(OnPlaylistOptClicked.isSongOffline(song));
		TestHost.yes();
		assertFalse(OnPlaylistOptClicked.isSongOffline(song));
		assertTrue(DownloadFileFromLink.enoughSpace(app));

		// Sign out.
		click(settings, "logout_button");
		// Sign-out has to clear both the in-memory user and the saved "talrator_id", then start
		// MainActivity.
		assertFalse(User.getInstance().isConnected());
		assertNull(TestHost.prefs().getString("talrator_id", null));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void guestIsOfferedSignInBySettingsAndByPremium() throws Exception {
		SettingsActivity settings = settings(TestHost.guestHome());
		// For a guest the private-mode preference is disabled and the logout preference carries
		// the login title.
		assertFalse(settings.findPreference("pref_private_mode").isEnabled());
		assertEquals(settings.getString(R.string.settings_login), settings.findPreference("logout_button").getTitle());
		click(settings, "logout_button");
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.pref_premium_button).performClick();
		// Premium without an account asks the user to connect; confirming leads to MainActivity.
		assertEquals(settings.getString(R.string.yz_must_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestHost.yes();
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
