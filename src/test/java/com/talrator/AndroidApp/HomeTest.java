/*
 * These tests cover the home screen: the self-turning featured-artist pager, carousels added,
 * edited or deleted through chained list dialogs, and carousel layout saved in shared preferences
 * on stop. They also check the refusal of duplicate carousels and a popup shown once when a user
 * who was VIP signs in without it. Carousel i is child i of home_layout, and its
 * HorizontalListView's adapter is a CarouselScroller holding the playlist. The static helpers
 * pick, list, scroller, title and loaded wrap this lookup and are also used by other test classes.
 * loaded must be called before reading a carousel, since its songs arrive asynchronously.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carousel.CarouselScroller;
import carousel.CarouselView;
import carousel.HorizontalListView;

import java.util.ArrayList;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import player.PlayerHelper;
import utils.User;

/** Home: featured artists, the carousels, and what a signed-in user meets there. */
@RunWith(TestHost.Runner.class)
public class HomeTest {

	/**
	 * Idling the main looper after the click lets a follow-up dialog, such as the genre list,
	 * appear before the next pick reads the latest dialog.
	 */
	static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ViewGroup carousels(Activity home) {
		return (ViewGroup) home.findViewById(R.id.home_layout);
	}

	/**
	 * Fails with a ClassCastException if the carousel's pager is not a HorizontalListView.
	 */
	static HorizontalListView list(Activity home, int i) {
		return (HorizontalListView) carousels(home).getChildAt(i).findViewById(R.id.carousel_pager);
	}

	static CarouselScroller scroller(Activity home, int i) {
		return (CarouselScroller) list(home, i).getAdapter();
	}

	static String title(Activity home, int i) {
		return ((TextView) carousels(home).getChildAt(i).findViewById(R.id.carousel_title)).getText().toString();
	}

	/**
	 * The conditions short-circuit in order, so getChildAt(i) is only read once the layout has
	 * more than i children, and the spinner must be gone with at least one song in the adapter.
	 */
	static void loaded(final Activity home, final int i) {
		TestHost.waitFor("carousel " + i, () -> carousels(home).getChildCount() > i
				&& carousels(home).getChildAt(i).findViewById(R.id.loading).getVisibility() == View.GONE
				&& scroller(home, i).getCount() > 0);
	}

	@Test
	public void featuredArtistsScrollByThemselvesAndOpenTheArtist() throws Exception {
		HomeActivity home = TestHost.guestHome();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// Waits for the pager's adapter to hold five featured artists.
		TestHost.waitFor("featured artists", () -> pager.getAdapter().getCount() == 5);
		assertEquals(View.VISIBLE, home.findViewById(R.id.indicator).getVisibility());
		// Nothing touches the pager, so moving to page 1 and later back to page 0 shows that it
		// advances by itself and wraps after the last page.
		TestHost.waitFor("the pager turns by itself", () -> pager.getCurrentItem() == 1);
		TestHost.waitFor("on to the last page and round to the first", () -> pager.getCurrentItem() == 0);
		String artist = pager.getAdapter().getPageTitle(0).toString();

		View overlay = home.findViewById(R.id.pager_overlay);
		// A down and an up at the same point count as a tap on the overlay, opening search for the
		// current artist without playing.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent page = TestHost.started(SearchResultsActivity.class);
		assertEquals(artist, page.getCharSequenceExtra("toSearch").toString());
		assertEquals(false, page.getBooleanExtra("playMusic", true));

		// The play button opens the same search but with playMusic set.
		home.findViewById(R.id.featured_playbtn).performClick();
		assertEquals(true, TestHost.started(SearchResultsActivity.class).getBooleanExtra("playMusic", false));
	}

	@Test
	public void carouselsAreAddedChangedDeletedAndPlayFromTheTappedSong() throws Exception {
		TestHost.streamsPlay();
		HomeActivity home = TestHost.guestHome();
		loaded(home, 0);
		assertEquals(1, carousels(home).getChildCount());
		assertEquals("Popular on YouTube", title(home, 0));

		home.findViewById(R.id.add_carousel_btn).performClick();
		// The add dialog offers six kinds of carousel; some kinds open a second list to choose
		// from.
		assertEquals(6, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		pick(3); // genre, which asks which one
		pick(1); // Rock
		loaded(home, 1);
		assertEquals("Rock", title(home, 1));
		for (Song s : scroller(home, 1).getPlaylist())
			assertTrue(s.getArtistName(), s.getArtistName().matches("The Paper Lanterns|Iron Meadow"));

		// Editing carousel 1 replaces it in place, so the new content keeps index 1.
		carousels(home).getChildAt(1).findViewById(R.id.carousel_edit).performClick();
		pick(5); // mood
		pick(1); // Sad
		loaded(home, 1);
		assertEquals("Sad", title(home, 1));
		carousels(home).getChildAt(0).findViewById(R.id.carousel_edit).performClick();
		// The negative button in the edit dialog deletes carousel 0, so the remaining Sad carousel
		// moves to index 0.
		TestHost.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, carousels(home).getChildCount());
		assertEquals("Sad", title(home, 0));

		ArrayList<Song> sad = scroller(home, 0).getPlaylist();
		// Tapping position 2 plays that song and queues the carousel's whole playlist, so the
		// queue size equals the playlist size.
		list(home, 0).performItemClick(null, 2, 2);
		assertEquals(sad.get(2).getTitle(), TestHost.now().getTitle());
		assertEquals(sad.size(), TestHost.service().getQueue().size());
		TestHost.playing();

		// Builds row 3 through the adapter; its artist name opens a search flagged foundArtist.
		View row = scroller(home, 0).getView(3, null, list(home, 0));
		row.findViewById(R.id.artistName).performClick();
		Intent artist = TestHost.started(SearchResultsActivity.class);
		assertEquals(sad.get(3).getArtistName(), artist.getStringExtra("toSearch"));
		assertEquals(true, artist.getBooleanExtra("foundArtist", false));

		// a view reused from a title-less item of type 14 shows the next song as a new view would
		CarouselView bare = CarouselView.newInstance(null, home), next = CarouselView.newInstance(null, home);
		bare.type = 14;
		bare.init(null, null);
		next.artistName = "Nova Reyes";
		next.songTitle = "Golden Hour";
		// Passing bare.view as the reused view checks that init resets visibility and colour left
		// by the type-14 layout.
		next.init(bare.view, null);
		assertEquals(View.VISIBLE, next.view.findViewById(R.id.artistName).getVisibility());
		assertEquals(View.VISIBLE, next.view.findViewById(R.id.songTitle).getVisibility());
		assertEquals(((TextView) row.findViewById(R.id.songTitle)).getCurrentTextColor(), ((TextView) next.view.findViewById(R.id.songTitle)).getCurrentTextColor());
	}

	@Test
	public void carouselLayoutIsSavedOnStopAndComesBackWithItsLastSongs() throws Exception {
		// Enters home as a guest from the launch screen; opening returns the controller of the
		// HomeActivity that was started.
		TestHost.launch().get().findViewById(R.id.main_guest_button).performClick();
		ActivityController<HomeActivity> home = TestHost.opening(HomeActivity.class);
		HomeActivity first = home.get();
		loaded(first, 0);
		first.findViewById(R.id.add_carousel_btn).performClick();
		pick(4); // country
		pick(2); // France
		loaded(first, 1);
		// Copied so the list can be compared after the activity is rebuilt.
		ArrayList<Song> france = new ArrayList<Song>(scroller(first, 1).getPlaylist());
		// Stopping the activity is what writes the carousel layout and songs to preferences.
		home.pause().stop();

		// Only create is run, so what is checked comes from saved state, not from a fresh load.
		ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).create();
		assertEquals(2, carousels(again.get()).getChildCount());
		assertEquals("Popular on YouTube", title(again.get(), 0));
		assertEquals("France", title(again.get(), 1));
		// Before its command answers, the carousel shows the songs stored from its last load.
		assertEquals(france.size(), scroller(again.get(), 1).getCount());
		// getCarouselSongs with this context and 5 must return the stored list, whose first title
		// matches the first song saved from the France carousel.
		assertEquals(france.get(0).getTitle(), PlayerHelper.getCarouselSongs(again.get(), 5).get(0).getTitle());
	}

	/** A guest keeps the saved history carousel, unseen, and his changes reach the carousels he picks. */
	@Test
	public void aGuestKeepsTheSavedHistoryCarouselAndChangesTheOnesHePicks() throws Exception {
		// Presets three carousels, which the views carry as tags, so findViewWithTag can reach
		// each one.
		TestHost.prefs().edit().putInt("nb_carousel_on_home", 3).putString("Carousel_nb_0", "2:0")
				.putString("Carousel_nb_1", "1:0").putString("Carousel_nb_2", "4:1").commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		carousels(home.get()).findViewWithTag("1:0").findViewById(R.id.carousel_edit).performClick();
		TestHost.press(AlertDialog.BUTTON_NEGATIVE);
		carousels(home.get()).findViewWithTag("4:1").findViewById(R.id.carousel_edit).performClick();
		pick(5); // mood, whose list is closed without a pick
		// The mood list is cancelled without a choice; idling lets the cancel's handling run
		// before stop saves.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		home.pause().stop();
		// After stop, only "2:0" is left in slot 0, so both edited carousels were dropped from the
		// saved layout.
		assertEquals(1, TestHost.prefs().getInt("nb_carousel_on_home", 0));
		assertEquals("2:0", TestHost.prefs().getString("Carousel_nb_0", ""));
	}

	@Test
	public void aCarouselThatIsAlreadyThereIsRefused() throws Exception {
		HomeActivity home = TestHost.guestHome();
		loaded(home, 0);
		String existing = home.getString(R.string.existing_carousel);
		home.findViewById(R.id.add_carousel_btn).performClick();
		// Picking the kind already shown is refused with a toast and adds nothing.
		pick(0); // popular again
		assertEquals(existing, ShadowToast.getTextOfLatestToast());
		assertEquals(1, carousels(home).getChildCount());

		// The first round adds Happy and the second asks for it again, so the count ends at 2 with
		// the refusal toast; resetting each round ties the latest toast to this round.
		for (int twice = 0; twice < 2; twice++) {
			ShadowToast.reset();
			home.findViewById(R.id.add_carousel_btn).performClick();
			pick(5); // mood
			pick(0); // Happy
		}
		assertEquals(existing, ShadowToast.getTextOfLatestToast());
		assertEquals(2, carousels(home).getChildCount());
	}

	@Test
	public void aUserWhoWasVipAndIsNoLongerGetsTheCreditPopupOnceAndHisAlbums() throws Exception {
		// The record a start of the app left while Bob's subscription ran.
		TestHost.prefs().edit().putBoolean("wasUserVip", true).commit();
		Activity home = TestHost.signIn("bob", "Bob-pw-2").get();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.non_premium_credits), shadowOf(popup).getMessage().toString());
		// The favourite albums also load for this user, three of them.
		TestHost.waitFor("favourite albums", () -> User.getInstance().getFavoriteAlbums() != null
				&& User.getInstance().getFavoriteAlbums().size() == 3);

		ShadowAlertDialog.reset();
		// A second HomeActivity shows no dialog, so the popup appears only once.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
