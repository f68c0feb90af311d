/*
 * These Robolectric tests drive the navigation drawer and the mini player through real clicks on
 * the action bar home item, the drawer rows and the player bar. Each test then checks which screen
 * TestHost reports as started, or what the views show. TestHost supplies signed-in or guest home
 * screens, playing streams and the started-activity record. HomeTest and SearchBrowseTest supply
 * the carousel and view lookups. The drawer is only checked after settle has pumped frames and
 * main-looper time, because its slide runs frame by frame.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.talrator.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import player.PlayAudio;
import player.PlayerService;

/** The drawer and the mini player that every drawer screen carries. */
@RunWith(TestHost.Runner.class)
public class DrawerTest {

	@Test
	public void theToggleOpensTheDrawerAndEachItemOpensItsScreen() throws Exception {
		// signIn hands back a controller; get() gives its home activity, which holds the drawer
		// layout and its content view.
		Activity home = TestHost.signIn("alice", "Alice-pw-1").get();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.giga_drawer_layout);
		View content = home.findViewById(R.id.drawer_content);
		// The home menu item is the drawer toggle; the first press opens the drawer and the second
		// closes it, each followed by settle so the slide can finish.
		shadowOf(home).clickMenuItem(android.R.id.home);
		settle(home);
		assertTrue(drawer.isDrawerOpen(content));
		shadowOf(home).clickMenuItem(android.R.id.home);
		settle(home);
		assertFalse(drawer.isDrawerOpen(content));

		// items and screens are paired by index and must stay the same length (nine each); the
		// name row opens FriendsActivity, the same screen as the friends row.
		int[] items = { R.id.drawer_home_item, R.id.drawer_browse_item, R.id.drawer_libraries_item,
				R.id.drawer_friends_item, R.id.drawer_messages_item, R.id.drawer_settings_item, R.id.drawer_name_item,
				R.id.drawer_help_item, R.id.drawer_quick_tour };
		Class<?>[] screens = { HomeActivity.class, BrowseActivity.class, LibraryActivity.class, FriendsActivity.class,
				ConversationsActivity.class, SettingsActivity.class, FriendsActivity.class, HelpActivity.class,
				WizardActivity.class };
		for (int i = 0; i < items.length; i++) {
			home.findViewById(items[i]).performClick();
			// Checks through TestHost that the click just made started screens[i], before the next
			// row is clicked.
			TestHost.started(screens[i]);
		}
		// The drawer shows the account's display name, capitalised, not the login typed.
		assertEquals("Alice", TestHost.text(home, R.id.drawer_profile_name));
	}

	/** The drawer slides by frames, which the host draws only when asked. */
	private static void settle(Activity home) {
		// Sixty rounds of one draw plus 20 ms of looper time give the animation 1.2 s of frames to
		// reach its end state.
		for (int i = 0; i < 60; i++) {
			home.getWindow().getDecorView().draw(new android.graphics.Canvas());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	@Test
	public void withoutUserLibrariesAndFriendsAskToSignInAndOfflineTheNetworkItemsAreHidden() throws Exception {
		HomeActivity home = TestHost.guestHome();
		String mustSignIn = home.getString(R.string.yz_must_connect);
		for (int item : new int[] { R.id.drawer_libraries_item, R.id.drawer_friends_item }) {
			// Cleared each round so getLatestAlertDialog returns the dialog raised by this click,
			// not by the previous row.
			ShadowAlertDialog.reset();
			home.findViewById(item).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(mustSignIn, shadowOf(dialog).getMessage().toString());
			// Nothing may start before the guest answers the dialog.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// Accepting the dialog sends the guest to MainActivity.
			TestHost.yes();
			TestHost.started(MainActivity.class);
		}

		assertTrue(TestHost.menu(home).findItem(R.id.action_search).isVisible());
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline; only HomeActivity instances built
		// after this line see that state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Offline, the browse, friends and help rows and the profile name are hidden, while the
		// libraries row stays and the search action is hidden.
		for (int item : new int[] { R.id.drawer_browse_item, R.id.drawer_friends_item, R.id.drawer_help_item,
				R.id.drawer_profile_name })
			assertEquals(View.GONE, offline.findViewById(item).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.drawer_libraries_item).getVisibility());
		assertFalse(TestHost.menu(offline).findItem(R.id.action_search).isVisible());
	}

	@Test
	public void theMiniPlayerShowsTheSongTogglesPlayAndOpensThePlayer() throws Exception {
		// Lets media streams play on this host, so tapping a song starts the player.
		TestHost.streamsPlay();
		HomeActivity home = TestHost.guestHome();
		HomeTest.loaded(home, 0);
		View bar = home.findViewById(R.id.player_bottom);
		// The bar stays hidden until something plays.
		assertEquals(View.GONE, bar.getVisibility());
		HomeTest.list(home, 0).performItemClick(null, 1, 1);
		PlayAudio player = TestHost.playing();
		String title = TestHost.now().getTitle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(title, ((TextView) bar.findViewById(R.id.song_title)).getText().toString());

		View play = bar.findViewById(R.id.bottom_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		// The first click pauses and the second resumes, so the button toggles rather than only
		// starting.
		play.performClick();
		assertFalse(player.isPlaying());
		play.performClick();
		assertTrue(player.isPlaying());

		// The bar's title updates asynchronously after a new song starts, hence the waitFor
		// instead of a direct assert.
		HomeTest.list(home, 0).performItemClick(null, 2, 2);
		String next = TestHost.now().getTitle();
		TestHost.waitFor("the bar follows", () -> next.equals(((TextView) bar.findViewById(R.id.song_title)).getText().toString()));

		// Tapping the bar body opens PlayerActivity with the current song's title as an extra.
		bar.findViewById(R.id.player_layout).performClick();
		assertEquals(next, TestHost.started(PlayerActivity.class).getStringExtra("title"));
	}

	/** A tap on the mini player's play button before the player service is bound does nothing. */
	@Test
	public void theMiniPlayerWaitsForThePlayerService() throws Exception {
		TestHost.service(); // bound, then lost
		// Clears the bound service reference on the PlayerService singleton by reflection.
		ReflectionHelpers.setField(PlayerService.getInstance(TestHost.app()), "service", null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The test has no assertion; it passes as long as this click raises nothing.
		home.findViewById(R.id.bottom_play).performClick();
	}

	/** alice is not VIP; vera buys VIP first. */
	@Test
	public void theDrawerScreensAndThePlayerShowABannerUnlessTheUserIsVip() throws Exception {
		TestHost.streamsPlay();
		for (String[] user : new String[][] { { "alice", "Alice-pw-1" }, { "vera", "Vera-pw-0" } }) {
			Activity home = TestHost.signIn(user[0], user[1]).get();
			// vera is the only one of the two who buys VIP.
			boolean vip = user[0].equals("vera");
			if (vip) { // VIP bought; the screens opened after it know
				TestHost.buyVip(SettingsTest.settings(home));
				home = TestHost.signIn(user[0], user[1]).get();
			}
			HomeTest.loaded(home, 0);
			HomeTest.list(home, 0).performItemClick(null, 1, 1);
			TestHost.playing();
			// Opens the full player, so the loop below can check both home and the player screen
			// TestHost.next returns.
			home.findViewById(R.id.player_layout).performClick();
			for (Activity screen : new Activity[] { home, TestHost.next(home) }) {
				// Searches the whole view tree for an AdView; a missing banner counts the same as
				// a hidden one, and the message names the user and the screen.
				AdView banner = SearchBrowseTest.find(screen.getWindow().getDecorView(), AdView.class);
				assertEquals(user[0] + " on " + screen, !vip, banner != null && banner.isShown());
			}
		}
	}
}
