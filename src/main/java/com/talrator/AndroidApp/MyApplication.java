/*
 * Holds process-wide state that screens and the playback service read and write through getters,
 * setters and a few public fields. onCreate stores the application context and starts two
 * ApiManager requests whose callbacks fill the YouTube key and country code later, so both may
 * still be unset when first read. User details and the push registration id are read from the
 * "com.talrator.AndroidApp" preferences file. The analytics trackers and the cast manager are
 * created lazily on first request and then reused.
 */
package com.talrator.AndroidApp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import api.ApiManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonParser;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.util.HashMap;
import java.util.UUID;

import model.Song;

import utils.Consts;
import utils.User;
import utils.YZConfig;

/**
 * The application state shared by the screens: now playing, the mini player, the signed-in user
 * and the keys fetched at start.
 */
public class MyApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static final String GOOGLE_ANALYTICS_PROPERTY_ID = "YOUR_GOOGLE_ANALYTICS_ID";
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Set in onCreate, so getAppContext returns null before the application has been created.
	 */
	private static Context context;
	private static VideoCastManager castManager;

	/**
	 * Taken when the application object is constructed; elapsedRealtime counts time in deep sleep
	 * and ignores wall-clock changes.
	 */
	private final long startTime = SystemClock.elapsedRealtime();
	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	private String youtubeApiKey;
	private String countryCode;
	private String googleAnalyticsId;
	private Song nowPlaying;
	private int nowPlayingPos;
	private boolean inRemoteMode = false;
	private boolean showingBottomBar = false;
	private boolean loadedLastQueue = false;
	private boolean preparingCast = false;

	public int bottomBarHeight = 0;
	public boolean hasLoadedAlbums = false;
	public boolean chromecastSongFinished = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		YZConfig.initImgLoader(this);

		// A null, empty or whitespace-only result leaves the field null, so getYoutubeApiKey keeps
		// returning the built-in key.
		ApiManager.getYoutubeApiKey(this, new ApiManager.OnResultCallback() {
			@Override
			public void OnResult(String result) {
				if (result != null && !result.trim().isEmpty())
					youtubeApiKey = result.trim();
			}
		});
		ApiManager.getCountryCode(this, new ApiManager.OnResultCallback() {
			@Override
			public void OnResult(String result) {
				// Any failure (null result, text that is not a JSON object, or no "country_code"
				// member) is swallowed and countryCode stays null.
				try {
					String code = new JsonParser().parse(result).getAsJsonObject().get("country_code").getAsString();
					if (!code.isEmpty())
						countryCode = code;
				} catch (Exception e) {
				}
			}
		});
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Synchronized so two threads asking at once still get a single tracker per TrackerName; every
	 * later call returns that same tracker.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId))
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(GOOGLE_ANALYTICS_PROPERTY_ID));
		return trackers.get(trackerId);
	}

	/**
	 * Signs in again the user that User.saveUserToLocalPrefs saved, if any.
	 */
	public static void retrieveUserAccount(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		String id = prefs.getString("talrator_id", null);
		// Without a saved id nothing is read and the User instance is left as it was.
		if (id == null)
			return;
		User usr = User.getInstance();
		usr.setId(id);
		usr.setToken(prefs.getString("token", null));
		usr.setProvider(prefs.getString("provider", null));
		usr.setProviderID(prefs.getString("providerID", null));
		usr.setFirstName(prefs.getString("firstName", null));
		usr.setLastName(prefs.getString("lastName", null));
		usr.setImg(prefs.getString("img", null), false);
		usr.setVip(prefs.getString("vip", null));
		// Called only after every saved field has been copied into the User.
		usr.connect();
	}

	/**
	 * The key fetched at start, else the built-in one.
	 */
	public String getYoutubeApiKey() {
		return youtubeApiKey != null ? youtubeApiKey : Consts.YOUTUBE_KEY;
	}

	/**
	 * The country fetched at start; null until it is known.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	public String getGoogleAnalyticsId() {
		return googleAnalyticsId;
	}

	public void setGoogleAnalyticsId(String googleAnalyticsId) {
		this.googleAnalyticsId = googleAnalyticsId;
	}

	public Song getNowPlaying() {
		return nowPlaying;
	}

	public void setNowPlaying(Song nowPlaying) {
		this.nowPlaying = nowPlaying;
	}

	public int getNowPlayingPos() {
		return nowPlayingPos;
	}

	public void setNowPlayingPos(int nowPlayingPos) {
		this.nowPlayingPos = nowPlayingPos;
	}

	public boolean isInRemoteMode() {
		return inRemoteMode;
	}

	public void setInRemoteMode(boolean inRemoteMode) {
		this.inRemoteMode = inRemoteMode;
	}

	/**
	 * Nothing in this class sets the flag back to false.
	 */
	public void showBottomBar() {
		showingBottomBar = true;
	}

	public boolean getShowingBottomBar() {
		return showingBottomBar;
	}

	public boolean isLoadedLastQueue() {
		return loadedLastQueue;
	}

	public void setLoadedLastQueue(boolean loadedLastQueue) {
		this.loadedLastQueue = loadedLastQueue;
	}

	/**
	 * Registers the device for push messages once, keeping its registration id, and sends that id
	 * for the signed-in user.
	 */
	public void registerPushNotificationIfNeeded() {
		SharedPreferences prefs = getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		String regId = prefs.getString(PROPERTY_REG_ID, null);
		// The first call creates and stores a random id, and every later call reuses it; the id is
		// sent only while a user is connected.
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(PROPERTY_REG_ID, regId).apply();
		}
		User usr = User.getInstance();
		if (usr.isConnected())
			ApiManager.UpdatePushToken(this, null, regId, usr.getId(), usr.getToken());
	}

	/**
	 * The first caller's context is used for initialization; the contexts of later calls are
	 * ignored.
	 */
	public static synchronized VideoCastManager getVideoCastManager(Context ctx) {
		if (castManager == null)
			castManager = VideoCastManager.initialize(ctx);
		return castManager;
	}

	public void setPreparingCast(boolean preparingCast) {
		this.preparingCast = preparingCast;
	}

	/**
	 * True once five minutes have passed since the app started.
	 */
	public boolean fiveMinutesElapsed() {
		// 5 * 60 * 1000 = 300000 ms, so 299999 ms after start gives false and 300000 ms gives
		// true.
		return SystemClock.elapsedRealtime() - startTime >= 5 * 60 * 1000;
	}
}
