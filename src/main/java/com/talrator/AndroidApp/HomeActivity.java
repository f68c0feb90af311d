/*
 * Builds the home screen: a featured-artist pager that moves to the next page every four seconds,
 * above a vertical stack of song carousels that the user can add, replace or delete. The stack is
 * kept in two places. carouselOrder is a list of "type:special" keys that is saved to and read
 * back from shared preferences, and the children of carouselHolder are the views. The two are kept
 * at matching indices. carouselMap links each key to its adapter, so a tapped song plays from the
 * right list. onCreate inflates the layout and restores the carousels, then handles a launch from
 * a push notification or link, and otherwise restores the player's last song; onResume starts the
 * pager timer that onPause cancels, and onStop saves the carousel layout.
 */
package com.talrator.AndroidApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.NetworkHelper;

import carousel.Carousel;
import carousel.CarouselScroller;
import carousel.CarouselView;
import carousel.HorizontalListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.talrator.wizard.WizardActivity;

import velveVio.FeaturedArtistAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import model.Artist;
import model.Song;

import player.PlayAudio;
import player.PlayerHelper;
import player.PlayerService;

import uk.co.chrisjenx.paralloid.Parallaxor;

import utils.SmartViewPager;
import utils.User;
import utils.Utils;

/**
 * Home screen with an auto-scrolling featured-artist pager above a user-editable stack of song
 * carousels. The carousel layout is stored in the "com.talrator.AndroidApp" preferences.
 */
public class HomeActivity extends DrawerActivity {

	/**
	 * Assigned in loadCarousels; saveCarousels and handleHasBeenVip read it, so loadCarousels has
	 * to run before either of them.
	 */
	private SharedPreferences prefs;
	private SmartViewPager velveVio;
	private ViewGroup carouselHolder;
	private int nbViewPager;
	/**
	 * A new Timer is made on each resume and cancelled in onPause, because a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	private Timer swipeTimer;
	/**
	 * Page index the auto-scroll moves to; it is recomputed from the pager's current item on every
	 * tick.
	 */
	private int currentPage;
	/**
	 * Page count at which the auto-scroll wraps back to page 0; it is fixed at 5 in onCreate, not
	 * read from the adapter.
	 */
	private int nbFeaturedPages;
	/**
	 * Maps a "type:special" key to the adapter of its carousel, so that
	 * tellActivityCarouselClicked can fetch that carousel's playlist.
	 */
	private HashMap<String, CarouselScroller> carouselMap;
	/**
	 * Ordered carousel keys; entry i describes child view i of carouselHolder, and this is the
	 * list that saveCarousels writes out.
	 */
	private Vector<String> carouselOrder;
	/**
	 * Static, so it outlives recreations of this activity inside one process and the AppStarted
	 * event is sent once per process.
	 */
	private static boolean alreadySent = false;
	/**
	 * Always points at the loading spinner of the carousel added most recently, because
	 * addCarousel reassigns it; result handlers built right after that call get that view's
	 * spinner.
	 */
	private  ProgressBar carouselDialog;
	private TextView carouselEmpty;
	private LayoutInflater inflater;
	/**
	 * Last tapped item across all carousels, kept so its clicked state can be cleared when a
	 * different item is tapped.
	 */
	private CarouselView lastCarouselView;
	/**
	 * Position, type and special of the last carousel tap; -1 means no tap recorded, and onResume
	 * resets the position to -1.
	 */
	public int clickedFragment;
	public int clickedType;
	public int clickedSpecial;
	/**
	 * Set when a link starts a song, so that onCreate does not also restore the last queue over
	 * it.
	 */
	private boolean loadedDeeplinkingSong = false;
	/**
	 * Limits the wizard check to the first resume of this activity instance.
	 */
	private boolean wizardHasBeenPlayed = false;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Writes the count and then one key per index. Example: order ["1:0","4:2"] gives
	 * nb_carousel_on_home=2, Carousel_nb_0="1:0" and Carousel_nb_1="4:2". Keys above a smaller new
	 * count stay stored but are never read, because loadCarousels stops at the count.
	 */
	private void saveCarousels() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nb_carousel_on_home", carouselOrder.size());
		for (int i = 0; i < carouselOrder.size(); i++) {
			editor.remove("Carousel_nb_" + i);
			Log.v("SAVING", "" + i + "->" + carouselOrder.get(i));
			editor.putString("Carousel_nb_" + i, carouselOrder.get(i));
		}
		editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The layout is also saved after each edit; saving here as well covers deletions, which
		// are not saved when they happen.
		saveCarousels();
	}

	/**
	 * Passes no title, so addCarousel takes the title from Carousel.getTitle for the type.
	 */
	private CarouselScroller addCarousel(int type, int pos, int special) {
		return addCarousel(type, pos, null, special);
	}

	/**
	 * Fills the adapter with the songs PlayerHelper returns for this type before the network
	 * request starts; when it returns null, the adapter is left as it was.
	 */
	private void prepareCarousel(int carouselType, CarouselScroller scroller) {
		ArrayList<Song> songList = PlayerHelper.getCarouselSongs(this, carouselType);
		if (songList != null) {
			for (Song s : songList) {
				scroller.addPage(s);
			}
			scroller.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the stack from preferences. Each saved key is split into type and special, a view
	 * is added at index i, and a request for its songs is started. When nothing is saved, a single
	 * type-1 carousel keyed "1:0" is created. For types 4 to 6, special is an index into the
	 * genre, country or mood string array; for example, "5:3" uses countries_array[3] as both
	 * title and query.
	 */
	private void loadCarousels() {
		prefs = this.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		int size = prefs.getInt("nb_carousel_on_home", 0);
		int i;
		for (i = 0; i < size; i++) {
			String type = prefs.getString("Carousel_nb_" + i, "");
			Log.v("TYPE IS", "TYPE IS " + type);
			carouselOrder.add(type);
			Log.v("LOADING CAROUSELS ", "LOADED carousel type " + type);
		}
		// if carousel type is empty, add the popular music
		Log.v("LOADED CAROUSELS ", "LOADED " + carouselOrder.size() + "Carousels");
		if (carouselOrder.isEmpty()) {
			CarouselScroller scroller = addCarousel(1, 0, 0);
			carouselOrder.add("1:0");
			ApiManager.getPopularTracksYoutube(this, new Carousel.ManageYoutubeTracks(this, scroller, carouselDialog), 0);
			Log.v("CAROUSELMAP PUT", "CAROUSEL MAP PUT 1:0");
			carouselMap.put("1:0", scroller);
		} else {
			for (i = 0; i < carouselOrder.size(); i++) {
				// Each saved key must be two integers joined by a colon; other text makes the
				// split or the parse throw.
				String[] type = carouselOrder.get(i).split(":");
				Log.v("Switching", "switching " + carouselOrder.get(i));
				int carouselType = Integer.parseInt(type[0]);
				int carouselSpecial = Integer.parseInt(type[1]);
				CarouselScroller scroller = null;
				// A type outside 1 to 6 adds no view and leaves scroller null, and the null is
				// still put in carouselMap.
				switch (carouselType) {
					case 1:
						scroller = addCarousel(1, i, 0);
						prepareCarousel(carouselType, scroller);
						ApiManager.getPopularTracksYoutube(this, new Carousel.ManageYoutubeTracks(this, scroller, carouselDialog), 0);
						break;
					case 2:
						// History and activity carousels are only filled and shown for a connected
						// user. Otherwise the view stays hidden, so the views keep the indices of
						// carouselOrder.
						scroller = addCarousel(2, i, 0);
						// The view is still added when the user is not connected and is only
						// hidden, so child index i keeps matching carouselOrder index i.
						if (User.getInstance().isConnected()) {
							prepareCarousel(carouselType, scroller);
							ApiManager.GetListenHistory(this, new Carousel.ManageHistoryResult(this, scroller, carouselDialog), User.getInstance().getId(), 0);
						} else {
							carouselHolder.getChildAt(i).setVisibility(View.GONE);
						}
						break;
					case 3:
						scroller = addCarousel(3, i, 0);
						if (User.getInstance().isConnected()) {
							prepareCarousel(carouselType, scroller);
							ApiManager.GetUserActivity(this, new Carousel.ManageHistoryResult(this, scroller, carouselDialog), User.getInstance().getId(), 0);
						} else {
							carouselHolder.getChildAt(i).setVisibility(View.GONE);
						}
						break;
					case 4:
						String[] entries = getResources().getStringArray(R.array.genres_array);
						// carouselSpecial must be a valid index into the array, otherwise the
						// lookup throws.
						scroller = addCarousel(4, i, entries[carouselSpecial], carouselSpecial);
						prepareCarousel(carouselType, scroller);
						ApiManager.getTopTracksByGenre(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog), entries[carouselSpecial], 0);
						break;
					case 5:
						entries = getResources().getStringArray(R.array.countries_array);
						scroller = addCarousel(5, i, entries[carouselSpecial], carouselSpecial);
						prepareCarousel(carouselType, scroller);
						ApiManager.getTopTracksByCountry(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog), entries[carouselSpecial], 0);
						break;
					case 6:
						entries = getResources().getStringArray(R.array.moods_array);
						scroller = addCarousel(6, i, entries[carouselSpecial], carouselSpecial);
						prepareCarousel(carouselType, scroller);
						ApiManager.getTopTracksByMood(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog, 3), entries[carouselSpecial], 0);
						break;
				}
				Log.v("CAROUSELMAP PUT", "CAROUSEL MAP PUT " + carouselOrder.get(i));
				// A repeated key overwrites the earlier entry, so only the last adapter with that
				// key is reachable from the map.
				carouselMap.put(carouselOrder.get(i), scroller);
			}
		}
	}

	/**
	 * When a user is connected, sends a UserLogin event labelled with the user id on every call.
	 * The AppStarted event goes out only while alreadySent is false, labelled with the user id, or
	 * "-1" when no one is connected.
	 */
	private void sendAnalytics() {
		String usrId;
		User usr = User.getInstance();
		if (usr != null && usr.isConnected()) {
			usrId = usr.getId();
			String provider = usr.getProvider();
			Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory("UserLogin").setAction(provider).setLabel(usrId).setValue(1).build());
			GoogleAnalytics.getInstance(this).dispatchLocalHits();
			Log.v("Analytics", "Sending logged in with label : " + usr.getProvider());
		} else {
			usrId = "-1";
		}
		if (!alreadySent) {
			Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory("AppStarted").setAction("Android").setLabel(usrId).setValue(1).build());
			GoogleAnalytics.getInstance(this).dispatchLocalHits();
			Log.v("Analytics", "Sending AppStarted with label :" + usrId);
			alreadySent = true;
		}
	}

	/**
	 * Shows the song MyApplication reports as now playing in the bottom player, but only when
	 * PlayerService.getInstance returns an instance.
	 */
	private void handleLastQueue() {
		Log.d("lastqueue", "handle last queue");
		if (PlayerService.getInstance(HomeActivity.this) != null) {
			Song s = ((MyApplication) getApplication()).getNowPlaying();
			if (s != null) {
				Log.d("lastqueue", "there's a song");
				updateBottomPlayer(s);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAnalytics();
		// Any exception from restoring the account is ignored, so a failure there does not stop
		// the screen from being built.
		try {
			if (!User.getInstance().isConnected())
				MyApplication.retrieveUserAccount(this);
		} catch (Exception e) {
		}
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into frame, the container inherited from DrawerActivity, so the drawer stays
		// around this content.
		inflater.inflate(R.layout.activity_home, frame, true);
		nbViewPager = 1;
		currentPage = 1;
		clickedFragment = -1;
		clickedType = -1;
		clickedSpecial = -1;
		carouselMap = new HashMap<String, CarouselScroller>();
		carouselOrder = new Vector<String>();
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.yzk96));

		velveVio = (SmartViewPager) findViewById(R.id.pager);
		RelativeLayout pagerHolder = (RelativeLayout) findViewById(R.id.pager_holder);
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
		// The parallax is applied only when the layout's scroll view implements Parallaxor; the
		// pager holder then moves by 0.3 of the scroll distance.
		if (scrollView instanceof Parallaxor) {
			((Parallaxor) scrollView).parallaxViewBy(pagerHolder, 0.3f);
		}

		final FeaturedArtistAdapter mAdapter = new FeaturedArtistAdapter(getSupportFragmentManager());
		// The request is asynchronous. The adapter is attached below before the result arrives,
		// and pages are added once the "Table" array in the JSON is parsed into Artist objects.
		// Any parse failure is ignored and leaves the pager empty.
		ApiManager.GetFeaturedArtists(this, new ApiManager.OnResultCallback() {
			@Override
			public void OnResult(String json) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				try {
					JsonParser parser = new JsonParser();
					JsonElement jsonElements = parser.parse(json);
					JsonElement jArtist = jsonElements.getAsJsonObject().get("Table");
					List<Artist> artists = Arrays.asList(gson.fromJson(jArtist, Artist[].class));
					for (Artist a : artists) {
						mAdapter.addPage(a.getImgUrl(), a.getArtistName());
					}
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		nbFeaturedPages = 5;

		velveVio.setAdapter(mAdapter);

		PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(velveVio);
		mAdapter.notifyDataSetChanged();
		velveVio.setScrollView(scrollView);
		LinearLayout pagerOverlay = (LinearLayout) findViewById(R.id.pager_overlay);
		// The overlay lies over the pager. It forwards every touch event to the pager so swipes
		// still work, and it counts a press and release as a tap that opens the current artist. It
		// returns true, so it consumes all events.
		pagerOverlay.setOnTouchListener(new View.OnTouchListener() {

			private static final int MAX_CLICK_DURATION = 50;
			private long startClickTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					velveVio.onTouchEvent(event);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						startClickTime = Calendar.getInstance().getTimeInMillis();
						break;
					}
					case MotionEvent.ACTION_UP: {
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
						// Example: down at 1000 ms and up at 1040 ms gives 40, which is under 50,
						// so the artist page opens without playing; longer presses, such as
						// swipes, open nothing.
						if (clickDuration < MAX_CLICK_DURATION) {
							openFicheArtist(false);
						}
					}
				}
				return true;
			}
		});

		ImageView featuredPlayBtn = (ImageView) findViewById(R.id.featured_playbtn);
		featuredPlayBtn.bringToFront();
		featuredPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFicheArtist(true);
			}
		});
		TextView addCarouselBtn = (TextView) findViewById(R.id.add_carousel_btn);
		// Internet availability is checked once at creation; the button does not reappear if the
		// connection comes back later.
		if (NetworkHelper.isInternetAvailable(this)) {
			addCarouselBtn.setVisibility(View.VISIBLE);
		} else {
			addCarouselBtn.setVisibility(View.GONE);
		}
		addCarouselBtn.setOnClickListener(new AddCarouselClicked());
		carouselHolder = (ViewGroup) findViewById(R.id.home_layout);

		// The order matters here. carouselHolder must be found before loadCarousels, because
		// addCarousel inserts into it. handleDeepLinking sets loadedDeeplinkingSong, which the
		// next line reads. handleHasBeenVip uses prefs, which loadCarousels assigns.
		loadCarousels();
		handleDeepLinking();
		if (!loadedDeeplinkingSong)
			handleLastQueue();
		handleHasBeenVip();
		((MyApplication) getApplication()).registerPushNotificationIfNeeded();
	}

	/**
	 * Keeps a "wasUserVip" flag. When it is set, the user is connected and is no longer VIP, the
	 * premium popup is shown once and the flag is cleared; a user who is VIP now sets the flag.
	 */
	private void handleHasBeenVip() {
		boolean wasUserVip = prefs.getBoolean("wasUserVip", false);
		SharedPreferences.Editor editor = prefs.edit();
		if (wasUserVip && User.getInstance().isConnected() && !User.getInstance().isUserVip()) {
			SettingsActivity.creditPremiumPopup(this);
			editor.putBoolean("wasUserVip", false);
			editor.commit();
		} else if (!wasUserVip && User.getInstance().isUserVip()) {
			editor.putBoolean("wasUserVip", true);
			editor.commit();
		}

	}

	/**
	 * Takes the text after the last occurrence of key and cuts it at the first separator. Example:
	 * getParam("a?artist=abc&b=1", "artist=", "&") returns "abc". A separator at index 0 is not
	 * cut, so an empty value returns the rest of the string. Callers check that url contains key
	 * first.
	 */
	private String getParam(String url, String key, String separator) {
		String value = url.substring(url.lastIndexOf(key) + key.length());
		int i = value.indexOf(separator);
		if (i > 0) {
			value = value.substring(0, i);
		}
		return value;
	}

	/**
	 * Picks an action from case-insensitive substrings of msgType, tested in the order artist,
	 * song, cloud, playlist, web, and the first match wins. url is passed on as the artist query,
	 * the YouTube search text, the cloud song id, the playlist extra or the web page address.
	 * Nothing happens when either argument is null.
	 */
	private void handlePushNotification(String msgType, String url) {
		if (msgType != null && url != null) {
			Log.d("pushnotification", msgType + " : " + url);
			if (msgType.toLowerCase().contains("artist")) {
				ApiManager.getArtistInfo(this, new SearchActivity.ManageArtist(this, url), url);
			} else if (msgType.toLowerCase().contains("song")) {
				try {
					// Plays the first search result as a one-song queue, then opens the player;
					// exceptions, including one thrown when the player service is not available,
					// are printed and ignored.
					ApiManager.searchYoutube(this, new ApiResults.ManageYoutube(new ApiResults.SongListHandler() {
						@Override
						public void updateList(ArrayList<Song> list) {
							if (list != null && !list.isEmpty()) {
								Log.v("GOT SONG FROM YOUTUBE : ", " SONG = " + list.get(0).toString());
								try {
									Log.d("deeplinking", "deeplinking");
									Song song = list.get(0);
									ArrayList<Song> songs = new ArrayList<Song>();
									songs.add(song);
									PlayerService.getInstance(HomeActivity.this).getService().loadingLastQueue = false;
									tellActivityToPlayMusic(songs, 0);
									Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
									intent.putExtra("title", song.getTitle());
									intent.putExtra("artist", song.getArtistName());
									intent.putExtra("image", song.getmediaUrl());
									// Brings an existing PlayerActivity to the front instead of
									// stacking a second one.
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}), url, null, "1", null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (msgType.toLowerCase().contains("cloud")) {
				ApiManager.GetCloudSongInfo(this, new ApiResults.ManageCloudFiles(new HomeActivity.GetCloudSong()), url);
			} else if (msgType.toLowerCase().contains("playlist")) {
				Intent intent = new Intent(this, PlaylistActivity.class);
				intent.putExtra("activity", R.id.drawer_libraries_item);
				intent.putExtra("playlist", url);
				startActivity(intent);
			} else if (msgType.toLowerCase().contains("web")) {
				Intent intent = new Intent(this, WebNotificationActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	}

	/**
	 * A notification launch, marked by the "notif" extra, goes to handlePushNotification.
	 * Otherwise the intent's data URI is matched against markers in a fixed order. Because "fsid="
	 * contains "sid=", the fsid branch must stay ahead of the sid branch.
	 */
	private void handleDeepLinking() {
		Intent intent = getIntent();
		if (intent.getBooleanExtra("notif", false)) {
			handlePushNotification(intent.getStringExtra("msgType"), intent.getStringExtra("url"));
		} else {
			String url;
			Uri data = intent.getData();
			if (data != null) {
				url = data.toString();
				// URLs that carry sid= or fsid= keep their case, so the song id keeps its case;
				// all other URLs are lowercased before matching.
				if (!(url.contains("sid=")) && !(url.contains("fsid="))) {
					url = url.toLowerCase();
				}
				Log.d("deeplinking", url);
				if (url.contains("artistpage_")) {
					// 11 is the length of "artistpage_", so everything after its last occurrence
					// is used; for example, ".../artistpage_foo" gives "foo".
					String artist = url.substring(url.lastIndexOf("artistpage_") + 11);
					ApiManager.getArtistInfo(this, new SearchActivity.ManageArtist(this, artist), artist);
				} else if (url.contains("artist=")) {
					String artist = getParam(url, "artist=", "&");
					ApiManager.getArtistInfo(this, new SearchActivity.ManageArtist(this, artist), artist);
				} else if (url.contains("fsid=")) {
					// Set before the asynchronous lookup, so that onCreate skips handleLastQueue
					// even though the song has not arrived yet.
					loadedDeeplinkingSong = true;
					String song = getParam(url, "fsid=", "&");
					ApiManager.GetCloudSongInfo(this, new ApiResults.ManageCloudFiles(new HomeActivity.GetCloudSong()), song);
					Log.d("deeplinking", "fsid is " + song);
				} else if (url.contains("sid=")) {
					loadedDeeplinkingSong = true;

					final String song = getParam(url, "sid=", "&");
					Log.d("deeplinking", song);

					try {
						ApiManager.searchYoutube(this, new ApiResults.ManageYoutube(new ApiResults.SongListHandler() {
							@Override
							public void updateList(ArrayList<Song> list) {
								if (list != null && !list.isEmpty()) {
									Log.v("GOT SONG FROM YOUTUBE : ", " SONG = " + list.get(0).toString());
									try {
										Log.d("deeplinking", "deeplinking");
										Song song = list.get(0);
										ArrayList<Song> songs = new ArrayList<Song>();
										songs.add(song);
										PlayerService.getInstance(HomeActivity.this).getService().loadingLastQueue = false;
										tellActivityToPlayMusic(songs, 0);
										Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
										intent.putExtra("title", song.getTitle());
										intent.putExtra("artist", song.getArtistName());
										intent.putExtra("image", song.getmediaUrl());
										intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}), song, null, "1", null);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (url.contains("userprofile_")) {
					// Uses "-" as the separator; for example, "userprofile_42-name" gives "42".
					String userProfile = getParam(url, "userprofile_", "-");
					Log.d("deeplinking", userProfile);
					Intent intent2 = new Intent(this, FriendsActivity.class);
					intent2.putExtra("activity", R.id.drawer_friends_item);
					intent2.putExtra("myProfile", false);
					intent2.putExtra("userId", userProfile);
					this.startActivity(intent2);
				} else if (url.contains("plid_")) {
					// 5 is the length of "plid_", so the playlist id is everything after its last
					// occurrence.
					String playlist = url.substring(url.lastIndexOf("plid_") + 5);
					Log.d("deeplinking", playlist);
					Intent intent2 = new Intent(this, PlaylistActivity.class);
					intent2.putExtra("activity", R.id.drawer_libraries_item);
					intent2.putExtra("playlist", playlist);
					this.startActivity(intent2);
				}
			}
		}
	}

	/**
	 * Types 4, 5 and 6 need a second choice (genre, country or mood) and may appear several times
	 * with different specials; all other types use special 0 and may appear once.
	 */
	private boolean isSpecialCarousel(int carousel) {
		return carousel == 5 || carousel == 4 || carousel == 6;
	}

	/**
	 * Uses the current featured page's title as the search text for SearchResultsActivity.
	 * NO_HISTORY keeps that screen off the back stack, and an IndexOutOfBoundsException from
	 * getPageTitle is printed and ignored.
	 */
	private void openFicheArtist(boolean playMusic) {
		Log.v("ARTIST FRAGMENT", "open fiche with play ? " + playMusic);
		int i = velveVio.getCurrentItem();
		try {
			CharSequence artistName = velveVio.getAdapter().getPageTitle(i);
			Intent intent = new Intent(this, SearchResultsActivity.class);
			intent.putExtra("toSearch", artistName);
			intent.putExtra("playMusic", playMusic);
			intent.putExtra("foundArtist", true);
			intent.putExtra("activity", 42);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A Timer thread posts each tick to a Handler made on the calling thread, which is the main
	 * thread in onResume, because the pager may only be changed there. Example: on page 4,
	 * currentPage becomes 5, which equals nbFeaturedPages, so it wraps to 0.
	 */
	private void setAutoScroll(final ViewPager mPager, long delay, long period) {
		final android.os.Handler handler = new android.os.Handler();
		final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				int pos = mPager.getCurrentItem();
				currentPage = pos + 1;
				if (currentPage == nbFeaturedPages) {
					currentPage = 0;
				}
				mPager.setCurrentItem(currentPage++, true); // Smooth scroll
			}
		};

		swipeTimer = new Timer();
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(updateRunnable);
			}
		}, delay, period);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the timer thread while the screen is hidden; onResume creates a fresh one.
		swipeTimer.cancel();
	}

	/**
	 * Inflates one carousel view tagged with its "type:special" key, creates its adapter, and
	 * wires item taps and the edit button. It inserts the view at pos when that slot exists and
	 * appends it otherwise; for example, with 2 children and pos 5, the view goes to index 2. It
	 * also points carouselDialog and carouselEmpty at this view's widgets.
	 */
	private CarouselScroller addCarousel(int type, int pos, String carouselTitle, int special) {
		String tag = type + ":" + special;
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.carousel, null);

		final CarouselScroller myAdapter = new CarouselScroller(this, type, special);
		carouselDialog = (ProgressBar) v.findViewById(R.id.loading);
		carouselDialog.setVisibility(View.VISIBLE);
		carouselEmpty = (TextView) v.findViewById(R.id.carousel_empty);
		HorizontalListView listview = (HorizontalListView) v.findViewById(R.id.carousel_pager);

		if (carouselTitle != null) {
			((TextView) v.findViewById(R.id.carousel_title)).setText(Utils.UCFirst(carouselTitle));
		} else {
			((TextView) v.findViewById(R.id.carousel_title)).setText(Utils.UCFirst(Carousel.getTitle(type, this.getResources())));
		}

		listview.setAdapter(myAdapter);
		AdapterView.OnItemClickListener myListViewClicked = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lastCarouselView != null) {
					lastCarouselView.setClicked(false);
				}
				// Items of the adapter are CarouselView objects, which handle their own click
				// behaviour.
				lastCarouselView = (CarouselView) myAdapter.getItem(position);
				lastCarouselView.clickListener();
			}
		};
		listview.setOnItemClickListener(myListViewClicked);
		TextView editTxt = (TextView) v.findViewById(R.id.carousel_edit);
		if (NetworkHelper.isInternetAvailable(this)) {
			editTxt.setVisibility(View.VISIBLE);
		} else {
			editTxt.setVisibility(View.GONE);
		}
		// The edit button carries the same key as the view, so EditCarouselClickListener can find
		// the view with findViewWithTag.
		editTxt.setTag(tag);
		editTxt.setOnClickListener(new EditCarouselClickListener());

		myAdapter.setCarouselView(v);
		v.setTag(tag);
		int count = carouselHolder.getChildCount();
		Log.v("ADDING VIEW", "HERE count:" + count + " - pos:" + pos);
		if (count > pos) {

			carouselHolder.addView(v, pos);
		} else {
			carouselHolder.addView(v);
		}

		return myAdapter;
	}

	/**
	 * Shows the second-step list for types 4 to 6 and returns with no dialog for other types.
	 * viewPos -1 appends a new carousel. Any other value replaces the carousel at that index,
	 * whose view the caller has already removed while its order entry is still present.
	 */
	private void createNewSelectionForNewCarousel(final int toAdd, final int viewPos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] entries;
		String carouselTitle;
		switch (toAdd) {
			case 4:
				entries = getResources().getStringArray(R.array.genres_array);
				carouselTitle = getResources().getString(R.string.carousel_select_genre);
				break;
			case 5:
				entries = getResources().getStringArray(R.array.countries_array);
				carouselTitle = getResources().getString(R.string.carousel_select_country);
				break;
			case 6:
				entries = getResources().getStringArray(R.array.moods_array);
				carouselTitle = getResources().getString(R.string.carousel_select_moods);
				break;
			default:
				return;
		}
		builder.setTitle(carouselTitle);
		// -1 means no item is preselected.
		builder.setSingleChoiceItems(entries, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("CREATE NEW", "CREATE NEW toAdd:" + toAdd + " which :" + which);
				getResources().getStringArray(R.array.genres_array);
				String[] entries;
				switch (toAdd) {
					case 4:
						entries = getResources().getStringArray(R.array.genres_array);
						break;
					case 5:
						entries = getResources().getStringArray(R.array.countries_array);
						break;
					case 6:
						entries = getResources().getStringArray(R.array.moods_array);
						break;
					default:
						return;
				}
				// The picked index becomes the special; for example, the third genre gives "4:2".
				String type = toAdd + ":" + which;
				for (int i = 0; i < carouselOrder.size(); i++) {
					if (carouselOrder.get(i).contentEquals(type)) {
						String existing_carousel = getResources().getString(R.string.existing_carousel);
						Toast.makeText(HomeActivity.this, existing_carousel, Toast.LENGTH_LONG).show();
						// When replacing, the order entry of the view that was already removed is
						// dropped, so carouselOrder matches the children again.
						if (viewPos != -1) {
							carouselOrder.remove(viewPos);
						}
						dialog.dismiss();
						return;
					}
				}
				int pos;
				if (viewPos == -1) {
					carouselOrder.add(type);
				} else {
					carouselOrder.set(viewPos, type);
				}

				if (viewPos == -1) {
					// After an append, the new key is the last entry, so its index is size minus
					// 1.
					pos = carouselOrder.size() - 1;
				} else {
					pos = viewPos;
				}
				Log.v("CAROUSELMAP PUT", "CAROUSEL MAP PUT " + type);
				CarouselScroller scroller = addCarousel(toAdd, pos, entries[which], which);
				carouselMap.put(type, scroller);
				updateCarousel(type, pos, scroller);
				dialog.dismiss();
				// Saved at once, so the change survives even if onStop is never reached.
				saveCarousels();

			}
		});
		// Closing this dialog without a pick, when replacing, drops the order entry of the view
		// the caller has already removed, as picking an existing carousel does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (viewPos != -1) {
					carouselOrder.remove(viewPos);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Starts the song request for a key; for types 4 to 6, special indexes the matching string
	 * array. It passes the current carouselDialog, so it must follow the addCarousel call for the
	 * same scroller. Types 2 and 3 use the current user's id without checking that a user is
	 * connected.
	 */
	private void updateCarousel(String type, int pos, CarouselScroller scroller) {
		Log.v("UPDATE Carousel", "Carousel Type " + type + " Pos : " + pos);

		String[] types = type.split(":");
		int carouselType = Integer.parseInt(types[0]);
		int special = Integer.parseInt(types[1]);

		CharSequence[] entries;
		switch (carouselType) {
			case 1:
				ApiManager.getPopularTracksYoutube(this, new Carousel.ManageYoutubeTracks(this, scroller, carouselDialog), 0);
				break;
			case 2:
				ApiManager.GetListenHistory(this, new Carousel.ManageHistoryResult(this, scroller, carouselDialog), User.getInstance().getId(), 0);
				break;
			case 3:
				ApiManager.GetUserActivity(this, new Carousel.ManageHistoryResult(this, scroller, carouselDialog), User.getInstance().getId(), 0);
				break;
			case 4:
				entries = getResources().getStringArray(R.array.genres_array);
				ApiManager.getTopTracksByGenre(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog), (String) entries[special], 0);
				break;
			case 5:
				entries = getResources().getStringArray(R.array.countries_array);
				ApiManager.getTopTracksByCountry(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog), (String) entries[special], 0);
				break;
			case 6:
				entries = getResources().getStringArray(R.array.moods_array);
				ApiManager.getTopTracksByMood(this, new Carousel.ManageTopTracks(this, scroller, carouselDialog, 3), (String) entries[special], 0);
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		clickedFragment = -1;
		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Home");
		t.send(new HitBuilders.AppViewBuilder().build());
		GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();

		// Waits 4000 ms before the first move, then moves every 4000 ms until onPause cancels the
		// timer.
		setAutoScroll(velveVio, 4000, 4000);
		Log.v("Analytics", "Sending Screen Home");
		super.setupUserProfile();
		handleWizard();
		// MyApplication flags limit loading the last queue and fetching favourite albums to once
		// per application. The queue flag is set even when the call throws.
		if (!((MyApplication) getApplication()).isLoadedLastQueue()) {
			Log.d("load last queue", "load last queue");
			try {
				PlayerService.getServiceForLastQueue(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			((MyApplication) getApplication()).setLoadedLastQueue(true);
		}
		if (User.getInstance().isConnected() && !((MyApplication) getApplication()).hasLoadedAlbums) {
			ApiManager.GetFavoriteAlbums(this, new ManageFavoriteAlbums(), User.getInstance().getId());
			((MyApplication) getApplication()).hasLoadedAlbums = true;
		}
	}

	/**
	 * Opens the wizard when the "wizard" preference is false and a user is connected. The flag is
	 * set on every call, so only the first resume of this instance can open it; a user who logs in
	 * later while this instance lives does not see it.
	 */
	private void handleWizard() {
		boolean wizardShown = getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE).getBoolean("wizard", false);
		if (!wizardShown && User.getInstance().isConnected() && !wizardHasBeenPlayed) {
			Intent i = new Intent(this, WizardActivity.class);
			this.startActivity(i);
		}
		wizardHasBeenPlayed = true;
	}

	/**
	 * Returns the type part of a key; for example, "4:2" gives 4.
	 */
	private int getBasicType(String type) {
		String[] types = type.split(":");
		return Integer.parseInt(types[0]);
	}

	/**
	 * Records the tap and plays the tapped carousel's whole playlist, starting at pos. The key
	 * "carouselType:special" must be in carouselMap, otherwise getPlaylist is called on null and
	 * throws.
	 */
	@Override
	public void tellActivityCarouselClicked(int carouselType, int special, int pos) {
		Log.v("PLAY SONG", "PLAY " + carouselType + ":" + special);

		clickedFragment = pos;
		clickedType = carouselType;
		clickedSpecial = special;
		Log.v("clicked", "pos:" + pos + " special:" + special);
		ArrayList<Song> songs = carouselMap.get(carouselType + ":" + special).getPlaylist();
		super.tellActivityToPlayMusic(songs, pos);
	}

	/**
	 * A long press on Back asks to confirm exit. On yes, the last queue is saved if the player
	 * exists, then the activity finishes and System.exit ends the process. Failures in building
	 * the dialog or saving the queue are ignored, and the press is always consumed.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
				exitDialog.setMessage(getResources().getString(R.string.exit_title)).setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.button_positive),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											PlayAudio audioPlayer = PlayerService.getInstance(HomeActivity.this).getService();
											if (audioPlayer != null) {
												audioPlayer.saveLastQueue();
											}
										} catch (Exception e) {
										}
										HomeActivity.this.finish();
										System.exit(1);
									}
								}).setNegativeButton(getResources().getString(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setTitle("Talrator").setIcon(R.drawable.yzk48).create().show();
			} catch (Exception e2) {
			}
			b = true;
		} else {
			b = super.onKeyLongPress(keyCode, event);
		}
		return b;
	}

	/**
	 * Opens from a carousel's edit button and reads the carousel key from the button's tag. The
	 * negative button deletes: it removes the view and the order entry at the same index, keeping
	 * the two aligned.
	 */
	private class EditCarouselClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			final String carouselKey = (String) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle(v.getContext().getResources().getString(R.string.change_carousel));
			CharSequence[] carousels = Carousel.getPossibleCarousel(getResources());
			builder.setNegativeButton(v.getContext().getResources().getString(R.string.delete_carousel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					View v = carouselHolder.findViewWithTag(carouselKey);
					int viewPos = carouselHolder.indexOfChild(v);
					if (viewPos < 0) {
						viewPos = 0;
					}
					try {
						carouselHolder.removeView(v);
						carouselOrder.remove(viewPos);
						Log.v("REMOVE", "Remove which" + which + " viewPos" + viewPos);
					} catch (Exception e) {
					}
				}
			});
			int previousType = getBasicType(carouselKey);
			// The list is in type order, so type t sits at index t-1 and the current type is
			// preselected; for example, key "5:3" preselects index 4.
			builder.setSingleChoiceItems(carousels, previousType - 1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int toAdd = which + 1;
					// A non-special type that is already in the stack is refused with a toast, so
					// each of those types appears at most once.
					if (!isSpecialCarousel(toAdd)) {
						for (int i = 0; i < carouselOrder.size(); i++) {
							if (carouselOrder.get(i).contentEquals(toAdd + ":0")) {
								String existing_carousel = getResources().getString(R.string.existing_carousel);
								Toast.makeText(HomeActivity.this, existing_carousel, Toast.LENGTH_LONG).show();
								dialog.dismiss();
								return;
							}
						}
					}
					View v = carouselHolder.findViewWithTag(carouselKey);
					int viewPos = carouselHolder.indexOfChild(v);
					if (viewPos < 0) {
						dialog.dismiss();
					} else {

						CarouselScroller scroller;
						// The old view is removed first. For a special type,
						// createNewSelectionForNewCarousel then fills the same index or drops the
						// entry if no new carousel is made; for other types, the key is replaced
						// in place and a new view goes into the freed slot.
						carouselHolder.removeView(v);
						if (isSpecialCarousel(toAdd)) {
							createNewSelectionForNewCarousel(toAdd, viewPos);
						} else {
							carouselOrder.set(viewPos, toAdd + ":0");
							scroller = addCarousel(toAdd, viewPos, 0);
							Log.v("CAROUSELMAP PUT", "CAROUSEL MAP PUT " + toAdd + ":0");
							carouselMap.put(toAdd + ":0", scroller);
							updateCarousel(toAdd + ":0", viewPos, scroller);
							saveCarousels();
						}
						dialog.dismiss();
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Same type list as the edit dialog but with nothing preselected; a new carousel is always
	 * appended at the end of the stack.
	 */
	private class AddCarouselClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle("Change Carousel Type");
			CharSequence[] carousels = Carousel.getPossibleCarousel(getResources());
			Log.v("add carousel clicked", "add carousel clicked");

			builder.setSingleChoiceItems(carousels, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int toAdd = which + 1;
					if (!isSpecialCarousel(toAdd)) {
						for (int i = 0; i < carouselOrder.size(); i++) {
							if (carouselOrder.get(i).contentEquals(toAdd + ":0")) {
								String existing_carousel = getResources().getString(R.string.existing_carousel);
								Toast.makeText(HomeActivity.this, existing_carousel, Toast.LENGTH_LONG).show();
								dialog.dismiss();
								return;
							}
						}
					}
					Log.v("add carousel clicked", "adding carousel " + toAdd + " in pos :" + (carouselOrder.size() - 1));
					// The size before the add is the index the new key gets when it is added
					// further down.
					int pos = carouselOrder.size();
					if (isSpecialCarousel(toAdd)) {
						createNewSelectionForNewCarousel(toAdd, -1);
					} else {
						CarouselScroller scroller = addCarousel(toAdd, pos, 0);
						updateCarousel(toAdd + ":0", pos, scroller);
						carouselOrder.add(toAdd + ":0");
						carouselMap.put(toAdd + ":0", scroller);
						saveCarousels();
					}
					dialog.dismiss();

				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Parses the "Table" array. Each album becomes a Song holding the album image in mediaUrl, the
	 * album name in the artist name, and the artist in the album artist name; the list is then
	 * stored on User. Any missing field throws, and the whole list is dropped with a log message.
	 */
	private class ManageFavoriteAlbums implements ApiManager.OnResultCallback {

		@Override
		public void OnResult(String json) {
			try {
				Log.d("favorite album", "retrieving albums");

				JsonElement jTable = ApiResults.getTable(json);

				JsonArray jAlbums = jTable.getAsJsonArray();
				ArrayList<Song> albums = new ArrayList<Song>();
				for (JsonElement a : jAlbums) {
					JsonObject album = a.getAsJsonObject();
					String albumName = album.get("albumName").getAsString();
					String url = album.get("albumImage300").getAsString();
					Song s = new Song();
					s.setmediaUrl(url);
					s.setArtistName(albumName);
					s.setAlbumArtistName(album.get("artistName").getAsString());
					albums.add(s);
				}
				User.getInstance().setFavoriteAlbums(albums);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("favorite album", "retrieving albums failed");
			}
		}
	}

	/**
	 * Plays the first returned cloud song as a one-song queue and opens the player. A null list is
	 * only logged; an empty list makes get(0) throw, and that exception is printed.
	 */
	private class GetCloudSong implements ApiResults.SongListHandler {
		@Override
		public void updateList(ArrayList<Song> list) {
			if (list == null) {
				Log.d("deeplinking", "no result");
			} else {
				try {
					Log.d("deeplinking", "deeplinking");
					Song song = list.get(0);
					ArrayList<Song> songs = new ArrayList<Song>();
					songs.add(song);
					PlayerService.getInstance(HomeActivity.this).getService().loadingLastQueue = false;
					tellActivityToPlayMusic(songs, 0);
					Intent intent = new Intent(HomeActivity.this, PlayerActivity.class);
					intent.putExtra("title", song.getTitle());
					intent.putExtra("artist", song.getArtistName());
					intent.putExtra("image", song.getmediaUrl());
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
