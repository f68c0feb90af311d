package player;

import CacheManager.CacheManager;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import api.ApiManager;
import api.ApiResults;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.PlayerActivity;
import com.talrator.extractor.ExtractedUrl;
import com.talrator.extractor.YoutubeDL;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import model.Song;
import model.TalratorMedia;
import utils.LocalHttpdStreamer;
import utils.OnPlaylistOptClicked;
import utils.User;

/**
 * Plays the queue through one MediaPlayer, or sends it to the cast device while casting. Every
 * song change sets MyApplication's now playing song and position before UPDATE_SMALL_PLAYER.
 */
public class PlayAudio extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String LOG = "PLAY AUDIO";

	// Set by getLastQueue: the restored song is prepared and seeked, but not started.
	public boolean loadingLastQueue = false;
	// Playlist the queue came from; its next page is loaded at the queue end.
	public String playlistIdToContinue;

	private final IBinder binder = new MyBinder();
	private final Handler handler = new Handler();
	private final Random random = new Random();
	private MediaPlayer player;
	private ArrayList<Song> queue = new ArrayList<Song>();
	private int pos = -1;
	// Incremented on each song change, so late results for an older song are dropped.
	private int request = 0;
	private int seekOnPrepared = 0;
	private boolean prepared, loading, shuffle, chromecast, chromecastLoading;
	// 0 = off, 1 = repeat all, 2 = repeat one
	private int repeat = 0;
	private VideoCastManager castManager;
	private LocalHttpdStreamer streamer;

	public class MyBinder extends Binder {
		public PlayAudio getService() {
			return PlayAudio.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		player.release();
		if (streamer != null)
			streamer.stop();
		super.onDestroy();
	}

	/**
	 * Loads queue[i] and reports it. The song starts when prepared unless loadingLastQueue is set;
	 * while casting it goes to the cast device instead.
	 */
	private Song load(int i, int ms) {
		if (i < 0 || i >= queue.size())
			return null;
		pos = i;
		Song s = queue.get(i);
		((MyApplication) getApplication()).setNowPlaying(s);
		((MyApplication) getApplication()).setNowPlayingPos(i);
		stopLocal();
		final int req = request;
		seekOnPrepared = ms;
		if (isChromecast()) {
			cast(s, ms, 0);
			return s;
		}
		loading = true;
		updateBottomPlayer();
		resolve(s, false, new ExtractedUrl() {
			public void callback(String url) {
				if (req != request)
					return;
				try {
					Log.v(LOG, "preparing " + url);
					player.setDataSource(url);
					player.prepareAsync();
				} catch (Exception e) {
					onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			}
		});
		return s;
	}

	/**
	 * Gives the url to play (or to cast, when video): the offline or local file, the YouTube stream,
	 * or the data URI. A song with none of them is searched on YouTube first. Null on failure.
	 */
	private void resolve(Song s, final boolean video, final ExtractedUrl cb) {
		String file = OnPlaylistOptClicked.isSongOffline(s) ? s.getOfflineDataURI()
				: TalratorMedia.LOCAL.equals(s.getSource()) ? s.getDataURI() : null;
		if (file != null) {
			cb.callback(video ? streamUrl(file) : file);
		} else if (s.getSource().compareToIgnoreCase("youtube") == 0 && s.getGuid() != null) {
			extract(s.getGuid(), video, cb);
		} else if (s.getDataURI() != null && !s.getDataURI().isEmpty()) {
			cb.callback(s.getDataURI());
		} else {
			try {
				ApiManager.searchYoutube(this, new ApiResults.ManageYoutube(new ApiResults.SongListHandler() {
					public void updateList(ArrayList<Song> list) {
						if (list != null && !list.isEmpty())
							extract(list.get(0).getGuid(), video, cb);
						else
							cb.callback(null);
					}
				}), s.getArtistName() + " - " + s.getTitle(), null, "1", null);
			} catch (UnsupportedEncodingException e) {
				cb.callback(null);
			}
		}
	}

	/**
	 * Audio stream urls are cached under fromYoutubeDL:id, as LinkFinder does. The extractor runs
	 * on its own thread; cb is called back on the main thread.
	 */
	private void extract(String id, final boolean video, final ExtractedUrl cb) {
		final String key = "fromYoutubeDL:" + id;
		String cached = video ? null : CacheManager.getInstance(this).checkCache(key);
		if (cached != null) {
			cb.callback(cached);
			return;
		}
		YoutubeDL extractor = new YoutubeDL(this);
		if (video)
			extractor.extractVideo();
		extractor.extractUrl(video ? id : "www.youtube.com/watch?v=" + id, new ExtractedUrl() {
			public void callback(final String url) {
				if (url != null && !video)
					CacheManager.getInstance(PlayAudio.this).addToCache(key, url);
				handler.post(new Runnable() {
					public void run() {
						cb.callback(url);
					}
				});
			}
		});
		new Thread(extractor).start();
	}

	// A file as served to the cast device by LocalHttpdStreamer on this device's wifi address.
	private String streamUrl(String file) {
		if (streamer == null) {
			streamer = new LocalHttpdStreamer();
			try {
				streamer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		streamer.allow(file);
		String mime = URLConnection.guessContentTypeFromName(file);
		int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		return "http://" + Formatter.formatIpAddress(ip) + ":8089" + Uri.encode(file, "/") + "?type=" + (mime != null ? mime : "audio/mp4");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		loading = false;
		if (seekOnPrepared > 0)
			mp.seekTo(seekOnPrepared);
		seekOnPrepared = 0;
		if (loadingLastQueue) {
			loadingLastQueue = false;
		} else {
			mp.start();
			ApiManager.AddView(this, queue.get(pos), User.getInstance());
		}
		updateBottomPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (repeat == 2)
			playFromQueue(pos);
		else if (playNextSong() == null)
			updateBottomPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG, "error " + what + " / " + extra);
		prepared = false;
		loading = false;
		updateBottomPlayer();
		return true;
	}

	public void updateBottomPlayer() {
		if (((MyApplication) getApplication()).getNowPlaying() != null)
			sendBroadcast(new Intent(PlayerActivity.UPDATE_SMALL_PLAYER).putExtra("pos", pos));
	}

	private void playlistUpdated() {
		sendBroadcast(new Intent(PlayerActivity.PLAYLIST_UPDATE));
	}

	public Song playFromQueue(int i) {
		loadingLastQueue = false;
		return load(i, 0);
	}

	public void playThisQueue(ArrayList<Song> songs, int i) {
		queue = new ArrayList<Song>(songs);
		playlistUpdated();
		playFromQueue(i);
	}

	public void playThisNow(Song s) {
		if (s == null)
			return;
		int i = queue.indexOf(s);
		if (i < 0) {
			queue.add(i = pos + 1, s);
			playlistUpdated();
		}
		playFromQueue(i);
	}

	public void replaceAndPlaySong(Song s) {
		if (pos < 0 || pos >= queue.size())
			return;
		queue.set(pos, s);
		playlistUpdated();
		playFromQueue(pos);
	}

	public void addToQueue(Song s) {
		queue.add(s);
		playlistUpdated();
	}

	public ArrayList<Song> getQueue() {
		return queue;
	}

	/**
	 * Shuffle picks another song at random. At the queue end the source playlist continues, or
	 * with repeat all the queue starts over; otherwise null.
	 */
	public Song playNextSong() {
		if (queue.isEmpty())
			return null;
		int next = pos + 1;
		if (shuffle && queue.size() > 1) {
			do {
				next = random.nextInt(queue.size());
			} while (next == pos);
		}
		if (next < queue.size())
			return playFromQueue(next);
		if (playlistIdToContinue != null)
			continuePlaylist();
		else if (repeat == 1)
			return playFromQueue(0);
		return null;
	}

	public Song playPreviousSong() {
		return playFromQueue(pos > 0 ? pos - 1 : repeat == 1 ? queue.size() - 1 : -1);
	}

	// Loads the rows of playlistIdToContinue that follow the queue, and plays on.
	private void continuePlaylist() {
		final int req = request;
		try {
			ApiManager.GetPlaylistById(this, new ApiResults.ManagePlaylists(new ApiResults.SongListHandler() {
				public void updateList(ArrayList<Song> list) {
					if (req != request)
						return;
					if (list == null || list.isEmpty()) {
						if (repeat == 1)
							playFromQueue(0);
						return;
					}
					int next = queue.size();
					queue.addAll(list);
					playlistUpdated();
					playFromQueue(next);
				}
			}), User.getInstance(), playlistIdToContinue, queue.size(), 50);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void togglePlayPause() {
		if (isPlaying())
			player.pause();
		else if (prepared)
			player.start();
		else if (loading)
			loadingLastQueue = false;
		else
			playFromQueue(pos);
		updateBottomPlayer();
	}

	public int pause() {
		if (isPlaying())
			player.pause();
		updateBottomPlayer();
		return getCurrentPosition();
	}

	public void seekTo(int ms) {
		if (prepared)
			player.seekTo(ms);
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public boolean isLoading() {
		return loading || chromecastLoading;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : seekOnPrepared;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public void randomPlay(boolean b) {
		shuffle = b;
	}

	public boolean isRandomPlay() {
		return shuffle;
	}

	public void updateRepeat() {
		repeat = (repeat + 1) % 3;
	}

	public int getRepeat() {
		return repeat;
	}

	public void saveLastQueue() {
		CacheManager.saveLastQueue(this, queue, pos, getCurrentPosition());
	}

	/**
	 * Restores the queue saved by saveLastQueue and prepares its song at the saved position
	 * without starting it. An unreadable or empty saved queue is ignored.
	 */
	public void getLastQueue() {
		SharedPreferences prefs = getSharedPreferences("com.talrator.AndroidApp", MODE_PRIVATE);
		try {
			ArrayList<Song> last = new Gson().fromJson(prefs.getString("lastqueue", null), new TypeToken<ArrayList<Song>>() {}.getType());
			int i = prefs.getInt("lastqueuepos", 0);
			int ms = prefs.getInt("lastqueueplayingpos", 0);
			if (last == null || last.isEmpty())
				return;
			queue = last;
			playlistUpdated();
			loadingLastQueue = true;
			load(i >= 0 && i < last.size() ? i : 0, ms);
		} catch (Exception e) {
			Log.e(LOG, "cannot restore the last queue", e);
		}
	}

	public void pauseBeforeChromecast() {
		if (isPlaying())
			player.pause();
	}

	public void setChromecastLoading(boolean b) {
		chromecastLoading = b;
	}

	public boolean isChromecast() {
		return chromecast && castManager != null && castManager.isConnected();
	}

	/**
	 * Casts the now playing song from the local position; later song changes are cast too while
	 * the cast device stays connected.
	 */
	public void castMedia(Activity a) {
		castManager = MyApplication.getVideoCastManager(a.getApplicationContext());
		chromecast = true;
		Song s = ((MyApplication) getApplication()).getNowPlaying();
		int ms = getCurrentPosition();
		long duration = prepared ? player.getDuration() : 0;
		stopLocal();
		if (s != null)
			cast(s, ms, duration);
	}

	private void cast(final Song s, final int ms, long knownDuration) {
		final int req = request;
		final long duration = knownDuration > 0 ? knownDuration : lengthMs(s);
		chromecastLoading = true;
		updateBottomPlayer();
		resolve(s, true, new ExtractedUrl() {
			public void callback(String url) {
				if (req != request || !isChromecast())
					return;
				try {
					if (url != null)
						castManager.loadMedia(url, s.getArtistName() + " - " + s.getTitle(), true, ms, duration);
				} catch (Exception e) {
					Log.e(LOG, "cast failed", e);
					url = null;
				}
				chromecastLoading = url != null;
				updateBottomPlayer();
			}
		});
	}

	// "m:ss" (or "h:mm:ss") to ms; 0 when unknown.
	private static long lengthMs(Song s) {
		long sec = 0;
		try {
			for (String part : s.getLength().split(":"))
				sec = sec * 60 + Integer.parseInt(part.trim());
		} catch (Exception e) {
			return 0;
		}
		return sec * 1000;
	}

	// Remote mode plays on another device: local playback stops.
	public void goToRemote(Activity a) {
		stopLocal();
		updateBottomPlayer();
	}

	// Stops the local player and drops any pending load.
	private void stopLocal() {
		request++;
		player.reset();
		prepared = false;
		loading = false;
	}
}
