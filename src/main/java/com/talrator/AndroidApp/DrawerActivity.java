/*
 * Serves as the base screen for the app's pages: it holds a sliding navigation drawer, an ad
 * banner and a bottom "now playing" bar around a content frame that subclasses fill. onCreate
 * wires every drawer item to one click listener, which starts the target screen with an "activity"
 * extra; that screen reads the extra back as its selectedActivity to know which item it stands
 * for. onResume looks up the player service, refreshes the bottom bar and registers a broadcast
 * receiver that onPause unregisters; each matching broadcast runs updateBottomPlayer again. Play
 * requests go to the local player through PlayerHelper or, in remote mode, are turned into JSON
 * and pushed through ApiManager.
 */
package com.talrator.AndroidApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import api.ApiManager;
import api.ApiManager.OnResultCallback;
import api.NetworkHelper;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.wizard.WizardActivity;

import java.util.ArrayList;

import model.RemoteTrack;
import model.Song;

import player.PlayAudio;
import player.PlayerHelper;
import player.PlayerService;

import utils.ActivityCanPlay;
import utils.User;
import utils.Utils;
import utils.YZConfig;

import youtube.FullscreenYoutube;

public class DrawerActivity extends ActionBarActivity implements ActivityCanPlay {

	private DrawerClickListener drawerClickListener;
	private LinearLayout homeItem;
	private LinearLayout browseItem;
	private LinearLayout playlistItem;
	private LinearLayout friendsItem;
	private LinearLayout settingsItem;
	private LinearLayout userItem;
	private LinearLayout helpItem;
	private LinearLayout quickTourItem;
	private LinearLayout messagesItem;
	private TextView userProfile;
	private ImageView userProfilePic;
	private ImageView userProfileVip;
	private CustomDrawerLayout mDrawerLayout;
	private LinearLayout mDrawerContent;
	private AdView adview;
	/**
	 * Id of the drawer item this screen stands for. It is compared with clicked view ids to tell a
	 * re-click of the current item from a move to another screen.
	 */
	private int selectedActivity;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Content container that subclasses fill. It is shifted as the drawer slides, and the bottom
	 * bar and remote views are looked up inside it.
	 */
	protected FrameLayout frame;
	protected boolean bottomPadding;
	/**
	 * Gates handleClicks. It is set true in onCreate, so a subclass must call setCanPlay(false)
	 * before onResume to keep the bottom bar unwired.
	 */
	private boolean canPlay;
	private View playerView;
	private ImageView bottomPlay;
	private RelativeLayout playerLayout;
	/**
	 * Player service cached from PlayerService; it can be null until the service is available, so
	 * each user fetches it again when null.
	 */
	private PlayAudio service;
	/**
	 * Start x of the next TranslateAnimation on the animation path of the slide handler; without
	 * it each slide step would jump back to 0.
	 */
	private float lastTranslate = 0.0f;
	private final int REQUEST_READ_PHONE_STATE = 1;
	private boolean wasPlaying = false;
	private DataUpdateReceiver dataUpdateReceiver;
	private ProgressBar bottomProgress;
	private boolean askedToGoToPlayer = false;
	/**
	 * Audio URL filled in asynchronously by playYoutubeFullScreen and read in onActivityResult; it
	 * stays null or stale until the reply arrives.
	 */
	private String youtubeLink;
	/**
	 * Request code that pairs the fullscreen video launch with its result in onActivityResult.
	 */
	private static final int YOUTUBE_CODE = 42;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);
		bottomPadding = false;
		// A screen started without the extra counts as home. For example, a drawer tap on Browse
		// puts drawer_browse_item in the extra, so BrowseActivity gets that id here.
		if (getIntent().hasExtra("activity")) {
			selectedActivity = getIntent().getExtras().getInt("activity");
		} else {
			selectedActivity = R.id.drawer_home_item;
		}
		// Ad setup failures are swallowed so the screen still builds without a banner; VIP users
		// keep the view but it is hidden.
		try {
			adview = Utils.getAdMobView(this);
			if (User.getInstance().isUserVip()) {
				adview.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
		mDrawerLayout = (CustomDrawerLayout) findViewById(R.id.giga_drawer_layout);
		mDrawerContent = (LinearLayout) findViewById(R.id.drawer_content);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_action_menubars, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
				super.onDrawerClosed(view);
			}

			@SuppressLint("NewApi")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Content moves by drawer width times slide offset, e.g. a 300 px drawer at offset
				// 0.5 shifts the frame 150 px, so the content travels alongside the drawer.
				float moveFactor = (mDrawerContent.getWidth() * slideOffset);

				// On API 9 and up the frame is moved directly. Otherwise a zero-length animation
				// with fill-after moves it from the last position, which is why lastTranslate is
				// updated.
				if (Build.VERSION.SDK_INT >= 9) {
					frame.setTranslationX(moveFactor);
				} else {
					TranslateAnimation anim = new TranslateAnimation(
							lastTranslate, moveFactor, 0.0f, 0.0f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					frame.startAnimation(anim);

					lastTranslate = moveFactor;
				}
			}
		};
		// frame is assigned before the toggle is attached as drawer listener on the next line, so
		// onDrawerSlide never sees it null.
		frame = (FrameLayout) findViewById(R.id.content_frame);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		drawerClickListener = new DrawerClickListener();
		homeItem = (LinearLayout) findViewById(R.id.drawer_home_item);
		browseItem = (LinearLayout) findViewById(R.id.drawer_browse_item);
		playlistItem = (LinearLayout) findViewById(R.id.drawer_libraries_item);
		friendsItem = (LinearLayout) findViewById(R.id.drawer_friends_item);
		messagesItem = (LinearLayout) findViewById(R.id.drawer_messages_item);
		
		
		settingsItem = (LinearLayout) findViewById(R.id.drawer_settings_item);
		userItem = (LinearLayout) findViewById(R.id.drawer_name_item);
		helpItem = (LinearLayout) findViewById(R.id.drawer_help_item);
		quickTourItem = (LinearLayout) findViewById(R.id.drawer_quick_tour);
		
		
		// One shared listener handles all items and dispatches on the clicked view's id.
		homeItem.setOnClickListener(drawerClickListener);
		browseItem.setOnClickListener(drawerClickListener);
		playlistItem.setOnClickListener(drawerClickListener);
		friendsItem.setOnClickListener(drawerClickListener);
		messagesItem.setOnClickListener(drawerClickListener);
		settingsItem.setOnClickListener(drawerClickListener);
		userItem.setOnClickListener(drawerClickListener);
		helpItem.setOnClickListener(drawerClickListener);
		quickTourItem.setOnClickListener(drawerClickListener);
		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The home icon view may not be found, so its padding is only set when it exists.
		View view = getWindow().getDecorView().findViewById(android.R.id.home);
		if (view != null) {
			view.setPadding(20, 0, 20, 0);
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		canPlay = true;
		userProfile = (TextView) findViewById(R.id.drawer_profile_name);
		userProfilePic = (ImageView) findViewById(R.id.drawer_profile_pic);
		userProfileVip = (ImageView) findViewById(R.id.drawer_profile_vip);
		// Profile first, then visibility; the second call hides the profile views again when
		// offline.
		setupUserProfile();
		setupVisibility();
	}

	/**
	 * Offline, items that need the network and the profile views are hidden. Online they are
	 * shown, but the profile views only when the user is connected; otherwise they keep what
	 * setupUserProfile set.
	 */
	private void setupVisibility() {
		if (NetworkHelper.isInternetAvailable(getApplicationContext()) == false) {
			browseItem.setVisibility(View.GONE);
			friendsItem.setVisibility(View.GONE);
			helpItem.setVisibility(View.GONE);
			userProfile.setVisibility(View.GONE);
			userProfilePic.setVisibility(View.GONE);
		} else {
			browseItem.setVisibility(View.VISIBLE);
			friendsItem.setVisibility(View.VISIBLE);
			helpItem.setVisibility(View.VISIBLE);
			if (User.getInstance().isConnected()) {
				userProfile.setVisibility(View.VISIBLE);
				userProfilePic.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
	    // Search is only offered online. The item carries an intent for SearchActivity, and
	    // onOptionsItemSelected hands it to super, which lets the framework launch that intent.
	    MenuItem mSearch = menu.findItem(R.id.action_search);
	    if (NetworkHelper.isInternetAvailable(this)) {
			mSearch.setVisible(true);
		} else {
			mSearch.setVisible(false);
		}
	    Intent intent = new Intent(this, SearchActivity.class);
	    mSearch.setIntent(intent);
		return true;
	}

	/**
	 * Only takes effect if called before onResume, where handleClicks reads the flag.
	 */
	protected void setCanPlay(boolean b) {
		this.canPlay = b;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playback queue whenever the screen stops, as long as the service was found.
		if (service != null) {
			service.saveLastQueue();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		switch (item.getItemId()) {
		// The home button toggles the drawer; every other item goes to the superclass.
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mDrawerContent)) {
				mDrawerLayout.closeDrawer(mDrawerContent);
			} else {
				mDrawerLayout.openDrawer(mDrawerContent);
			}
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	/**
	 * Shows a non-cancelable login prompt. Yes opens MainActivity; No only closes the drawer,
	 * which the callers skip because they return right after calling this.
	 */
	private void needToConnect() {
		AlertDialog.Builder mustLoginDialog = new AlertDialog.Builder(this);
		mustLoginDialog
				.setMessage(
						getResources().getString(R.string.yz_must_connect))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.button_positive),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										DrawerActivity.this, MainActivity.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mDrawerLayout.closeDrawer(mDrawerContent);
							}
						}).create().show();
	}

	/**
	 * Decides per tap whether to switch pages inside FriendsActivity, ignore a re-click, or start
	 * another screen. The drawer is then closed.
	 */
	private class DrawerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A friend's profile is started with the friends item too; there both items open the
			// own profile.
			boolean friendsProfile = selectedActivity == R.id.drawer_friends_item
					&& !getIntent().getStringExtra("userId").equals(User.getInstance().getId());
			// A tap on the item of the current screen, not counting a friend's profile, where both
			// profile items count as new targets.
			boolean same = selectedActivity == v.getId() && !friendsProfile;

			// Both the name and friends items open FriendsActivity, so while on one's own
			// FriendsActivity the tap only moves its page (0 for the profile, 3 for friends). The
			// cast requires this screen to be a FriendsActivity whenever selectedActivity is the
			// friends item.
			if (!friendsProfile && (selectedActivity == R.id.drawer_friends_item || selectedActivity == R.id.drawer_name_item)
					&& (v.getId() == R.id.drawer_friends_item || v.getId() == R.id.drawer_name_item)) {
				FriendsActivity friends = (FriendsActivity) DrawerActivity.this;
				if (v.getId() == R.id.drawer_name_item) {
					friends.updatePos(0);
				} else if (v.getId() == R.id.drawer_friends_item) {
					friends.updatePos(3);
				}
			} else if (same  && selectedActivity != R.id.drawer_home_item) {

			} else {
				// Each target gets the "activity" extra so its selectedActivity matches the tapped
				// item.
				Intent intent = null;
				User usr = User.getInstance();
				switch (v.getId()) {
				case R.id.drawer_home_item:
					intent = new Intent(DrawerActivity.this, HomeActivity.class);
					intent.putExtra("activity", R.id.drawer_home_item);
					break;
				case R.id.drawer_browse_item:
					Log.i("DRAWER", "clicked browse");
					intent = new Intent(DrawerActivity.this,
							BrowseActivity.class);
					intent.putExtra("activity", R.id.drawer_browse_item);
					break;
				case R.id.drawer_libraries_item:
					// Libraries and friends need a logged-in user; the early return leaves the
					// drawer open behind the login dialog.
					if (!User.getInstance().isConnected()) {
						needToConnect();
						return;
					}
					intent = new Intent(DrawerActivity.this,
							LibraryActivity.class);
					intent.putExtra("activity", R.id.drawer_libraries_item);
					break;
				case R.id.drawer_friends_item:
					if (!User.getInstance().isConnected()) {
						needToConnect();
						return;
					}
					intent = new Intent(DrawerActivity.this,
							FriendsActivity.class);
					intent.putExtra("activity", R.id.drawer_friends_item);
					intent.putExtra("viewFriends", true);
					intent.putExtra("userId", usr.getId());
					intent.putExtra("provider", usr.getProvider());
					intent.putExtra("name",
							usr.getFirstName() + " " + usr.getLastName());
					break;
				case R.id.drawer_messages_item:
					intent = new Intent(DrawerActivity.this,
							ConversationsActivity.class);
					intent.putExtra("activity", R.id.drawer_messages_item);
					break;
				case R.id.drawer_settings_item:
					intent = new Intent(DrawerActivity.this,
							SettingsActivity.class);
					intent.putExtra("activity", R.id.drawer_settings_item);
					break;
				// The own profile is tagged with the friends item id, so FriendsActivity treats
				// both drawer items as its own.
				case R.id.drawer_name_item:
					intent = new Intent(DrawerActivity.this,
							FriendsActivity.class);
					intent.putExtra("activity", R.id.drawer_friends_item);
					intent.putExtra("myProfile", true);
					intent.putExtra("userId", usr.getId());
					intent.putExtra("provider", usr.getProvider());
					intent.putExtra("name",
							usr.getFirstName() + " " + usr.getLastName());
					break;
				case R.id.drawer_help_item:
					intent = new Intent(DrawerActivity.this,
							HelpActivity.class);
					intent.putExtra("activity", R.id.drawer_help_item);
					break;
				case R.id.drawer_quick_tour:
					intent = new Intent(DrawerActivity.this,
							WizardActivity.class);
					intent.putExtra("activity", R.id.drawer_quick_tour);
					break;
					
				default:
					break;
				}
				// REORDER_TO_FRONT brings an existing instance of the target forward instead of
				// stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			mDrawerLayout.closeDrawer(mDrawerContent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered on every onResume, so it is unregistered here; the exception
		// from unregistering a receiver that was not registered is swallowed.
		if (adview != null)
			adview.pause();
		try {
			if (dataUpdateReceiver != null)
				unregisterReceiver(dataUpdateReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * The VIP badge is hidden first and shown only for a connected VIP user online. Offline or
	 * logged out, name and picture are hidden.
	 */
	public void setupUserProfile() {
		User usr = User.getInstance();
		userProfileVip.setVisibility(View.GONE);
		if (usr.isConnected()
				&& NetworkHelper.isInternetAvailable(getApplicationContext())) {
			userProfile.setVisibility(View.VISIBLE);
			userProfilePic.setVisibility(View.VISIBLE);
			if (usr.isUserVip()) {
				userProfileVip.setVisibility(View.VISIBLE);
			}
			userProfile.setText(usr.getFirstName());
			String imgPath = User.getInstance().getImgPath();

			if (imgPath != null) {
				try {
					Log.v("profilepic", User.getInstance().getImgPath());
					ImageLoader imageLoader = ImageLoader.getInstance();
					// For the facebook provider a width parameter is appended to the picture URL.
					// Image loading errors are swallowed so the drawer still shows.
					if (usr.getProvider() != null
							&& usr.getProvider().compareToIgnoreCase(
									"facebook") == 0) {
						imageLoader.displayImage(imgPath + "&width=200", userProfilePic);
					} else {
						imageLoader.displayImage(imgPath, userProfilePic);
					}
				} catch (Exception e) {

				}
			}
		} else {
			userProfile.setVisibility(View.GONE);
			userProfilePic.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the bottom bar when canPlay is set. The frame is expected to contain player_bottom
	 * with bottom_play and loading_bar inside it.
	 */
	private void handleClicks() {
		if (canPlay) {
			playerView = frame.findViewById(R.id.player_bottom);
			playerLayout = (RelativeLayout) frame
					.findViewById(R.id.player_layout);
			service = PlayerService.getInstance(getApplicationContext())
					.getService();
			bottomPlay = (ImageView) playerView.findViewById(R.id.bottom_play);
			bottomPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The service may have been bound after handleClicks ran. Without it the tap
					// does nothing.
					if (service == null)
						service = PlayerService.getInstance(getApplicationContext()).getService();
					if (service == null)
						return;
					// The icon shows the state after the toggle: while playing it becomes the play
					// icon, since the next call pauses.
					if (service.isPlaying())
						bottomPlay.setImageResource(R.drawable.ic_action_play);
					else
						bottomPlay.setImageResource(R.drawable.ic_action_pause);
					service.togglePlayPause();
				}
			});
			bottomProgress = (ProgressBar) playerView
					.findViewById(R.id.loading_bar);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Failures here are swallowed. If handleClicks throws, bottomPlay stays null and the
		// bottom-bar refresh below is skipped.
		try {
			handleClicks();
			if (adview != null)
				adview.resume();
			if (User.getInstance().isConnected() == false)
				MyApplication.retrieveUserAccount(this);
		} catch (Exception e) {

		}
		setupUserProfile();
		setupVisibility();
		// The bar is only refreshed when handleClicks wired it.
		if (bottomPlay != null) {

			if (service == null) {
				service = PlayerService.getInstance(getApplicationContext())
						.getService();
			}
			if (service != null) {
				updateBottomPlayer(((MyApplication) getApplication())
						.getNowPlaying());
			}
			if (service != null && service.isPlaying()) {
				this.bottomPlay.setImageResource(R.drawable.ic_action_pause);
			} else {
				this.bottomPlay.setImageResource(R.drawable.ic_action_play);
			}
			if (service != null) {
				// While loading, the play button is hidden; the progress bar keeps the visibility
				// updateBottomPlayer gave it.
				if (service.isLoading() == false) {
					bottomProgress.setVisibility(View.GONE);
					bottomPlay.setVisibility(View.VISIBLE);
				} else {
					bottomPlay.setVisibility(View.GONE);
				}
			}
		}
		// One receiver instance is reused across resumes; it is registered here and unregistered
		// in onPause.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(PlayerActivity.UPDATE_SMALL_PLAYER);
		registerReceiver(dataUpdateReceiver, intentFilter);
		
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity itself.
		if (adview != null)
			adview.destroy();
		super.onDestroy();
	}

	@Override
	public void tellActivityCarouselClicked(int carouselType, int special,
			int pos) {

	}

	/**
	 * Sends the part of the queue from position onward to the remote player as JSON. For a queue
	 * of 5 songs and position 2, songs 2, 3 and 4 are sent, numbered 1, 2 and 3 by index. The
	 * reply is ignored.
	 */
	public static void pushRemoteQueue(Context ctx, ArrayList<Song> queue,
			int position) {
		int i = 0;
		int index =1;
		ArrayList<RemoteTrack> remoteQueue = new ArrayList<RemoteTrack>();
		for (Song s : queue) {
			// i counts every song, while index counts only the tracks sent and starts at 1.
			if (i >= position) {
				RemoteTrack track = new RemoteTrack();
				track.setVideoid(s.getGuid());
				// The title is "Artist - Title", or the bare title when the artist is null or
				// empty.
				if (s.getArtistName() != null
						&& s.getArtistName().contentEquals("") == false) {
					track.setVideotitle(s.getArtistName() + " - "
							+ s.getTitle());
				} else {
					track.setVideotitle(s.getTitle());
				}
				track.setDuration(s.getLength());
				track.setImgurl(s.getmediaUrl());
				track.setDatasource(s.getSource());
				// Cloud sources also carry the guid as cloud id and the data URI as url.
				if (s.getSource().contentEquals("DropBox")
						|| s.getSource().contentEquals("GoogleDrive")) {
					track.setCloudfsid(s.getGuid());
					track.setVideoid(s.getGuid());
					track.setUrl(s.getDataURI());
				}
				// web and local tracks get a numbered video id instead of their guid, e.g. the
				// third track sent gets "YZKTOP_POP_3".
				if (track.getDatasource().contentEquals("web")
						|| track.getDatasource().contentEquals("local")) {
					track.setVideoid("YZKTOP_POP_"+index);
				}
				
				index++;
				remoteQueue.add(track);
			}
			i++;
		}
		Gson gson = new Gson();
		String jsonSongs = gson.toJson(remoteQueue);
		Log.d("pushQueue", jsonSongs);
		ApiManager.RemoteControlPushQueue(ctx, new OnResultCallback() {

			@Override
			public void OnResult(String val) {
			}
		}, jsonSongs, User.getInstance());
	}

	@Override
	public void tellActivityToPlayMusic(ArrayList<Song> songs, int clickedPosition) {
		// A null list or an out-of-range position is ignored. The bar is updated first, then the
		// queue goes to the remote player or starts locally.
		if (clickedPosition >= 0 && songs != null
				&& clickedPosition < songs.size()) {
			Song s = songs.get(clickedPosition);
			updateBottomPlayer(s);
			if (((MyApplication) getApplication()).isInRemoteMode()) {
				Log.d("remote", "remote send queue");
				 pushRemoteQueue(this, songs, clickedPosition);
			} else {
				PlayerHelper.playQueue(getApplicationContext(), songs, clickedPosition);
			}
		}
	}

	@Override
	public void tellActivityToPlayMusicFromPlaylist(ArrayList<Song> songs, int position, String playlistId) {
		if (position >= 0 && songs != null && position < songs.size()) {
			Song s = songs.get(position);
			updateBottomPlayer(s);
			if (((MyApplication) getApplication()).isInRemoteMode()) {
				Log.d("remote", "remote send queue");
				 pushRemoteQueue(this, songs, position);
			} else {
				PlayerHelper.playQueueFromPlaylist(getApplicationContext(), songs, position, playlistId);
			}
		}
		
	}

	@Override
	public void hideBottomBar() {
		// Hiding only happens when the bar was wired by handleClicks.
		if (playerView != null) {
			playerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showBottomBar() {

		Log.d("lastqueue", "show bottom bar");
		// The bar is only shown when something is playing and the bar view exists.
		Song s = ((MyApplication) getApplication()).getNowPlaying();
		if (s != null && playerView != null) {
			Log.d("lastqueue", "showing the player view");
			playerView.setVisibility(View.VISIBLE);
		} else {
			Log.d("lastqueue", "something is null");
		}
	}

	/**
	 * Opens PlayerActivity for the current song with its title, artist and image as extras,
	 * sliding up, and records that the player was asked for.
	 */
	private class onBottomPlayerClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			Song s = ((MyApplication) getApplication()).getNowPlaying();
			Intent intent = new Intent(DrawerActivity.this,
					PlayerActivity.class);
			if (s != null) {
				intent.putExtra("title", s.getTitle());
				intent.putExtra("artist", s.getArtistName());
				intent.putExtra("image", s.getmediaUrl());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			askedToGoToPlayer = true;
			overridePendingTransition(R.anim.slide_in_up,
					R.anim.slide_out_up);
		}
	}

	/**
	 * Swaps the local bar for the remote controls. Each button sends its fixed command string
	 * through ApiManager and ignores the reply.
	 */
	private void handleRemoteMode() {
		frame.findViewById(R.id.player_layout).setVisibility(View.GONE);
		frame.findViewById(R.id.remote_layout).setVisibility(View.VISIBLE);
		View play = frame.findViewById(R.id.remote_play);
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ApiManager.RemoteControlAction(DrawerActivity.this,
						new OnResultCallback() {

							@Override
							public void OnResult(String val) {
							}
						}, "DOPLAY", User.getInstance());
			}
		});
		View pause = frame.findViewById(R.id.remote_pause);
		pause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ApiManager.RemoteControlAction(DrawerActivity.this,
						new OnResultCallback() {

							@Override
							public void OnResult(String val) {
							}
						}, "DOPAUSE", User.getInstance());
			}
		});
		View next = frame.findViewById(R.id.remote_next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ApiManager.RemoteControlAction(DrawerActivity.this,
						new OnResultCallback() {

							@Override
							public void OnResult(String val) {
							}
						}, "NEXT", User.getInstance());
			}
		});
		View previous = frame.findViewById(R.id.remote_previous);
		previous.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ApiManager.RemoteControlAction(DrawerActivity.this,
						new OnResultCallback() {

							@Override
							public void OnResult(String val) {
							}
						}, "PREVIOUS", User.getInstance());
			}
		});

		final SeekBar volume = (SeekBar) frame.findViewById(R.id.remote_volume);
		// Volume is sent once, when the user lets go of the bar, as the bar's progress value.
		volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("remote", "volume to " + volume.getProgress());
				ApiManager.RemoteControlVolume(DrawerActivity.this,
						new OnResultCallback() {

							@Override
							public void OnResult(String val) {
							}
						}, volume.getProgress(), User.getInstance());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		// Closing leaves remote mode and hides the remote controls; the local bar layout is shown
		// again on the next updateBottomPlayer.
		View closeRemote = frame.findViewById(R.id.remote_close);
		closeRemote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((MyApplication) getApplication()).setInRemoteMode(false);
				frame.findViewById(R.id.remote_layout)
						.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Does nothing without a song or a wired bar. Otherwise it shows the bar and fills it, or the
	 * remote controls in remote mode.
	 */
	public void updateBottomPlayer(Song s) {
		if (s != null && playerView != null) {
			((MyApplication) getApplication()).showBottomBar();
			ListView list = (ListView) frame.findViewById(android.R.id.list);
			if (list != null) {
				// The list gets bottom padding equal to the bar height so its last rows are not
				// covered; before the bar is laid out its height is 0. The height is also stored
				// on the application.
				list.setPadding(0, 0, 0, playerView.getHeight());
				bottomPadding = true;
				((MyApplication) getApplication()).bottomBarHeight = playerView
						.getHeight();
			}
			playerView.setVisibility(View.VISIBLE);
			if (((MyApplication) getApplication()).isInRemoteMode()) {
				// Use remote mode layout with control mote
				handleRemoteMode();
			} else {
				playerLayout.setOnClickListener(new onBottomPlayerClicked());
				frame.findViewById(R.id.player_layout).setVisibility(
						View.VISIBLE);
				frame.findViewById(R.id.remote_layout).setVisibility(View.GONE);
				TextView title = (TextView) playerView
						.findViewById(R.id.song_title);
				title.setText(s.getTitle());
				TextView artistName = (TextView) playerView
						.findViewById(R.id.artist_name);
				artistName.setText(s.getArtistName());
				ImageView albumCover = (ImageView) playerView
						.findViewById(R.id.album_cover);
				// Without a media URL the album cover falls back to a built-in drawable; the image
				// loader is set up first if needed.
				if (s.getmediaUrl() != null && !s.getmediaUrl().isEmpty()) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					if (imageLoader.isInited()== false)
						YZConfig.initImgLoader(this);
					imageLoader.displayImage(s.getmediaUrl(), albumCover);
				} else {
					albumCover.setImageDrawable(getResources().getDrawable(
							R.drawable.vynil));
				}
				if (service != null && service.isPlaying()) {
					bottomPlay.setImageResource(R.drawable.ic_action_pause);
				} else {
					bottomPlay.setImageResource(R.drawable.ic_action_play);
				}
				// The play button is hidden here and the progress bar is shown while loading;
				// onResume and the receiver show the button again when the service is not loading.
				bottomPlay.setVisibility(View.GONE);
				if (bottomProgress != null && service != null && service.isLoading()) {
					bottomProgress.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Pauses local playback, opens the song in fullscreen video for a result, and at the same time
	 * asks for the song's audio URL so it can be played once the video returns.
	 */
	protected void playYoutubeFullScreen(Song s) {
		((MyApplication) getApplication()).setNowPlaying(s);
		if (service.isPlaying()) {
			service.pause();
		}
		Intent intent = new Intent(this, FullscreenYoutube.class);
		intent.putExtra("song", s);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, YOUTUBE_CODE);
		ApiManager.GetYoutubeAudioUrl(this, new OnResultCallback() {

			@Override
			public void OnResult(String val) {
				// The reply may carry text around the JSON; it is cut from the first '{' through
				// the next '}', and its "audio" field becomes youtubeLink.
				String youtube = val.substring(val.indexOf('{'));
				youtube = youtube.substring(0, youtube.indexOf('}') + 1);
				JsonParser p = new JsonParser();
				JsonElement jsonElements = p.parse(youtube);
				JsonObject jObj = jsonElements.getAsJsonObject();
				youtubeLink = jObj.get("audio").getAsString();
			}
		}, s.getDataURI());

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onactivityresult", "onactivityresult drawer activity");
		// On OK, the song keeps its original URI as its video URL, takes the fetched audio URL as
		// its data URI and is played at once.
		if (requestCode == YOUTUBE_CODE && resultCode == Activity.RESULT_OK) {
			// We grab the audio and play this instead
			data.getIntExtra("time", 0);
			Song s = ((MyApplication) getApplication()).getNowPlaying();
			s.setYoutubeUrl(s.getDataURI());
			s.setDataURI(youtubeLink);
			service.playThisNow(s);
		}
	}
	

	/**
	 * Refreshes the bottom bar on each UPDATE_SMALL_PLAYER broadcast, fetching the service if it
	 * is still missing.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PlayerActivity.UPDATE_SMALL_PLAYER)) {
            	if (service == null) {
    				service = PlayerService.getInstance(getApplicationContext())
    						.getService();
    			}
            	updateBottomPlayer(((MyApplication) getApplication())
						.getNowPlaying());
            	// Play button and progress bar are shown in turn by loading state, reversing the
            	// hidden button left by updateBottomPlayer.
            	if( bottomPlay != null && bottomProgress != null) {
            		if (service != null && service.isLoading()) {
    					bottomPlay.setVisibility(View.GONE);
    					bottomProgress.setVisibility(View.VISIBLE);
    				} else {
    					bottomPlay.setVisibility(View.VISIBLE);
    					bottomProgress.setVisibility(View.GONE);
    				}
            	}
            }
        }
    }
}
