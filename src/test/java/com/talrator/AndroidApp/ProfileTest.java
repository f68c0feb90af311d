package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import api.ApiManager;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile and friends: FriendsActivity's six tabs, reached from the drawer. */
@RunWith(TestHost.Runner.class)
public class ProfileTest {

	/** The list of a profile tab, once it shows at least min rows (the header counts). */
	static ListView tab(final FriendsActivity screen, int pos, final int min) {
		screen.getSupportActionBar().getTabAt(pos).select();
		final String tag = "android:switcher:" + R.id.pager + ":" + pos;
		TestHost.waitFor("tab " + pos, () -> {
			View v = screen.getSupportFragmentManager().findFragmentByTag(tag) == null ? null
					: screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
			return v != null && v.findViewById(android.R.id.list) != null
					&& ((ListView) v.findViewById(android.R.id.list)).getCount() >= min;
		});
		return (ListView) screen.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
	}

	/** alice signs in and opens her own profile from the drawer's name item. */
	static FriendsActivity alicesProfile() throws Exception {
		Activity home = TestHost.signIn("alice", "Alice-pw-1").get();
		home.findViewById(R.id.drawer_name_item).performClick();
		return (FriendsActivity) TestHost.next(home);
	}

	static void click(ListView list, int pos) {
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	static String header(FriendsActivity screen) {
		return ((TextView) tab(screen, 0, 1).findViewById(R.id.user_name)).getText().toString();
	}

	/** The options a row's "more" button offers. */
	static List<String> options(ListView list, int pos) {
		list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.list_row_more).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			out.add(dialog.getListView().getItemAtPosition(i).toString());
		return out;
	}

	@Test
	public void ownProfileShowsItsTabsPlaysAndOpensAFriend() throws Exception {
		TestHost.streamsPlay();
		final FriendsActivity own = alicesProfile();
		assertEquals("My profile", own.getTitle().toString());

		// Activity: header from GetUserBasicInfo, recently added songs, one more page on scrolling
		final ListView recent = tab(own, 0, 52);
		TestHost.waitFor("header", () -> header(own).equals("Alice Martin"));
		assertEquals(View.GONE, recent.findViewById(R.id.header_profile_vip).getVisibility());
		View play = recent.findViewById(R.id.play_friend_btn), listens = recent.findViewById(R.id.nb_songs_played);
		for (int i = 0; i < 52 && recent.getCount() == 52; i++) {
			recent.setSelection(i);
			TestHost.waitFor("scroll", () -> true);
		}
		TestHost.waitFor("second page", () -> recent.getCount() > 52);

		// Play the friend: a shuffle of the recently added songs plays
		play.performClick();
		ArrayList<Song> queue = TestHost.playing().getQueue();
		assertEquals(51, queue.size());
		HashSet<String> shown = new HashSet<String>();
		for (int i = 1; i <= 51; i++)
			shown.add(((Song) recent.getItemAtPosition(i)).getDbId());
		for (Song s : queue)
			assertTrue(shown.contains(s.getDbId()));

		// The listens count opens History, where the own entries can be removed
		listens.performClick();
		assertEquals(5, ((ViewPager) own.findViewById(R.id.pager)).getCurrentItem());
		ListView history = tab(own, 5, 2);
		int before = history.getCount();
		String removed = ((Song) history.getItemAtPosition(0)).getDbId();
		List<String> options = options(history, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(options.indexOf("Remove from history"));
		assertEquals(before - 1, history.getCount());
		TestHost.waitForToast("Removed");
		String left = TestHost.reply(cb -> ApiManager.GetListenHistory(own, cb, "1001", 0));
		assertFalse(left.contains("\"id\":\"" + removed + "\""));

		// Playlists, cloud, following (tap → artist page)
		tab(own, 1, 1);
		assertEquals("Old Maps", ((Song) tab(own, 2, 1).getItemAtPosition(0)).getTitle());
		ListView following = tab(own, 4, 1);
		click(following, 0);
		Intent artist = shadowOf(own).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals(((Song) following.getItemAtPosition(0)).getArtistName(), artist.getStringExtra("toSearch"));

		// Friends: tap → that friend's profile
		ListView friends = tab(own, 3, 1);
		assertEquals("Bob Nguyen", ((Song) friends.getItemAtPosition(0)).getArtistName());
		click(friends, 0);
		final FriendsActivity bob = (FriendsActivity) TestHost.next(own);
		TestHost.waitFor("friend's header", () -> header(bob).equals("Bob Nguyen"));
	}

	/** A tap on the profile header is no tap on a song: the playing row stays marked. */
	@Test
	public void aTapOnTheHeaderKeepsThePlayingRowMarked() throws Exception {
		TestHost.streamsPlay();
		ListView recent = tab(alicesProfile(), 0, 52);
		click(recent, 1);
		click(recent, 0);
		assertTrue(recent.getAdapter().getView(1, null, recent).getBackground() instanceof ColorDrawable);
	}

	/** A jump to the end of a list loads its next page, and so does a tab made again after paging. */
	@Test
	public void tabsPageAfterAJumpToTheEndAndWhenMadeAgain() throws Exception {
		FriendsActivity own = alicesProfile();
		// the tabs at 0 and 5 lie past the pager's three kept pages: each view is made again
		for (int pass = 0; pass < 2; pass++) {
			ListView history = tab(own, 5, 51);
			history.setSelection(50);
			TestHost.waitFor("history's next page, pass " + pass, () -> history.getCount() > 51); // other tests add to the history
			ListView activity = tab(own, 0, 52);
			activity.setSelection(51);
			TestHost.waitFor("activity's next page, pass " + pass, () -> activity.getCount() > 52);
		}
	}

	/** A friend's history offers no removal, nor his playlists an import; the own profile opened after a friend's shows the own data. */
	@Test
	public void friendsProfileThenOwnProfileFromTheDrawer() throws Exception {
		Activity home = TestHost.signIn("alice", "Alice-pw-1").get();
		home.findViewById(R.id.drawer_friends_item).performClick();
		FriendsActivity own = (FriendsActivity) TestHost.next(home);
		assertEquals(3, ((ViewPager) own.findViewById(R.id.pager)).getCurrentItem());
		click(tab(own, 3, 1), 0);
		ActivityController<? extends Activity> bobScreen = TestHost.opening(own);
		final FriendsActivity bob = (FriendsActivity) bobScreen.get();
		TestHost.waitFor("friend's header", () -> header(bob).equals("Bob Nguyen"));
		assertFalse(options(tab(bob, 5, 1), 0).contains("Remove from history"));
		assertEquals(View.GONE, ((View) tab(bob, 1, 1).getParent()).findViewById(R.id.import_playlist).getVisibility());

		bob.findViewById(R.id.drawer_name_item).performClick();
		// REORDER_TO_FRONT: Android hands the intent to the task's FriendsActivity, the friend's
		bobScreen.newIntent(shadowOf(bob).getNextStartedActivity());
		assertTrue(bob.isFinishing());
		final FriendsActivity mine = (FriendsActivity) TestHost.next(bob);
		assertEquals("My profile", mine.getTitle().toString());
		TestHost.waitFor("own header", () -> header(mine).equals("Alice Martin"));
	}
}
