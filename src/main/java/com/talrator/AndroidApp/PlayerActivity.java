/*
 * Drives the full-screen player screen by mirroring the shared PlayAudio service and
 * MyApplication's now-playing song into the title, cover, blurred background, seek bar, queue
 * carousel and control buttons, and by sending button presses back to the service or, while
 * casting, to the VideoCastManager. Updates arrive as broadcasts: DataUpdateReceiver, registered
 * in onResume and unregistered in onPause, rebuilds the queue carousel and refreshes the song
 * view, while a local receiver refreshes the offline icon when download status changes. A Runnable
 * posted on mHandler every 500 ms updates the times and the seek bar, and resetSeekBar restarts
 * it. The cast consumer reacts to session and remote-player changes, and the chromecasting flag
 * decides where each play, pause and seek goes. onCreate must run before onResume and the
 * receivers, since they use the views it looks up.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.ApiResults.ManageYoutube;
import api.ApiResults.SongListHandler;
import api.NetworkHelper;

import carousel.Carousel;
import carousel.CarouselScroller;
import carousel.CarouselView;
import carousel.HorizontalListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;

import db.DatabaseManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

import model.Song;

import player.PlayAudio;
import player.PlayerService;

import utils.ActivityCanPlay;
import utils.OnPlaylistOptClicked;
import utils.OnSongOptClicked;
import utils.RecycleDialog;
import utils.RecycledSong;
import utils.User;
import utils.Utils;

import youtube.FullscreenYoutube;

/**
 * Implements ActivityCanPlay so that carousel items can report taps through
 * tellActivityCarouselClicked; the other callbacks of that interface have empty bodies here.
 */
public class PlayerActivity extends ActionBarActivity implements ActivityCanPlay {

	/**
	 * Tag for most log calls; showLoading also joins it with extra text.
	 */
	private static final String LOG = "PLAYER ACTIVITY";

	/**
	 * Full-screen background that receives the blurred cover bitmap from SetBitmapBackground.
	 */
	private ImageView bgView;
    /**
     * Shows the cover through ImageLoader, or the vinyl drawable as its background when a song has
     * no media URL.
     */
    private ImageView coverView;
	/**
	 * Spinner that takes the place of playBtn, the seek bar and both time labels while the service
	 * or the cast device is loading.
	 */
	private ProgressBar progressBar;
	
	/**
	 * Service handle fetched from PlayerService in onCreate, onResume and onActivityResult; it can
	 * be null when the service is not available, so most paths check it first.
	 */
	private PlayAudio playerService;
	/**
	 * Its image tracks play state: the pause icon while playing, the play icon otherwise.
	 */
	private ImageView playBtn;
	/**
	 * Audio/video toggle; its icon turns blue while the fullscreen video is in use.
	 */
	private ImageView toggleAudioVideoImg;
	
	/**
	 * Song last passed to resetViewWithSong; handlePlane, the offline button and the replace
	 * dialog read it, so it stays null until a song has been shown.
	 */
	private Song song;
	/**
	 * Static, so it outlives this activity instance: onPause stores the now-playing song here and
	 * onResume compares guids to decide whether lastDuration still belongs to the current song.
	 */
	private static Song lastSong = null;
	/**
	 * Callback handed to RecycleDialog; it is created only when the service existed in onCreate.
	 */
	private RecycledSong recycledSong;
    /**
     * Spinner that handlePlane shows in place of offlineBtn while the current song downloads.
     */
    private ProgressBar downloading;
    private ImageView offlineBtn;
    private TextView titleView;
	private TextView artistView;
	private TextView currentTime;
	private TextView timeLeft;
	private SeekBar seekBar;
	private ImageView repeatBtn;
	private ImageView shuffleBtn;
	/**
	 * Horizontal list that displays the queue carousel; its selection follows the now-playing
	 * position.
	 */
	private HorizontalListView myList;
	/**
	 * Container in the layout that addCarousel appends the inflated carousel to.
	 */
	private ViewGroup carouselHolder;
	
	/**
	 * Holds the adapter returned by addCarousel, which is the same object addCarousel stores in
	 * carouselScroller, so both fields name one adapter.
	 */
	private CarouselScroller queueCarousel;
	private CarouselScroller carouselScroller;
	/**
	 * Carousel item currently marked as clicked; every handler that marks a new item first clears
	 * the mark on this one.
	 */
	private CarouselView savedFragment;
	/**
	 * Spinner inside the inflated carousel layout; it is hidden at creation and again whenever an
	 * image finishes loading.
	 */
	private ProgressBar carouselDialog;
	
    /**
     * True while audio plays on this screen; false from the switch to fullscreen video until
     * onActivityResult reports the video player's result.
     */
    private boolean playingAudio;
	private boolean repeatClicked;
	private boolean shuffleClicked;
	/**
	 * Static track length in ms, kept across timer passes and activity instances; the timer and
	 * resetSeekBar fall back to it when neither the service nor a cast provides one, and
	 * songChanged sets it to 0.
	 */
	private static int lastDuration = 0;
	/**
	 * True between the start and the end of a seek bar drag, so the timer does not move the thumb
	 * while the user holds it.
	 */
	private boolean isUserSeeking;
	private boolean isPlaying;

    /**
     * Tracks whether the options row is shown; the settings button flips it on each tap.
     */
    private boolean optVisible;
    /**
     * Interstitial that may be shown when leaving; closing it requests a new ad and finishes the
     * activity.
     */
    private InterstitialAd interstitialBack;
    private AdView adView;

    /**
     * Set when the home action is chosen and cleared again in onPause.
     */
    private boolean askedToGoToPlayer = false;

    /**
     * Latest background task; setupImageBg cancels it while still running, and a cancelled
     * AsyncTask skips onPostExecute, so an older cover cannot replace a newer one.
     */
    private SetBitmapBackground imgWorker;
    /**
     * Loads the bitmap for a URI off the UI thread, then on the UI thread blurs it with radius 18
     * and sets it as bgView's background.
     */
    public class SetBitmapBackground extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the single URI passed by setupImageBg; a null result leaves the current
            // background unchanged.
            return Utils.getBitmapFromUri(params[0]);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final Bitmap image) {
            if (image != null) {
                // The outer catch swallows any other failure, leaving the previous background in
                // place.
                try {
                    try {
                        // The full-size image is blurred first; only when that runs out of memory
                        // is a quarter-size copy blurred instead, so a 1200x800 cover becomes
                        // 300x200 before blurring.
                        final Bitmap bg = Utils.fastblur(image, 18);
                        setBg(bgView, bg);

                    } catch (OutOfMemoryError e) {
                        final Bitmap bg = Utils.fastblur(
                                Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, false), 18);
                        setBg(bgView, bg);
                    }
                } catch (Exception e) {}

            }
        }

    }
	

	/**
	 * Broadcast action for which DataUpdateReceiver refreshes the whole view from the now-playing
	 * song.
	 */
	public static String UPDATE_SMALL_PLAYER = "14526541524";
    /**
     * Broadcast action for which DataUpdateReceiver rebuilds the queue carousel from the service
     * queue.
     */
    public static String PLAYLIST_UPDATE = "14522222";
    /**
     * Local receiver registered in onCreate for the "downloadStatusChanged" action and
     * unregistered in onDestroy; every message only refreshes the offline controls, and the
     * message extra is just logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            handlePlane();
        }
    };

	/**
	 * Created once in onResume and reused, so onPause can unregister the same instance that was
	 * registered.
	 */
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Handles both actions with two independent checks, so one intent runs whichever branch its
	 * action matches.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
        /**
         * Position from the previous small-player update, starting at -1; the list selection moves
         * only when the position changes, so repeated updates for the same song leave the user's
         * scroll alone.
         */
        private int last_pos = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Rebuilding needs the service, so without it a playlist update is ignored.
			if (intent.getAction().equals(PLAYLIST_UPDATE) && playerService != null) {
				
				ArrayList<Song> queue = playerService.getQueue();

				// Clearing and re-adding every page keeps the carousel in queue order, and a
				// single notifyDataSetChanged redraws the list afterwards.
				queueCarousel.clear();
				for (Song queued : queue) {
					queueCarousel.addPage(queued);
				}
				queueCarousel.notifyDataSetChanged();
			}
			
			if (intent.getAction().equals(UPDATE_SMALL_PLAYER)) {
                // The song comes from MyApplication, not from the intent; only the pos extra is
                // read from the broadcast.
                final Song s = ((MyApplication) getApplication()).getNowPlaying();
                // Errors from resetViewWithSong, such as views not yet created, are swallowed so
                // the carousel and button updates below still run.
                try {
                    resetViewWithSong(s);
                } catch (Exception e) {}
				isPlaying = true;

				// The sender must attach extras to this action; a missing pos key reads as 0.
				int pos = intent.getExtras().getInt("pos");

				if (savedFragment != null) {
					Log.v("blue", "receive set clicked false et true " + savedFragment.pos + " and pos is"+pos);
					savedFragment.setClicked(false);
				}
				
				// A negative position leaves no item marked; -1 clears the previous mark without
				// choosing a new one.
				if (pos >= 0) {
					savedFragment = (CarouselView) carouselScroller.getItem(pos);
					savedFragment.setClicked(true);
				}

                // The first update always selects, since last_pos starts at -1 and the positions
                // compared are those sent in earlier broadcasts.
                if (last_pos != pos) {
                    myList.setSelection(pos);
                }
                last_pos = pos;

				// A non-empty media URL gives a blurred background; otherwise the cover view falls
				// back to the vinyl drawable.
				if (s.getmediaUrl() != null && !s.getmediaUrl().isEmpty())
					setupImageBg(s.getmediaUrl());
				else {
                    setBg(coverView, PlayerActivity.this.getResources()
                            .getDrawable(R.drawable.vynil));
				}

				Log.v("DATA UPDATE RECEIVER", "IMAGE = PAUSE");
				// While the service plays, the timer is restarted and the pause icon shown;
				// otherwise the play icon is shown.
				if (playerService.isPlaying()) {

					resetSeekBar();
					playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);
					if (progressBar != null) {
						// showLoading replaces this false with the service's own loading flag, so
						// the spinner hides only when the service has finished loading.
						showLoading(false);
					}
				} else {
					playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
				}
			}
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * True while a cast session is connected; onApplicationConnected and onResume set it and
     * chromecastDisconnected clears it. Play, pause, seek and the timer read it to choose between
     * the local service and the cast device.
     */
    public boolean chromecasting;
    /**
     * Sets the play icon first, then pauses the cast device, or locally calls togglePlayPause; the
     * play button calls this only when the service or the remote player reports playing, so the
     * toggle moves from playing to paused.
     */
    public void pauseChromecastSong() {
        isPlaying = false;
        playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
        if (!chromecasting) {
            playerService.togglePlayPause();
        } else {
            try {
                mVideoCastManager.pause();
            } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
                // Any cast failure here is treated as a lost session and hands playback back to
                // the device.
                chromecastDisconnected();
            }
        }
    }

    /**
     * Resumes the remote player only; the local service and the play icon are left as they are,
     * and an IllegalStateException from the manager is ignored.
     */
    public void resumeChromecastSong() {
        try {
            mVideoCastManager.play();
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
            chromecastDisconnected();
        } catch (IllegalStateException e) {}
    }

    /**
     * Counterpart of pauseChromecastSong: sets the pause icon and isPlaying first, then toggles
     * the local service or tells the cast device to play.
     */
    private void playSong() {
        playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);
        isPlaying = true;
        if (!chromecasting) {
            playerService.togglePlayPause();
        } else {
            try {
                mVideoCastManager.play();
            } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
                chromecastDisconnected();
            } catch (IllegalStateException e) {}
        }
    }

    /**
     * Each call starts a new SetBitmapBackground for the given URI after cancelling a previous one
     * that has not finished.
     */
    private void setupImageBg(String image) {
        if (imgWorker != null && imgWorker.getStatus() != AsyncTask.Status.FINISHED) {
            imgWorker.cancel(true);
        }
        imgWorker = new SetBitmapBackground();
        imgWorker.execute(image);
    }

    /**
     * setBackground exists from API 16 (Jelly Bean); older versions use setBackgroundDrawable,
     * hence the NewApi suppression.
     */
    @SuppressLint("NewApi")
    private void setBg(View v, Bitmap bg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(new BitmapDrawable(getResources(), bg));
        } else {
            v.setBackground(new BitmapDrawable(getResources(), bg));
        }
    }

    /**
     * Same version switch for an existing drawable, used for the vinyl fallback.
     */
    @SuppressLint("NewApi")
    private void setBg(View v, Drawable bg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(bg);
        } else {
            v.setBackground(bg);
        }
    }

    /**
     * Releases the banner before super and detaches the local receiver and the cast consumer; the
     * consumer is removed under the same Play Services check that added it in onCreate.
     */
    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (!Utils.isGooglePlayServicesDisabled(this) && mVideoCastManager != null) {
           mVideoCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

	/**
	 * Registration is paired with the unregisterReceiver call in onDestroy.
	 */
	private void handleObserver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("downloadStatusChanged"));
	}
	
	/**
	 * Sets up the cast manager and the interstitial, inflates the layout, fills the title, artist
	 * and cover from the intent extras, builds the queue carousel and, only when the service is
	 * available, wires every control.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // The screen starts with the options hidden, repeat and shuffle off and isPlaying true.
        optVisible = false;

		repeatClicked = false;
		shuffleClicked = false;
		isPlaying = true;

		handleObserver(); //OBSERVER !
		
		/*
            Chromecast object
         */
        if (!Utils.isGooglePlayServicesDisabled(this)) {
            VideoCastManager.checkGooglePlayServices(this);
            mVideoCastManager = MyApplication.getVideoCastManager(this.getApplicationContext());
            // setupChromeCast must run before the next line, because it is what creates
            // mVideoCastConsumer.
            setupChromeCast();
            mVideoCastManager.addVideoCastConsumer(mVideoCastConsumer);
        }
        
        // Closing this ad requests the next one and then finishes, so once realShowAd shows it the
        // screen ends only after the user dismisses it.
        interstitialBack = new InterstitialAd(this);
        interstitialBack.setAdUnitId("YOUR_AD_UNIT_ID");

        interstitialBack.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                finish();
            }
        });

        requestNewInterstitial();

		// Views are looked up only after the layout is set; addCarousel below also needs
		// carouselHolder from it.
		setContentView(R.layout.activity_player);
		carouselHolder = (ViewGroup) findViewById(R.id.carousel_holder);
        carouselHolder.setBackgroundColor(getResources().getColor(R.color.talrator_carousel_trans));

		/*
		 * Ad mob banner
		 */
		
		adView = Utils.getAdMobView(this);
		// The banner is created in every case and only hidden for VIP users, so the pause, resume
		// and destroy calls still reach it.
		if (User.getInstance().isUserVip()) {
			adView.setVisibility(View.GONE);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
                
		String title = null;
		String artist = null;
		String image = null;

		// Title, artist and image are read only when the extras carry a title key; without it all
		// three stay null and string concatenation makes the window title "null - null".
		Bundle args = getIntent().getExtras();
		if (args != null) {

			if (args.containsKey("title")) {
				title = args.getString("title");
				artist = args.getString("artist");
				image = args.getString("image");
			}

		}

		progressBar = (ProgressBar) findViewById(R.id.activity_loading_bar);
		// playBtn is not yet found here, so showLoading only logs and changes no view.
		showLoading(false);

		bgView = (ImageView) findViewById(R.id.player_bg);

		// The same image feeds both the blurred background here and the cover below.
		if (image != null) {
			setupImageBg(image);
		}

		setTitle(artist + " - " + title);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);

		artistView = (TextView) findViewById(R.id.artist);
		artistView.setText(artist);

		coverView = (ImageView) findViewById(R.id.cover);

		// ImageLoader loads the cover into coverView; errors from it are swallowed, and with no
		// image the vinyl drawable is set as background instead.
		if (image != null && !image.isEmpty()) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			try {
				imageLoader.displayImage(image, coverView);
			} catch (Exception e) {

			}

		} else {
            setBg(coverView, getResources().getDrawable(R.drawable.vynil));
		}
		
		// 14 is passed as the carousel type, which addCarousel also uses as the list id and the
		// view tag.
		queueCarousel = addCarousel(14);

		if (playerService == null)
			playerService = PlayerService.getInstance(getApplicationContext()).getService();

		// Every control below is wired only when the service exists; otherwise playBtn, seekBar,
		// offlineBtn and the other controls stay null.
		if (playerService != null) {

			// Fills the carousel from the current service queue right after it was created.
			setCarouselTop();

			/**
			 * 
			 * Action Settings btn
			 * 
			 */
			ImageView playerOptBtn = (ImageView) findViewById(R.id.action_settings);
			playerOptBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					Log.v(LOG, "CLICKED OPT");
					
					// The options row is looked up on each tap and switched between visible and
					// invisible.
					LinearLayout options = (LinearLayout) findViewById(R.id.options);
					if (optVisible) {
						options.setVisibility(View.INVISIBLE);
						optVisible = false;
					} else {
						options.setVisibility(View.VISIBLE);
						optVisible = true;
					}
				}
			});

			/**
			 * 
			 * Replace Btn
			 * 
			 */
			ImageView replaceSongOptBtn = (ImageView) findViewById(R.id.opt_replace);
			
			/**
			 * 
			 * Song opt
			 * 
			 */
			ImageView songOptBtn = (ImageView) findViewById(R.id.action_song_options);

			// Callback for the replace dialog: the chosen version replaces the current song and
			// plays in the service, then the carousel is rebuilt from the new queue.
			recycledSong = new RecycledSong() {
				
				@Override
				public void songSelected(Song s) {
					if (playerService != null) {
						playerService.replaceAndPlaySong(s);
						ArrayList<Song> queue = playerService.getQueue();

						queueCarousel.clear();
						for (Song queued : queue) {
							queueCarousel.addPage(queued);
						}
						queueCarousel.notifyDataSetChanged();
					}
				}
			};
			
			// The replace button first asks whether to build an IntelliMix queue or pick another
			// version.
			replaceSongOptBtn.setOnClickListener(new IntelliMix());
			final PlayerActivity activity = this;
            songOptBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
                    // The now-playing song is read at tap time, so the options act on what is
                    // playing, not on the song shown when the screen opened.
                    final Song s = ((MyApplication) getApplication()).getNowPlaying();
                    OnSongOptClicked listener = new utils.OnSongOptClicked(
                            PlayerActivity.this, s, 0, null, null);

                    // Four entries, in order: artist info, two share entries and add to playlist;
                    // forwarding the click to the listener shows them.
                    listener.setOptions(new CharSequence[] { activity.getResources().getString(R.string.song_options_artist_info),
                            activity.getResources().getString(R.string.song_options_share_facebook),
                            activity.getResources().getString(R.string.song_options_share),
                            activity.getResources().getString(R.string.song_options_add_to_playlist) });
                    listener.onClick(v);
				}
			});
			
			
            
            
			/**
			 * 
			 * Action Play btn
			 * 
			 */
			playBtn = (ImageView) findViewById(R.id.action_play);
			// Play is chosen only when the local service is not playing and, while casting, the
			// remote player is not playing either; every other case pauses. isRemoteMoviePlaying
			// is asked only while casting, and its connection errors end the session.
			playBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v(LOG, "CLICKED PLAY");
					if (playerService != null) {
                        Log.v("PAYBtN CLICKED", "CHANGIN IMG");
                        try {
                            if (!playerService.isPlaying() && (!chromecasting || !mVideoCastManager.isRemoteMoviePlaying())) {
                                playSong();
                            }
                            else {
                                pauseChromecastSong();
                            }
                        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                            chromecastDisconnected();
                        }
					}
				}
			});

			/**
			 * 
			 * Action Forward btn
			 * 
			 */
			ImageView btnNext = (ImageView) findViewById(R.id.action_next);
			// Resets the airplane icon and the seek bar before asking the service for the next
			// song; a null result hides the spinner and clears title and artist.
			btnNext.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v(LOG, "CLICKED NEXT");
					
					offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_off);
					isPlaying = false;
					songChanged();
					int pos = ((MyApplication) getApplication()).getNowPlayingPos();
					int next_pos = pos + 1;
					if (next_pos >= carouselScroller.getCount()) {
					}

					if (playerService != null) {
						Log.v(LOG, "calling service : playnextsong()");
						// The service advances the queue itself and returns the song now playing,
						// which the view then shows.
						Song s = playerService.playNextSong();
						
						
						if  (s == null) {
							showLoading(false);
							titleView.setText("");
							artistView.setText("");
							return;
						}
						
						setTitle(s.getArtistName() + " - " + s.getTitle());
						// showLoading still defers to the service's loading flag, so the spinner
						// appears only while the service is loading.
						showLoading(true);
						titleView.setText(s.getTitle());
						artistView.setText(s.getArtistName());

						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(s.getmediaUrl(), coverView);
                        // While casting, the device spinner is shown until the remote player
                        // reports PLAYING.
                        if (chromecasting)
                            castMedia();
					} else {
						Log.v(LOG, "SERVICE IS NULL");

					}
				}
			});

			/**
			 * 
			 * Action Rewind btn
			 * 
			 */
			ImageView btnPrev = (ImageView) findViewById(R.id.action_previous);
			// At position 0 there is no previous song, so only the seek bar and icon are reset; at
			// any other position the service plays the previous song and the view follows it.
			btnPrev.setOnClickListener(new OnClickListener() {
				

				@Override
				public void onClick(View v) {
					Log.v(LOG, "CLICKED PREVIOUS");
					
					offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_off);
					isPlaying = false;
					songChanged();
					int pos = ((MyApplication) getApplication()).getNowPlayingPos();

					if (pos != 0) {

						Log.v("blue", "clicked prev setclicked false et true");
						if (playerService != null) {
							Song s = playerService.playPreviousSong();
							if  (s == null) {
								return;
							}
							
							setTitle(s.getArtistName() + " - " + s.getTitle());
							showLoading(true);
							titleView.setText(s.getTitle());
							artistView.setText(s.getArtistName());
							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.displayImage(s.getmediaUrl(), coverView);

						}
                        // The cast spinner is shown after the local state changes, even when the
                        // service was null.
                        if(chromecasting)
                            castMedia();
					}
				}
			});

			/**
			 * 
			 * SeekBar
			 * 
			 */
			seekBar = (SeekBar) findViewById(R.id.scrollBar);

			isUserSeeking = false;
			// Only the start and end of a drag matter; the timer, not onProgressChanged, moves the
			// thumb during playback.
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
					isUserSeeking = false;
					// The bar counts whole seconds, so progress is scaled to ms: progress 75 seeks
					// to 75000 ms, that is 1:15.
					final int pos = seekBar.getProgress() * 1000;
                    if (chromecasting) {
                        try {
                            mVideoCastManager.seek(pos);
                        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                            chromecastDisconnected();
                        }
                    } else {
                        Log.v("seekbar", "seeking bar to " + pos);
                        playerService.seekTo(pos);
                    }
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					// Stops the timer from moving the thumb until onStopTrackingTouch.
					isUserSeeking = true;
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

				}
			});

			/**
			 * 
			 * Toggle audio/video btn
			 * 
			 */
			playingAudio = true;
			toggleAudioVideoImg = (ImageView) findViewById(R.id.opt_toggle_audio_video);
            // Video mode needs Play Services, so the toggle is hidden when they are disabled.
            if (Utils.isGooglePlayServicesDisabled(this)) {
                toggleAudioVideoImg.setVisibility(View.GONE);
            }
			toggleAudioVideoImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Switching while the service is loading is refused with a toast.
					if (playerService.isLoading()) {
						String wait_error = getResources().getString(R.string.default_error_wait);
						Toast.makeText(PlayerActivity.this, wait_error, Toast.LENGTH_SHORT).show();
						return ;
					}


					// Going to video pauses the service and passes the position returned by pause
					// to the fullscreen player; going back only flips the flag and icon, and the
					// return from video itself is handled in onActivityResult.
					if (playingAudio) {
						playingAudio = false;
						toggleAudioVideoImg.setImageResource(R.drawable.ic_action_video_bleu);
						
						int seekTo = playerService.pause();
						playYoutubeFullScreen(seekTo);

					} else {
						playingAudio = true;
						toggleAudioVideoImg.setImageResource(R.drawable.ic_action_video);
					}
				}
			});

            downloading = (ProgressBar) findViewById(R.id.downloading_song);

            offlineBtn = (ImageView)findViewById(R.id.opt_airplane);
            // A song already stored offline can be removed after confirmation; otherwise VIP users
            // start a download and other users see the premium popup.
            offlineBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OnPlaylistOptClicked.isSongOffline(song)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                        builder.setTitle(v.getContext().getResources().getString(R.string.remove_confirmation));

                        builder.setPositiveButton(getResources().getString(R.string.positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal deletes the stored file and then the database row keyed
                                // by the guid; a database error is only printed, any other error
                                // is swallowed, and the icon is set back to off afterwards.
                                Dao<Song, String> songDao = DatabaseManager.getInstance(getBaseContext()).getHelper().getSongDao();
                                Log.v("REMOVING SONG FROM OFFLINE MODE :", song.getGuid());
                                try {
                                    Log.v("SONG PATH", song.getOfflineDataURI());
                                    File file = new File(song.getOfflineDataURI());
                                    file.delete();
                                    songDao.deleteById(song.getGuid());
                                    Toast.makeText(PlayerActivity.this, "Removed from offline songs.", Toast.LENGTH_SHORT).show();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                }
                                offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_off);
                            }
                        });

                        builder.setNegativeButton(v.getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });

                        builder.show();
                    }
                    else {
                        getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
                        if (!User.getInstance().isUserVip()) {

                            SettingsActivity.becomePremiumPopup(PlayerActivity.this);

                        } else {
                            // The download uses the now-playing song; only when DownloadLink
                            // reports true does the spinner replace the button, and later status
                            // broadcasts swap them back through handlePlane.
                            Song s = ((MyApplication) getApplication()).getNowPlaying();
                            final String mediaUrl = s.getDataURI();
                            if (NetworkHelper.DownloadLink(PlayerActivity.this, s) == true) {
                                downloading.setVisibility(View.VISIBLE);
                                offlineBtn.setVisibility(View.GONE);
                                String adding_msg = getResources().getString(R.string.adding_song) + " " + getResources().getString(R.string.adding_source);
                                Toast.makeText(PlayerActivity.this, adding_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });


            /**
			 * 
			 * Repeat btn
			 * 
			 */
			repeatBtn = (ImageView) findViewById(R.id.opt_repeat);
			// The service owns the repeat mode: each tap advances it there, and setRepeatUI
			// redraws from the value the service reports.
			repeatBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					playerService.updateRepeat();
					setRepeatUI();

				}
			});

			/**
			 * 
			 * Shuffle btn
			 * 
			 */
			shuffleBtn = (ImageView) findViewById(R.id.opt_shuffle);
			// Flips the local flag and mirrors the new value into the service's random play and
			// the icon.
			shuffleBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (shuffleClicked) {
						shuffleClicked = false;
						playerService.randomPlay(false);
                        shuffleBtn.setImageResource(R.drawable.ic_action_shuffle);
					} else {
						shuffleClicked = true;
						playerService.randomPlay(true);
						shuffleBtn.setImageResource(R.drawable.ic_action_shuffle_bleu);
					}
				}
			});
			
			// Both time labels are filled by the timer and reset by resetSeekBar.
			currentTime = (TextView) findViewById(R.id.currentTime);
			timeLeft = (TextView) findViewById(R.id.timeLeft);

		}

	}

	/**
	 * Rebuilds the queue carousel from the service queue; it needs playerService non-null, so it
	 * runs only after the service check in onCreate or from an IntelliMix result.
	 */
	private void setCarouselTop() {
		ArrayList<Song> queue = playerService.getQueue();

		queueCarousel.clear();
		for (Song queued : queue) {
			queueCarousel.addPage(queued);
		}
		
		queueCarousel.notifyDataSetChanged();
		
	}

    /**
     * Refreshes the offline controls for the song field: spinner while it downloads, airplane
     * button otherwise, and a blue icon when it is already stored offline. Until onCreate has
     * found both controls it does nothing.
     */
    private void handlePlane() {
        if (downloading != null && offlineBtn != null) {
            if (NetworkHelper.isSongDownloading(song)) {
                downloading.setVisibility(View.VISIBLE);
                offlineBtn.setVisibility(View.GONE);
            }
            else {
                downloading.setVisibility(View.GONE);
                offlineBtn.setVisibility(View.VISIBLE);
            }

            if (OnPlaylistOptClicked.isSongOffline(song)) {
                offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_on_bleu);
            }
            else {
                offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_off);
            }
        }
    }

   /**
    * Set while this screen stops the remote media on purpose, so the IDLE state that follows is
    * not counted as a finished song; cleared when the receiver app reports ready again.
    */
   private boolean stoppingCurrentCast = false; 
   /**
    * Acts only with an active, connected cast session: clears the finished flag, stops the remote
    * media and lets the service send its media to the cast device again. Every cast error,
    * including an IllegalStateException, ends the session through chromecastDisconnected.
    */
   public void stopCurrentCast() {
       Log.v("debugfinal", "stop current cast");
       if (chromecasting && mVideoCastManager != null) {
           ((MyApplication)getApplication()).chromecastSongFinished = false; 
           try {
               if (mVideoCastManager.isConnected()) {
                   stoppingCurrentCast = true;
                   mVideoCastManager.stop();
                   playerService.castMedia(this);
               }
           } catch (CastException e) {
               chromecastDisconnected();
               e.printStackTrace();
           } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
               chromecastDisconnected();
            } catch (NoConnectionException e) {
                e.printStackTrace();
                chromecastDisconnected();
            } catch (IllegalStateException e) {
                e.printStackTrace();
               chromecastDisconnected();
            }
       }
    }

    /**
     * Hands playback back to the device: clears the flag, restores the play button, stops the
     * receiver app if still connected, clears MyApplication's preparing flag and plays the
     * service's next song locally. Runtime errors, such as views that do not exist yet, are
     * printed and ignored.
     */
    public void chromecastDisconnected() {
        try {
            chromecasting = false;
            progressBar.setVisibility(View.GONE);
            playBtn.setVisibility(View.VISIBLE);
            playerService.updateBottomPlayer();
            playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
            Toast.makeText(this, getResources().getString(R.string.chromecast_disconnected),
                        Toast.LENGTH_SHORT).show();
            try {
                if (mVideoCastManager != null && mVideoCastManager.isConnected()) {
                    // Stopping the receiver app can fail on its own; that error is printed so the
                    // local handover below still runs.
                    mVideoCastManager.stopApplication();
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
            ((MyApplication)getApplication()).setPreparingCast(false);
            Song s = playerService.playNextSong();
            playerService.playThisNow(s);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared manager from MyApplication, set only when Play Services are enabled, so every use
     * sits behind that check or the chromecasting flag.
     */
    private VideoCastManager mVideoCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;

    /**
     * Builds the consumer that turns cast session and remote-player events into changes of the
     * local flags, the UI and the service.
     */
    private void setupChromeCast() { //called in oncreate
        mVideoCastConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationStatusChanged(String appStatus) {
                // When the receiver app reports "Ready To Cast" after a song ended
                // (chromecastSongFinished set by an IDLE status), the queue is advanced and the
                // next song cast; both flags are then cleared, so one IDLE leads to at most one
                // advance.
                if (appStatus != null) {
                    if (appStatus.contentEquals("Ready To Cast")) {
                        if (((MyApplication)getApplication()).chromecastSongFinished) {
                            Log.v("dccl", "starting to play song is finished");
                            playerService.playNextSong();
                            castMedia();
                        }
                        ((MyApplication)getApplication()).chromecastSongFinished = false;
                        stoppingCurrentCast = false;

                    } else {
                        Log.v("dccl", "appstatus is " + appStatus);
                    }
                }
            }
            
            @Override
            public void onCastAvailabilityChanged(boolean castPresent) {
                Log.v("dccl", "onCastavailability changed");
            }

            @Override
            public void onApplicationStopFailed(int errorCode) {
                Log.v("dccl", "onApplicationStopFailed");
            }

            @Override
            public void onApplicationConnected(
                    ApplicationMetadata appMetadata, String sessionId,
                    boolean wasLaunched) {
                // Local playback is paused before casting starts; the flag is set before castMedia
                // so that the calls after it go to the device.
                playerService.pauseBeforeChromecast();
                Toast.makeText(PlayerActivity.this, getResources().getString(R.string.chromecast_connected),
                        Toast.LENGTH_SHORT).show();
                Log.v("dccl", "onApplicationConnected");
                chromecasting = true;
                ((MyApplication)getApplication()).chromecastSongFinished = false;
                castMedia();
                playerService.castMedia(PlayerActivity.this);
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Log.v("dccl", "onApplicationDisConnected");
                ((MyApplication)getApplication()).chromecastSongFinished = false;
                // A dropped session clears the finished flag first, so no pending advance fires on
                // the next ready status.
                chromecastDisconnected();
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
                // New metadata can carry a new duration, so the seek bar is rebuilt and the bottom
                // player refreshed.
                resetSeekBar();
                playerService.updateBottomPlayer();
                Log.v("locknotif", "update bottom player (metadaupdated)");
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                Log.v("dccl", "status updated");
                playerService.updateBottomPlayer();
                Log.v("locknotif", "update bottom player");
                // PLAYING ends the cast loading state: the spinner hides, the pause icon shows and
                // the seek bar restarts with the remote duration.
                if (mVideoCastManager.getRemoteMediaPlayer().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    Log.v("dccl", "starting to play");
                    playerService.setChromecastLoading(false);
                    progressBar.setVisibility(View.GONE);
                    playBtn.setVisibility(View.VISIBLE);
                    playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);
                    resetSeekBar();
                }
                // IDLE counts as a finished song unless this screen stopped the media itself
                // through stopCurrentCast.
                if (mVideoCastManager.getRemoteMediaPlayer().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                    if (!stoppingCurrentCast) {
                        ((MyApplication)getApplication()).chromecastSongFinished = true;
                    }
                }

            }
        };
        mVideoCastManager.addVideoCastConsumer(mVideoCastConsumer);
    }
	/**
	 * While a now-playing song exists, shows the spinner in place of the play button with the play
	 * icon set; onRemoteMediaPlayerStatusUpdated reverses this once the device reports PLAYING.
	 */
	private void castMedia() {
		Log.v("dccl", "Sending media to cast");
		Song s = ((MyApplication)getApplication()).getNowPlaying();
		int pos = ((MyApplication)getApplication()).getNowPlayingPos();

        if (s != null) {
                progressBar.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.GONE);
                playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
                return;
		}
	}
	
	/**
	 * Timer pass on the UI thread: it updates the time labels and the seek bar, then reposts
	 * itself 500 ms later whether or not anything played, until removeCallbacks stops it.
	 */
	private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
			// Runs while the service plays, while a duration is remembered or while casting, so a
			// paused local song still shows its position.
			if (playerService != null && (playerService.isPlaying() || lastDuration != 0 || chromecasting)) {
				int mCurrentTime = playerService.getCurrentPosition();
                if (chromecasting) {
                    try {
                        // While casting, the device's position replaces the local one, and a
                        // connection error ends the session.
                        mCurrentTime = (int) mVideoCastManager.getCurrentMediaPosition();
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        chromecastDisconnected();
                    }
                }
				// totalTime falls back to lastDuration while the service is paused, which keeps
				// the time left correct.
				int totalTime = lastDuration;
                if (chromecasting) {
                    try {
                        totalTime = (int) mVideoCastManager.getMediaDuration();
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        chromecastDisconnected();
                    }
                }
				else if (playerService.isPlaying()) {
						totalTime = playerService.getDuration();
				}
				// Storing the length lets later passes, and later instances through the static
				// field, keep the same total while paused.
				lastDuration = totalTime;

				
				// With mCurrentTime 135500 ms: 135500 / 60000 = 2 minutes and (135500 / 1000) % 60
				// = 15 seconds, shown as 02:15.
				int minutes = mCurrentTime / (60 * 1000);
				int seconds = (mCurrentTime / 1000) % 60;

				if (!isUserSeeking) {
					// Progress is in whole seconds, matching the max that resetSeekBar sets.
					seekBar.setProgress(mCurrentTime/1000);
				}

				String minsec = String.format("%02d:%02d", minutes, seconds);
				currentTime.setText(minsec);

				// With totalTime 200000 and current 135500, the remaining 64500 ms shows as 01:04;
				// a negative totalTime skips the update.
				if (totalTime >= 0) {
					minutes = (totalTime - mCurrentTime) / (60 * 1000);
					seconds = ((totalTime - mCurrentTime) / 1000) % 60;
					minsec = String.format("%02d:%02d", minutes, seconds);

					if (timeLeft != null && minsec != null)
						timeLeft.setText(minsec);
				}
				
				Log.d("timeleft", "curTime : " + mCurrentTime);
			}
        	mHandler.postDelayed(this, 500);
		}
	};
	/**
	 * Created on the UI thread with the activity, so every pass of mRunnable it posts runs there.
	 */
	private Handler mHandler = new Handler();
	

	/**
	 * Maps the service repeat mode to an icon: 0 plain, 1 blue, 2 blue with the one marker; any
	 * other value keeps the current icon.
	 */
	private void setRepeatUI() {
		if (playerService != null && repeatBtn != null) {
			int repeat = playerService.getRepeat();
			if (repeat == 0) {
				repeatBtn.setImageResource(R.drawable.ic_action_repeat);
			} else if (repeat == 1) {
				repeatBtn.setImageResource(R.drawable.ic_action_repeat_bleu);
			} else if (repeat == 2) {
				repeatBtn.setImageResource(R.drawable.ic_action_repeat_bleu_one);
			}
		}
	}
	
	
	/**
	 * Loads the next interstitial; it is called at creation and after each ad closes, so
	 * realShowAd finds one loaded when loading has succeeded.
	 */
	private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialBack.loadAd(adRequest);
	}
    
    /**
     * Returns true when no ad was shown, and the caller must then finish itself: for VIP users,
     * inside MyApplication's five-minute window, or while no interstitial is loaded. When the ad
     * is shown it returns false and the ad listener finishes once the ad closes.
     */
    private boolean realShowAd() {
    	boolean dontShowAd = true;
    	if (User.getInstance() != null && User.getInstance().isUserVip()) {
    	} else if (!((MyApplication)getApplication()).fiveMinutesElapsed()) {
    	} else {
    		 if (interstitialBack.isLoaded()) {
    			 dontShowAd = false;
    			 interstitialBack.show();
    		 } 
    	}
    	return dontShowAd;
    }

	
    @Override
    public void onBackPressed() {
    	tryToBack();
    }
    
    /**
     * Shared by the back key and the home action, so both pass through the same ad check before
     * finishing.
     */
    private void tryToBack() {
    	boolean dontShowAd = realShowAd();
    	if (dontShowAd) {
    		finish();
    	}
    }

    
	/**
	 * Pauses the banner, remembers the now-playing song for onResume's duration check and
	 * unregisters the broadcast receiver; errors, such as unregistering a receiver that was never
	 * registered, are swallowed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(adView != null){ adView.pause(); }
		// Stops the pending timer pass while the activity is not visible; resetSeekBar in
		// onResume starts it again.
		mHandler.removeCallbacks(mRunnable);

		try {
			askedToGoToPlayer = false;
			lastSong = ((MyApplication) getApplication()).getNowPlaying();
			
			if (dataUpdateReceiver != null) {
				unregisterReceiver(dataUpdateReceiver);
			}

		} catch (Exception e) {
			
		}
	}

	/**
	 * Fetches the service again, since it may have been created or changed while the screen was
	 * hidden, then rebuilds the visible state: spinner, play icon, seek bar, receivers, song view,
	 * repeat and shuffle icons and the carousel selection. It all runs in one try block, so a
	 * failure part-way skips the steps after it without any message.
	 */
	@Override
	public void onResume(){	
		super.onResume();
		
		// Sends one screen view for the player each time it becomes visible and dispatches pending
		// hits at once.
		Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Player");
        t.send(new HitBuilders.AppViewBuilder().build());
        GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();
        Log.v("Analytics", "Sending Screen Player");
		
		if(adView != null){ adView.resume(); }
		
		try {
			
			playerService = PlayerService.getInstance(getApplicationContext()).getService();

            // Picks up a cast session started elsewhere; this method only sets the flag and never
            // clears it.
            if (playerService != null && playerService.isChromecast())
                chromecasting = true;

			if (playerService != null && playerService.isLoading()) {
				showLoading(true); 
			} else {
				showLoading(false);
			}
			/**
			 * 
			 * Action Play btn
			 * 
			 */
			if (playerService != null && playerService.isPlaying()) {
				Log.v(LOG, "PLAYING ");
				Log.v("RESUME", "IMAGE = PAUSE");
				if (playBtn != null) {
					playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);
				}
			} else {
				Log.v("RESUME", "IMAGE = PLAY");
				
				// TAKE THE LAST DURATION ONLY IF THERE IS A SONG PLAYING
				if (lastSong != null && !TextUtils.equals(((MyApplication) getApplication()).getNowPlaying().getGuid(), lastSong.getGuid())) {
					lastDuration = 0;
				}
				
				if (playBtn != null) {
					playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
				}
			}

			resetSeekBar();
			
			// The same receiver instance is registered for both actions, and one
			// unregisterReceiver call in onPause removes both of its filters.
			if (dataUpdateReceiver == null) {
				dataUpdateReceiver = new DataUpdateReceiver();
			}

			//Map the intent filter to the receiver
			IntentFilter intentFilter = new IntentFilter(UPDATE_SMALL_PLAYER);
			registerReceiver(dataUpdateReceiver, intentFilter);
			
			IntentFilter intentFilterP = new IntentFilter(PLAYLIST_UPDATE);
			registerReceiver(dataUpdateReceiver, intentFilterP);
			
			final Song s = ((MyApplication) getApplication()).getNowPlaying();

			// The song view is refreshed only when MyApplication has a now-playing song.
			if  (s != null) 
				resetViewWithSong(s);
			int pos = ((MyApplication) getApplication()).getNowPlayingPos();
			Log.v("blue", "resume set clicked false et true");

			if (savedFragment != null)
				savedFragment.setClicked(false);

			setRepeatUI();

			if (playerService != null && playerService.isRandomPlay()) {
				shuffleBtn.setImageResource(R.drawable.ic_action_shuffle_bleu);
			}
			Log.v("Carousel Pos", "POS IS " + pos);
			// The position from MyApplication selects the list item and marks the matching
			// carousel item, after the previously marked item was cleared.
			myList.setSelection(pos);
			
			savedFragment = (CarouselView) carouselScroller.getItem(pos);
			if (savedFragment != null) {
				savedFragment.setClicked(true);
				savedFragment.firstOfPlayerActivity();
			}
			carouselScroller.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}
	
	
	
	/**
	 * Home leaves through the ad check; the remote action asks for confirmation, then switches the
	 * app to remote mode, hands playback and the queue with the current position to the remote
	 * target and leaves.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			askedToGoToPlayer = true;
			tryToBack();
		}
		
		if (item.getItemId() == R.id.action_remote) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	((MyApplication)getApplication()).setInRemoteMode(true);
			        	playerService.goToRemote(PlayerActivity.this);
                        // The queue is pushed only when the service has one.
                        if (playerService.getQueue() != null)
                            DrawerActivity.pushRemoteQueue(PlayerActivity.this, playerService.getQueue(),
                                    ((MyApplication)getApplication()).getNowPlayingPos());
			            tryToBack();
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};

			new AlertDialog.Builder(this)
			    .setTitle(R.string.remote_popup_title)
			    .setMessage(R.string.remote_popup_description)
			    .setPositiveButton(R.string.ok, dialogClickListener)
			    .setNegativeButton(R.string.cancel, dialogClickListener).show();
		}
		// Both handled items also reach the superclass, which returns whether it consumed the
		// item.
		return super.onOptionsItemSelected(item);
	}


    /**
     * Hides the search item, shows the remote item and, when Play Services are enabled, adds the
     * cast route button using the manager fetched just before.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!Utils.isGooglePlayServicesDisabled(this))
            mVideoCastManager = MyApplication.getVideoCastManager(this.getApplicationContext());
        getMenuInflater().inflate(R.menu.search, menu);

        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_remote).setVisible(true);
        if (!Utils.isGooglePlayServicesDisabled(this))
            mVideoCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }
	
	/**
	 * Inflates one carousel layout, builds its CarouselScroller adapter (stored in
	 * carouselScroller and returned), sizes the list to full width and 130 dp height, hides the
	 * title and edit labels and appends the result to carouselHolder. Item taps move the clicked
	 * mark and forward to the item's own clickListener.
	 */
	private CarouselScroller addCarousel(final int type) {

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout v = (RelativeLayout) inflater.inflate(
				R.layout.carousel, null);
		
		carouselScroller = new CarouselScroller(this, type, 0);
		carouselDialog = (ProgressBar) v.findViewById(R.id.loading);
		carouselDialog.setVisibility(View.GONE);
		carouselScroller.setOnImageLoaded(new Carousel.OnImageLoaded() {
			
			@Override
			public void ImageLoaded() {
				carouselDialog.setVisibility(View.GONE);
			}
		});
		myList = (HorizontalListView) v.findViewById(R.id.carousel_pager);
        ViewGroup.LayoutParams params = myList.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 130 * 2 + 0.5 = 260.5 truncates to
        // 260 px; at density 1.5 it gives 195.5, so 195 px.
        int integerPixel = (int) (130.0f * scale + 0.5f);
        params.height = integerPixel;
        myList.setLayoutParams(params);
		// The type doubles as the list's view id and, below, as the layout's tag.
		myList.setId(type);
		TextView carousel_title = (TextView) v.findViewById(R.id.carousel_title);
		carousel_title.setVisibility(View.GONE);
		TextView carousel_edit = (TextView) v.findViewById(R.id.carousel_edit);
		carousel_edit.setVisibility(View.GONE);
		myList.setAdapter(carouselScroller);
		
		// The adapter keeps a reference to the inflated layout it belongs to.
		carouselScroller.setCarouselView(v); //sets carousel view in the carousel scroller class
		v.setTag(type);
		carouselHolder.addView(v);
		carouselHolder.invalidate();
		
		OnItemClickListener myListViewClicked = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Log.v("blue", "on itemclick dans addcarousel setclicked false et true");
				// Clears the mark on the previous item before the tapped item becomes
				// savedFragment.
				if (savedFragment != null)
					savedFragment.setClicked(false);
				
				savedFragment = (CarouselView) carouselScroller
						.getItem(position);
				savedFragment.clickListener();
			}
		};

		myList.setOnItemClickListener(myListViewClicked);
		
		return carouselScroller;
	}

	/**
	 * Plays the queue entry at pos: resets the seek bar and airplane icon, marks the item, starts
	 * it in the service and refreshes title, background and cover from the song the service
	 * returns. Without a service a toast reports the error and the song view stays as it was.
	 */
	@Override
	public void tellActivityCarouselClicked(final int carouselType, int special, int pos) {
		Song s = null;
		isPlaying = false;
		songChanged();
		offlineBtn.setImageResource(R.drawable.ic_action_airplane_mode_off);
		
		Log.v("blue", "tell activity carousel on get seulement le saved frag");

            savedFragment = (CarouselView) carouselScroller
                    .getItem(pos);
            if (playerService != null) {
                Log.v("TELL ACTIVITY CAROUSELCLICKED", "IMAGE = PAUSE");
                playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);

                // The service picks the queue entry and returns the song it plays; a null result
                // leaves title and cover unchanged.
                s = playerService.playFromQueue(pos);

                showLoading(true);
                if (chromecasting)
                    castMedia();
            } else {
                String default_error = getResources().getString(R.string.default_error);
                Toast.makeText(PlayerActivity.this, default_error, Toast.LENGTH_SHORT).show();
            }
            if (s != null) {
                setTitle(s.getArtistName() + " - " + s.getTitle());

                if (s.getmediaUrl() != null && !s.getmediaUrl().isEmpty())
                    setupImageBg(s.getmediaUrl());
                else {
                    setBg(coverView, getResources().getDrawable(R.drawable.vynil));
                }

                titleView.setText(s.getTitle());
                artistView.setText(s.getArtistName());

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(s.getmediaUrl(), coverView);
            }
		
	}

    @Override
    public void tellActivityToPlayMusic(ArrayList<Song> songs, int pos) {

    }

    @Override
    public void tellActivityToPlayMusicFromPlaylist(ArrayList<Song> songs, int pos, String playlistId) {

    }

    @Override
    public void hideBottomBar() {

    }

    @Override
    public void showBottomBar() {

    }

    /**
     * Both exits, through back or home and through the ad close handler, call this, so the
     * slide-down animation plays after either.
     */
    @Override
	public void finish() {
		super.finish();
        Log.v(LOG, "FINISH");
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down); 
	}
	
	/**
	 * Stores the song for the offline controls and the replace dialog, shows its title, artist and
	 * cover and refreshes the airplane state; s must be non-null.
	 */
	public void resetViewWithSong(final Song s) {
		song = s;
		titleView.setText(s.getTitle());
		artistView.setText(s.getArtistName());
	
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(s.getmediaUrl(), coverView);
        handlePlane();
	}

    /**
     * Runs before switching tracks: rewinds the service, drops the remembered duration so the
     * timer does not show the old length, and restarts the timer.
     */
    private void songChanged() {
        if (playerService != null)
            playerService.seekTo(0);
        lastDuration = 0;
        resetSeekBar();
    }

	/**
	 * The argument counts only when there is no service; with one, the service's loading flag
	 * replaces it. The spinner then shows when loading is true and the service is loading or a
	 * cast is active, hiding the play button, seek bar and both times; otherwise those return.
	 */
	public void showLoading(boolean loading) {
		if (playerService != null) //Player loading is different from Chromecast loading;
			loading = playerService.isLoading();
        Log.v(LOG + "SHOW LOADING : ", " loading : " + loading);
		if (progressBar != null && playBtn != null) {

			if (playerService.isPlaying())
				playBtn.setImageResource(R.drawable.ic_action_pause_over_video_large);
			else
				playBtn.setImageResource(R.drawable.ic_action_play_over_video_large);
			
			Log.v(LOG + "SHOW LOADING : ", " playerservice isLoading : " + playerService.isLoading());
			// Worked case: casting while the service is not loading gives loading false, so the
			// controls stay visible.
			if (loading && (playerService.isLoading() || chromecasting)) {
				progressBar.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.GONE);
				playBtn.setVisibility(View.GONE);
				timeLeft.setVisibility(View.GONE);
				currentTime.setVisibility(View.GONE);

			} else {
				progressBar.setVisibility(View.GONE);
				timeLeft.setVisibility(View.VISIBLE);
				currentTime.setVisibility(View.VISIBLE);
				playBtn.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.VISIBLE);
			}
		}
        else { 
    		Log.v(LOG + "SHOW LOADING : ", "progressBar ou playBtn == null -> return");
        }
	}
	
	/**
	 * Sets the bar's max to the track length in whole seconds, so 215000 ms gives 215, zeroes both
	 * time labels and the bar, then restarts the timer. The length comes from the cast device
	 * while casting, else from the playing service, else from lastDuration.
	 */
	private void resetSeekBar() {
		int totalTime = lastDuration;
        if (chromecasting) {
            try {
                totalTime = (int) mVideoCastManager.getMediaDuration();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                chromecastDisconnected();
            }
        }
        else if (playerService != null && playerService.isPlaying()) {
			totalTime = playerService.getDuration();
		}
		
		if (seekBar != null) {
			seekBar.setMax(totalTime/1000);
			timeLeft.setText("00:00");
			currentTime.setText("00:00");
			seekBar.setProgress(0);
			
			try {
				// Each reset replaces the timer chain: the pending pass is removed, and the first
				// pass runs on the UI thread through mHandler, as every later pass does every
				// 500 ms.
				mHandler.removeCallbacks(mRunnable);
				mHandler.post(mRunnable);
			} catch (Exception e) {};
		}
	}
	
	/*******
	 *****************************************
	 *************
	 ************** YOUTUBE *************
	 *************
	 ******* 
	  ***************************************************************
	 *************************************************************
	 * ***********************************************************
	 */
	
	 private static final int YOUTUBE_CODE = 42;

	    /**
	     * A song whose source is not youtube is first searched on YouTube by "artist - title"; the
	     * first hit's guid is written into the song object read from getNowPlaying, which then
	     * opens in the fullscreen player at seekTo. A youtube song opens directly, and an empty
	     * search shows a toast.
	     */
	    protected void playYoutubeFullScreen(int seekTo) {
	    	
	    	final Song song = ((MyApplication) getApplication()).getNowPlaying();
	    	// compareToIgnoreCase makes any letter case of "youtube" count as the youtube source.
	    	if (song.getSource().compareToIgnoreCase("youtube") != 0) {
	    		
	    		try {
					ApiManager.searchYoutube(this,
							new ManageYoutube(new SongListHandler() {
								
								@Override
								public void updateList(ArrayList<Song> list) {
									if (list == null || list.isEmpty()) {
                                        String default_error = getResources().getString(R.string.search_youtube_error);
                                        Toast.makeText(PlayerActivity.this, default_error, Toast.LENGTH_SHORT).show();
                                        return ;
                                    }
									
									Log.v("GOT SONG FROM YOUTUBE : ", " SONG = " + list.get(0).toString());
									// The guid is written into the object captured at call time,
									// so the player opens that song with the found video's id.
									song.setGuid(list.get(0).getGuid());
									startYoutubeActivity(song, seekTo);
								}
							}), song.getArtistName() + " - " + song.getTitle(), null, "1", null);
				} catch (UnsupportedEncodingException e1) {}
	    	    return ;
	    	}
	    	
	    	Log.i("Starting YOUTUBE playback with song: ", song.toString());
	    	startYoutubeActivity(song, seekTo);
	    }

	    /**
	     * Needs a song that we can play with the youtube player (song.getGuid() for the moment).
	     * @param song
	     * @param seekTo
	     */
	    private void startYoutubeActivity(Song song, int seekTo) {
	    	
            // The song travels as an intent extra; the seek extra is added only for a positive
            // position, so a position of 0 sends none.
            Intent intent = new Intent(this, FullscreenYoutube.class);
            intent.putExtra("song", song);
            if (seekTo > 0) {
            	intent.putExtra("seek", seekTo);
            }
            startActivityForResult(intent, YOUTUBE_CODE);
	    }

	    /**
	     * On RESULT_OK from the fullscreen player, returns to audio mode: fetches the service if
	     * needed, resets the toggle icon, toggles playback on again and moves it to the "time"
	     * extra when that is non-zero. Other results change nothing here, so playingAudio stays
	     * false.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	    	if(requestCode == YOUTUBE_CODE) {
                if(resultCode == Activity.RESULT_OK) {
                    int position = data.getIntExtra("time", 0);
                    if (playerService == null) {
    					playerService = PlayerService.getInstance(getApplicationContext()).getService();
    					Log.v("ADD TO FECTH SERVICE AGAIN", "ADD TO FECTH SERVICE AGAIN");
    				}
    				
    				playingAudio = true;
    				if (toggleAudioVideoImg != null) {
                        try {
                            // An OutOfMemoryError while setting the icon is ignored so that
                            // playback still resumes.
                            toggleAudioVideoImg.setImageResource(R.drawable.ic_action_video);
                        } catch (OutOfMemoryError e) {

                        }

                    }
    				if (playerService != null) {
    					playerService.togglePlayPause();

    					if (position != 0)
    						playerService.seekTo(position);
    				}
    				
                }
            }
	    }

	    /**
	     * Click handler for the replace button: a dialog offers IntelliMix, which builds a new
	     * queue from YouTube videos related to the current song, or picking another version of the
	     * current song.
	     */
	    private class IntelliMix implements OnClickListener {

		    /**
		     * Opens the dialog to pick another version of the current song.
		     */
		    private void startReplaceSong() {
				// The dialog works on the song field set by resetViewWithSong and reports the
				// choice through recycledSong.
				RecycleDialog dialog = new RecycleDialog();
				dialog.setCallback(recycledSong);
				dialog.setSong(song);
				dialog.show(getFragmentManager(), "Recycle");
		    }

		    /**
		     * A youtube song with a guid seeds a related-video search for 50 results directly; any
		     * other song first takes one search by artist and title, or by title alone when the
		     * artist is null, and HandleSearchVideo runs the related search from the top hit.
		     */
		    private void startIntellimix() { 

		    	final Song currentSong = ((MyApplication) getApplication()).getNowPlaying();
		    	
			    if (currentSong.getGuid() != null && currentSong.getSource().contentEquals("youtube")) {
			    	
			    	try {
						ApiManager.searchYoutube(PlayerActivity.this,
							new ApiResults.ManageYoutube(new HandleIntelliMix()),
								null, "Relevance", "50", null, currentSong.getGuid());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	
			    } else {
			    	try {
                        if (currentSong.getArtistName() != null) {
                            ApiManager.searchYoutube(PlayerActivity.this,
                                    new ApiResults.ManageYoutube(new HandleSearchVideo()),
                                    currentSong.getArtistName() + " " + currentSong.getTitle(), "Relevance", "1", null);

                        }
				    	else {
                            ApiManager.searchYoutube(PlayerActivity.this,
                                    new ApiResults.ManageYoutube(new HandleSearchVideo()),
                                    currentSong.getTitle(), "Relevance", "1", null);
                        }
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	
			    }
		    }
		    
		    /**
		     * Second step for songs not from youtube: the guid of the first search hit becomes the
		     * seed of a related search for 50 results; an empty result ends the chain quietly.
		     */
		    private class HandleSearchVideo implements SongListHandler {
				
				@Override
				public void updateList(ArrayList<Song> list) {
					
					if (list == null || list.isEmpty()) {
						return ;
					}
					
					String relatedTo = list.get(0).getGuid();
					
					try {
						ApiManager.searchYoutube(PlayerActivity.this,
							new ApiResults.ManageYoutube(new HandleIntelliMix()),
								null, "Relevance", "50", null, relatedTo);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	
				}

			}
		    /**
		     * Turns the related results into a queue with Utils.createIntelliMix, plays it from
		     * index 0 in the service and redraws the carousel; an empty result keeps the current
		     * queue.
		     */
		    private class HandleIntelliMix implements SongListHandler {

				@Override
				public void updateList(ArrayList<Song> list) {
					Log.d("intellixmix", "hello");
					if (list == null || list.isEmpty())
						return ;
					
					ArrayList<Song> intelliMix = Utils.createIntelliMix(list);
					playerService.playThisQueue(intelliMix, 0);
					setCarouselTop();
				}

		    }

			/**
			 * The dialog can be cancelled; the positive button starts IntelliMix and the negative
			 * one opens the other-version picker.
			 */
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(PlayerActivity.this)
				.setCancelable(true)
				    .setPositiveButton(PlayerActivity.this.getResources().getString(R.string.intelliMix),
				    		new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	startIntellimix();
				        }
				    })
			    .setNegativeButton(PlayerActivity.this.getResources().getString(R.string.song_options_other_version),
			    		new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            startReplaceSong();
			        }
			    })
			    .create().show();
			}

		}
}
