/*
 * Drives search as you type, search results, the artist page and Browse through their screens
 * against a test server. Streams are set to play before each test. Tests type or submit text, tap
 * rows, switch action-bar tabs and spinners, then wait with until for the expected list contents
 * before asserting. Most assertions compare newline-joined strings built by helpers: rows renders
 * every row's screen text, songs gives Song items as "Artist - Title", names keeps each non-header
 * row's first line, carousel reads a Browse page's artist strip, and sources joins the songs'
 * sources. Two recursive find helpers locate a view by text or by type.
 */
package com.talrator.AndroidApp;

import static com.talrator.AndroidApp.TestHost.page;
import static com.talrator.AndroidApp.TestHost.tap;
import static com.talrator.AndroidApp.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import carousel.CarouselView;
import carousel.HorizontalListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import model.Song;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Search as you type, search results, the artist page with its albums and concerts, and Browse. */
@RunWith(TestHost.Runner.class)
public class SearchBrowseTest {

	@Before
	public void streamsLastThreeMinutes() {
		// Runs before every test, so any test that taps a song can go on to check the playing
		// queue.
		TestHost.streamsPlay();
	}

	// ---- the jobs ----

	@Test
	public void typingFillsLibraryArtistsSongsAndSuggestionsAndATappedSongPlaysItsSection() throws Exception {
		Activity search = search(TestHost.signIn("alice", "Alice-pw-1").get());
		ListView list = type(search, "nova");
		String shown = rows(list);
		// Sections come in order: Library for the user's own songs, then Artists, Songs and Raw
		// suggestions. The whole text is the failure message.
		assertTrue(shown, shown.startsWith("Library\nNova Reyes - ") && shown.endsWith("\nArtists\nNova Reyes\nSongs\n"
				+ "Nova Reyes - Neon Rain\nNova Reyes - Golden Hour\nNova Reyes - Run the Lights\nRaw\nnova reyes\n"
				+ "nova reyes neon rain\nnova reyes golden hour\n"));
		// The row after the Songs heading is Neon Rain, so +2 picks Golden Hour, which must play
		// at position 1 of the section's 3-song queue.
		tap(list, Arrays.asList(shown.split("\n")).indexOf("Songs") + 2);
		TestHost.playing();
		Song song = TestHost.now();
		assertEquals("Nova Reyes Golden Hour", song.getArtistName() + " " + song.getTitle());
		assertEquals(3, TestHost.service().getQueue().size());
		assertEquals(1, TestHost.nowPos());
		// Tapping a song finishes the search screen.
		assertTrue(search.isFinishing());
	}

	@Test
	public void resultsSortByTheChosenOrderAndATappedRowPlays() throws Exception {
		Activity results = submit(search(TestHost.guestHome()), "rain");
		ListView list = (ListView) results.findViewById(android.R.id.list);
		until("results", () -> songs(list).equals("Nova Reyes - Neon Rain\nKaito Hara - Rainy Platform\nMarcel Dubois Trio - Saint-Germain Rain\n"));
		((Spinner) results.findViewById(R.id.spinnerSortVideo)).setSelection(1, false);
		until("newest first", () -> songs(list).equals("Kaito Hara - Rainy Platform\nMarcel Dubois Trio - Saint-Germain Rain\nNova Reyes - Neon Rain\n"));
		// The list has one header row at 0, so position 2 is the second song by date,
		// Saint-Germain Rain.
		tap(list, 2);
		TestHost.playing();
		assertEquals("Saint-Germain Rain", TestHost.now().getTitle());
		assertEquals(3, TestHost.service().getQueue().size());
	}

	@Test
	public void artistPageShowsHeaderAndTopTracksPlaysThemShuffledSharesAndOpensASimilarArtist() throws Exception {
		Activity page = artistPage(null, "nova");
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// 8 rows: one header plus 7 top tracks, the same 7 the play button must queue.
		until("header and top tracks", () -> list.getHeaderViewsCount() == 1 && list.getCount() == 8);
		assertEquals("437 k", TestHost.text(page, R.id.nb_songs_played));
		tap(list, 1);
		// Tapping the header after a song must not clear the mark on the playing row; rebuilt row
		// 1 keeps its ColorDrawable background.
		tap(list, 0);
		assertTrue("a tap on the header keeps the playing row marked", list.getAdapter().getView(1, null, list).getBackground() instanceof ColorDrawable);
		until("picture", () -> ((ImageView) page.findViewById(R.id.artistImg)).getDrawable() != null);
		until("blurred background", () -> ((ImageView) page.findViewById(R.id.artist_layout_img)).getDrawable() != null);
		page.findViewById(R.id.play_artist_btn).performClick();
		assertEquals("Playing Nova Reyes", ShadowToast.getTextOfLatestToast());
		assertEquals(7, TestHost.playing().getQueue().size());
		page.findViewById(R.id.share).performClick();
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://musicsite.example/?artist=Nova_Reyes", share.getStringExtra(Intent.EXTRA_TEXT));

		// tab finds the action-bar tab by its title text and returns the list of the page it
		// opens.
		ListView similar = tab(page, R.string.search_results_similar);
		until("similar artists", () -> names(similar).equals("Kaito Hara\nVelvet Static\nSol y Sombra\n"));
		tap(similar, 0);
		// Opening a similar artist finishes this page and starts a new artist page titled with
		// that artist's name.
		assertTrue(page.isFinishing());
		Activity kaito = TestHost.next(page);
		assertEquals("Kaito Hara", kaito.getTitle().toString());
	}

	@Test
	public void anAlbumListsItsTracksAndAConcertItsDetailsWhoseLinkOpens() throws Exception {
		Activity page = artistPage(null, "nova");
		ListView albums = tab(page, R.string.title_albums);
		until("albums", () -> names(albums).equals("Golden Hour\nSummer Letters\n"));
		// Behind one header row, position 1 is the first album, Golden Hour; its tracks replace
		// the album rows in the same list.
		tap(albums, 1);
		until("album tracks", () -> songs(albums).startsWith("Nova Reyes - Golden Hour\nNova Reyes - Paper Hearts\n"));
		assertEquals("Golden Hour", ((TextView) albums.findViewById(R.id.pl_title)).getText().toString());
		// Back first leaves the album for the album names and does not finish the page.
		page.onBackPressed();
		assertEquals("Golden Hour\nSummer Letters\n", names(albums));
		assertTrue(!page.isFinishing());

		ListView concerts = tab(page, R.string.search_results_concerts);
		until("concerts", () -> songs(concerts).equals("Nova Reyes - New York\nNova Reyes - Los Angeles\n"));
		// Tapping a concert replaces the list with its details; tapping the detail row then opens
		// the ticket link as a VIEW intent.
		tap(concerts, 1);
		until("concert details", () -> songs(concerts).equals("45.00 USD - Hudson Hall\n"));
		tap(concerts, 1);
		Intent link = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://media-cache.example/tickets/gig-11?ref=app", link.getDataString());
	}

	@Test
	public void browseTabsShowTheirArtistsAndTracksAndPlayOrOpenWhatIsTapped() throws Exception {
		Activity browse = browse(TestHost.guestHome());
		View genres = browsePage(browse, R.string.title_genres);
		// The genres page opens on pop, with its artists in the carousel and its tracks in the
		// list.
		until("pop", () -> carousel(genres).equals("Nova Reyes\nKaito Hara\n") && songs(list(genres)).startsWith("Nova Reyes - Neon Rain\n"));
		AutoCompleteTextView selector = (AutoCompleteTextView) genres.findViewById(R.id.autocompletetextview);
		selector.performClick();
		// The selector's choices open in a popup window, whose list is found by type in the
		// popup's content view.
		ListView choices = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		tap(choices, 1);
		until("rock", () -> carousel(genres).equals("Iron Meadow\nThe Paper Lanterns\n") && songs(list(genres)).startsWith("Iron Meadow - Dust Bowl Hymn\n"));
		// The tapped rock track must be the one that starts playing, Harbour Walls.
		tap(list(genres), 2);
		TestHost.playing();
		assertEquals("Harbour Walls", TestHost.now().getTitle());
		genres.findViewById(R.id.startIntelliMix).performClick();
		// The mix replaces the queue with 14 songs and starts at position 0.
		until("mix", () -> TestHost.service().getQueue().size() == 14 && TestHost.nowPos() == 0);
		HorizontalListView artists = find(genres, HorizontalListView.class);
		// The carousel item is clicked with a freshly made view for position 0; the artist screen
		// that opens must be titled Iron Meadow.
		artists.performItemClick(artists.getAdapter().getView(0, null, artists), 0, 0);
		assertEquals("Iron Meadow", TestHost.next(browse).getTitle().toString());

		View moods = browsePage(browse, R.string.title_moods);
		until("happy", () -> carousel(moods).startsWith("Nova Reyes\n") && songs(list(moods)).startsWith("Sol y Sombra - Fiesta en la Calle\n"));
		View countries = browsePage(browse, R.string.title_countries);
		until("united states", () -> carousel(countries).equals("Velvet Static\nNova Reyes\nIron Meadow\n") && list(countries).getCount() == 22);
		View popular = browsePage(browse, R.string.title_popular);
		// Popular shows 8 carousel artists and 52 list rows.
		until("popular", () -> carousel(popular).split("\n").length == 8 && list(popular).getCount() == 52);
	}

	@Test
	public void scrollingTheArtistCarouselLoadsTheNextPageEachArtistOnce() throws Exception {
		View genres = browsePage(browse(TestHost.guestHome()), R.string.title_genres);
		until("pop", () -> carousel(genres).startsWith("Nova Reyes\n"));
		genres.findViewById(R.id.autocompletetextview).performClick();
		// Choice 10 is folk, whose carousel holds more than one page of artists.
		tap(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class), 10);
		// 51 artists: Sol y Sombra plus Folk Artist 1 to 50, the first page, offsets 0 to 50.
		until("folk", () -> carousel(genres).startsWith("Sol y Sombra\nFolk Artist 1\n") && carousel(genres).split("\n").length == 51);
		HorizontalListView artists = find(genres, HorizontalListView.class);
		// Each check scrolls half the carousel's width further, so the wait keeps scrolling until
		// the second page arrives. The expected 61 artists are 51 plus 10 more.
		until("second page", () -> {
			artists.scrollBy(artists.getWidth() / 2, 0);
			return carousel(genres).split("\n").length >= 61;
		});
		// Settling lets any further page request finish, so the exact comparison below catches an
		// artist added twice.
		TestHost.settle();
		// pages at offsets 0 and 51, each offset to offset+50
		StringBuilder want = new StringBuilder("Sol y Sombra\n");
		for (int i = 1; i <= 60; i++)
			want.append("Folk Artist ").append(i).append('\n');
		assertEquals(want.toString(), carousel(genres));
	}

	@Test
	public void browseOpenedOnAGenreAsksOnceAndATouchCancelledOnTheCarouselLeavesThePagerSwiping() throws Exception {
		Activity home = TestHost.guestHome();
		// The browseGenre extra opens Browse already on Rock.
		home.startActivity(new Intent(home, BrowseActivity.class).putExtra("browseGenre", "Rock"));
		Activity browse = TestHost.next(home);
		View genres = browsePage(browse, R.string.title_genres);
		until("rock", () -> songs(list(genres)).startsWith("Iron Meadow - Dust Bowl Hymn\n"));
		// After settling, Rock's two artists must appear exactly once, so the genre was asked for
		// only once.
		TestHost.settle();
		assertEquals("Iron Meadow\nThe Paper Lanterns\n", carousel(genres));

		HorizontalListView artists = find(genres, HorizontalListView.class);
		// A down then cancel on the carousel must not leave it holding the gesture; the pager must
		// still accept a fresh down.
		artists.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		artists.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		assertTrue(browse.findViewById(R.id.pager).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

		// the popular carousel has no further page: nearing its end adds no artist again
		View popular = browsePage(browse, R.string.title_popular);
		until("popular", () -> carousel(popular).split("\n").length == 8);
		HorizontalListView top = find(popular, HorizontalListView.class);
		// Called directly with positions near the end of the list. With no further page, the
		// carousel must stay at 8 artists.
		LibraryScreens.listener(top, HorizontalListView.OnScrollListener.class).onScroll(top, 40, 5, 45);
		TestHost.settle();
		assertEquals(8, carousel(popular).split("\n").length);
	}

	// ---- the rules they rest on ----

	@Test
	public void aGuestsChainStartsAtTheArtistsOnlyFromThreeCharactersAndANewTextClearsTheOldRows() throws Exception {
		Activity search = search(TestHost.guestHome());
		// Two characters start no search: after the debounce the list stays empty.
		typeAndSettle(search, "lu");
		ListView list = (ListView) search.findViewById(android.R.id.list);
		assertEquals("", rows(list));
		// A guest's chain has no Library section and begins with Artists.
		assertTrue(rows(type(search, "lumen")).startsWith("Artists\nLumen Drift\nSongs\nLumen Drift - "));
		typeAndSettle(search, "qqzzvv");
		// Text with no match still shows the section headings, and no row left over from "lumen".
		assertEquals("Artists\nSongs\nRaw\n", rows(list));
	}

	@Test
	public void aSuggestionOrASubmitOpensTheArtistPageForAKnownArtistElseTheResults() throws Exception {
		Activity search = search(TestHost.guestHome());
		ListView list = type(search, "kaito");
		String[] shown = rows(list).split("\n");
		// Raw suggestions follow the Raw heading; for kaito the first is the artist's name in
		// lower case.
		int raw = Arrays.asList(shown).indexOf("Raw");
		assertEquals("kaito hara", shown[raw + 1]);
		tap(list, raw + 1);
		// A suggestion naming a known artist opens SearchResultsActivity with foundArtist true.
		// The next suggestion is no artist and opens the results with foundArtist false.
		Intent artist = TestHost.started(SearchResultsActivity.class);
		assertEquals("Kaito Hara", artist.getStringExtra("toSearch"));
		assertTrue(artist.getBooleanExtra("foundArtist", false));
		tap(list, raw + 2);
		Intent results = TestHost.started(SearchResultsActivity.class);
		assertEquals(shown[raw + 2], results.getStringExtra("toSearch"));
		assertTrue(!results.getBooleanExtra("foundArtist", true));
		// Submitting an artist's name from the keyboard sets foundArtist too.
		assertTrue(submit(search, "sol y sombra").getIntent().getBooleanExtra("foundArtist", false));
	}

	@Test
	public void theMicSearchesWhatWasSaidOrSaysItIsNotSupported() throws Exception {
		Activity search = search(TestHost.guestHome());
		// checkActivities makes starting an intent that no activity handles throw, so the first
		// mic tap takes the not-supported branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ViewGroup bar = (ViewGroup) search.findViewById(R.id.search_bar);
		// The mic is the search bar's last child.
		View mic = bar.getChildAt(bar.getChildCount() - 1);
		mic.performClick();
		assertEquals(search.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());

		ComponentName recogniser = new ComponentName("speech.example", "speech.example.Listen");
		IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// With an activity registered for the speech filter, the second tap starts recognition and
		// waits for its result.
		shadowOf(search.getPackageManager()).addActivityIfNotPresent(recogniser);
		shadowOf(search.getPackageManager()).addIntentFilterForActivity(recogniser, filter);
		mic.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		ArrayList<String> said = new ArrayList<String>(Arrays.asList("velvet"));
		// Handing back "velvet" as the recognised text runs a search for it.
		shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// (?s) lets .* cross lines; the pattern matches once a row follows the Raw heading, that
		// is, once the suggestions came in.
		until("the spoken search", () -> rows(list).matches("(?s).*Raw\n.+"));
		assertTrue(rows(list).startsWith("Artists\nVelvet Static\n"));
	}

	@Test
	public void eachAudioSourceFillsTheResultsAndHidesTheProgressBar() throws Exception {
		Activity results = submit(search(TestHost.guestHome()), "rain");
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// 4 rows: one header and three videos for "rain".
		until("video results", () -> list.getCount() == 4);
		results.findViewById(R.id.layoutSpinnerRight).performClick();
		ListView sorts = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		assertEquals("Relevance", sorts.getAdapter().getItem(0));
		((Spinner) results.findViewById(R.id.spinnerSource)).setSelection(1, false);
		until("youtube audio", () -> sources(list).equals("Youtube Youtube Youtube "));
		Spinner audio = (Spinner) results.findViewById(R.id.spinnerSortAudio);
		String[] expected = { "soundcloud soundcloud soundcloud ", "ExFM ExFM ExFM ", "webmp3 webmp3 webmp3 " };
		for (int i = 1; i <= 3; i++) {
			audio.setSelection(i, false);
			String want = expected[i - 1];
			until("source " + i, () -> sources(list).equals(want));
			// After each source loads, the loading bar must be hidden; the message names the
			// source being checked.
			assertEquals(want, View.GONE, results.findViewById(R.id.loading_list).getVisibility());
		}
	}

	@Test
	public void anEmptyWebMp3ReplyTellsTheListItFailed() {
		boolean[] told = { false };
		// An empty reply must reach the callback as null, which the results list takes as a
		// failure.
		new api.ApiResults.ManageWebMP3(list -> told[0] = list == null).OnResult("");
		assertTrue(told[0]);
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPageOfResultsAndOfBrowseTracks() throws Exception {
		Activity home = TestHost.guestHome();
		Activity results = submit(search(home), "a");
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// 51 rows: one header plus a first page of 50 songs.
		until("first page", () -> list.getCount() == 51);
		String relevance = songs(list);
		((Spinner) results.findViewById(R.id.spinnerSortVideo)).setSelection(1, false);
		// Sorted by date, the first page still has 50 songs, in a different order from relevance.
		until("first page by date", () -> songs(list).split("\n").length == 50 && !songs(list).equals(relevance));
		// Scrolling to the end loads exactly one more page, to 57 rows; after settling, no further
		// request may add rows.
		scrollToEnd(list, 57);
		TestHost.settle();
		assertEquals("no page again", 57, list.getCount());
		// Back to the top, so the audio results start from the first row.
		list.setSelection(0);
		((Spinner) results.findViewById(R.id.spinnerSource)).setSelection(1, false);
		until("youtube audio", () -> sources(list).startsWith("Youtube "));
		((Spinner) results.findViewById(R.id.spinnerSortAudio)).setSelection(3, false);
		until("web mp3", () -> sources(list).startsWith("webmp3 "));
		scrollToEnd(list, 57);
		TestHost.settle();
		assertEquals("no page again", 57, list.getCount());

		ListView popular = list(browsePage(browse(home), R.string.title_popular));
		until("first popular page", () -> popular.getCount() == 52);
		LibraryScreens.listener(popular, AbsListView.OnScrollListener.class).onScroll(popular, 30, 10, 52); // a fling passes row 32
		// The second page brings the list to 59 rows; scrollToEnd then checks that no third page
		// comes.
		until("second popular page", () -> popular.getCount() == 59);
		scrollToEnd(popular, 59);
	}

	@Test
	public void aBrowseListAtRestStopsAskingOnceAPageComesBackEmpty() throws Exception {
		ListView countries = list(browsePage(browse(TestHost.guestHome()), R.string.title_countries));
		until("first page", () -> songs(countries).contains("Nova Reyes - Golden Hour"));
		TestHost.settle();
		// Each browse request logs under the tag "BROWSE : " ending in the country. At most two
		// for United States means the list stopped asking after an empty page.
		long loads = ShadowLog.getLogsForTag("BROWSE : ").stream().filter(l -> l.msg.endsWith("United States")).count();
		assertTrue(loads + " loads", loads <= 2);
	}

	@Test
	public void followFlipsForASignedInUserAndStaysWhileAGuestIsAskedToSignIn() throws Exception {
		Activity guestPage = artistPage(null, "iron");
		until("guest header", () -> guestPage.findViewById(R.id.follow) != null);
		guestPage.findViewById(R.id.follow).performClick();
		// A guest's tap on follow only asks to sign in.
		assertEquals(guestPage.getString(R.string.user_feature), ShadowToast.getTextOfLatestToast());

		Activity page = artistPage(TestHost.signIn("alice", "Alice-pw-1").get(), "iron");
		assertEquals(R.drawable.thumbsup, followIcon(page));
		page.findViewById(R.id.follow).performClick();
		assertEquals(R.drawable.followed, followIcon(page));
		// A page opened anew must show the followed icon, so the state outlives the page that set
		// it.
		Activity again = artistPage(page, "iron");
		assertEquals(R.drawable.followed, followIcon(again));
		again.findViewById(R.id.follow).performClick();
		assertEquals(R.drawable.thumbsup, followIcon(again));
		assertEquals(R.drawable.thumbsup, followIcon(artistPage(again, "iron")));
	}

	@Test
	public void backLeavesAnAlbumBeforeThePageAnArtistWithoutConcertsSaysSoAndNeitherTabOffersAnImport() throws Exception {
		Activity page = artistPage(null, "iron");
		ListView albums = tab(page, R.string.title_albums);
		until("albums", () -> names(albums).equals("Rust and Thunder\nCold Creek\n"));
		assertEquals(View.GONE, ((View) albums.getParent()).findViewById(R.id.import_playlist).getVisibility());
		// Tapping an album shows its tracks in the same list; the list's back button brings the
		// album names back.
		tap(albums, 2);
		until("album tracks", () -> albums.getCount() == 4);
		albums.findViewById(R.id.pl_back_btn).performClick();
		assertEquals("Rust and Thunder\nCold Creek\n", names(albums));

		View concerts = (View) tab(page, R.string.search_results_concerts).getParent();
		// An artist without concerts shows the no_concert status in place of rows.
		until("no concert", () -> concerts.findViewById(R.id.status_playlist).getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.no_concert), ((TextView) concerts.findViewById(R.id.status_playlist)).getText().toString());
		assertEquals(View.GONE, concerts.findViewById(R.id.import_playlist).getVisibility());
		// Back on the artist page with no album open finishes the activity.
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	// ---- helpers ----

	/** The search icon of the action bar. */
	static Activity search(Activity from) throws Exception {
		from.findViewById(R.id.action_search).performClick();
		return TestHost.next(from);
	}

	/** Types into the search field, then waits for the last section of the chain, the suggestions. */
	static ListView type(Activity search, String text) {
		TestHost.type(search, R.id.search_src_text, text);
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// Suggestions are the last section to fill, so a row after Raw means the whole chain has
		// answered.
		until("suggestions", () -> rows(list).matches("(?s).*Raw\n.+"));
		return list;
	}

	/** Types into the search field and waits past the debounce until the requests answered. */
	static void typeAndSettle(Activity search, String text) {
		TestHost.type(search, R.id.search_src_text, text);
		// Advances the main looper's clock by 500 ms, past the typing debounce, so the request is
		// sent before settle waits for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestHost.settle();
	}

	/** What each row of the list shows, headers included. */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		// Uses the adapter rather than child views, so rows off screen count too; each row is
		// built with a null convertView.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(TestHost.screenText(list.getAdapter().getView(i, null, list)));
		return out.toString();
	}

	/** Submits the text from the keyboard; the next screen once the artist look-up answered. */
	static Activity submit(Activity search, String text) throws Exception {
		EditText field = (EditText) search.findViewById(R.id.search_src_text);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The next screen is known only once the artist look-up answers, since that answer chooses
		// between the artist page and the results.
		until("artist look-up", () -> shadowOf(search).peekNextStartedActivity() != null);
		return TestHost.next(search);
	}

	/** Types into the search of the given screen and taps the artist at that row. */
	static Activity artistPage(Activity from, String text) throws Exception {
		Activity search = search(from == null ? TestHost.guestHome() : from);
		ListView list = type(search, text);
		// The row right under the Artists heading is the top artist.
		tap(list, Arrays.asList(rows(list).split("\n")).indexOf("Artists") + 1);
		return TestHost.next(search);
	}

	/** Taps the action bar tab with that title; the list of its page. */
	static ListView tab(Activity activity, int title) {
		View tab = find(activity.getWindow().getDecorView(), activity.getString(title));
		// The title text itself may not be clickable; climbing to the first clickable ancestor
		// reaches the view that handles the tap.
		while (!tab.isClickable())
			tab = (View) tab.getParent();
		tab.performClick();
		// The wait ends once the chosen tab's page exists.
		until("page", () -> page(activity) != null);
		return (ListView) page(activity).findViewById(android.R.id.list);
	}

	/** Browse, opened from the drawer of the given screen. */
	static Activity browse(Activity home) throws Exception {
		home.findViewById(R.id.drawer_browse_item).performClick();
		return TestHost.next(home);
	}

	static View browsePage(Activity browse, int title) {
		// A Browse page is the list's parent, which also holds its carousel and buttons.
		return (View) tab(browse, title).getParent();
	}

	static ListView list(View page) {
		return (ListView) page.findViewById(android.R.id.list);
	}

	/** The artists of a Browse page's carousel. */
	static String carousel(View page) {
		HorizontalListView artists = find(page, HorizontalListView.class);
		StringBuilder out = new StringBuilder();
		// A hidden carousel yields "", the same as an empty one.
		for (int i = 0; artists.getVisibility() == View.VISIBLE && i < artists.getAdapter().getCount(); i++)
			out.append(((CarouselView) artists.getAdapter().getItem(i)).getArtist()).append('\n');
		return out.toString();
	}

	/** "Artist - Title" of each song of a list, headers left out. */
	static String songs(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Song) {
				Song s = (Song) list.getAdapter().getItem(i);
				out.append(s.getArtistName()).append(" - ").append(s.getTitle()).append('\n');
			}
		return out.toString();
	}

	/** The name each row of an artist or album list shows. */
	static String names(ListView list) {
		StringBuilder out = new StringBuilder();
		// Starts after the header rows and keeps only the first line of each row's text.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			out.append(TestHost.screenText(list.getAdapter().getView(i, null, list)).split("\n")[0]).append('\n');
		return out.toString();
	}

	/**
	 * Each Song's source followed by a space; three YouTube results give "Youtube Youtube Youtube
	 * ".
	 */
	static String sources(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Song)
				out.append(((Song) list.getAdapter().getItem(i)).getSource()).append(' ');
		return out.toString();
	}

	/** The follow icon once the page's requests have all answered. */
	static int followIcon(Activity page) {
		until("follow icon", () -> page.findViewById(R.id.follow) != null);
		// Settling after the icon appears lets the follow-state request answer, which may change
		// the icon.
		TestHost.settle();
		// The resource the background was created from tells thumbsup from followed.
		return shadowOf(page.findViewById(R.id.follow).getBackground()).getCreatedFromResId();
	}

	/** Scrolls down a little at a time, as a finger does, to the last row; the list then holds count rows. */
	static void scrollToEnd(ListView list, int count) {
		until("the last row", () -> {
			// Moving the selection one row per check lets the scroll listener see each step, as
			// under a finger. The loop ends once the count is reached and the last row is visible.
			list.setSelection(list.getFirstVisiblePosition() + 1);
			return list.getCount() >= count && list.getLastVisiblePosition() == list.getCount() - 1;
		});
		// An exact count after reaching the end, so a page loaded twice fails here.
		assertEquals(count, list.getCount());
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, the root included; null
	 * when none matches.
	 */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		// The loop condition tests for a ViewGroup first, so a leaf ends the search without a
		// cast.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The same depth-first walk, returning the first view of the given type, the root included, or
	 * null.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
