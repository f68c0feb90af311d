/*
 * Checks the playback rules the player jobs rest on: repeat, shuffle and previous order; what
 * happens at the end of a queue or a playlist page; saving and restoring the queue; how each song
 * source becomes a stream; and the VIP-only offline download and interstitial. Most tests first
 * get the PlayAudio service from service() or from a tapped song, and then call it directly. The
 * statically imported helpers read its state: nowPos() for the queue position, last() for the
 * address last opened, and opened for every address opened. Tests that need the server or Play
 * services sign in or register first.
 */
package player;

import static com.talrator.AndroidApp.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static player.Play.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import CacheManager.CacheManager;

import api.ApiManager;
import api.ApiResults;
import api.NetworkHelper;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.PlayerActivity;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.TestHost;

import db.DatabaseManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import utils.OnPlaylistOptClicked;
import utils.User;

/** The rules the player's jobs rest on. */
@RunWith(TestHost.Runner.class)
public class PlayerRulesTest {

	/**
	 * Repeat and shuffle are traced on the four web songs, whose own data URI is played as is.
	 */
	@Test
	public void shuffleRepeatAndPreviousKeepTheirOrder() {
		Context app = host();
		PlayAudio audio = service();
		ArrayList<Song> q = webSongs();
		PlayerHelper.playQueue(app, q, 0);
		playing();
		assertEquals(q.get(0).getDataURI(), last());

		// At position 0 with repeat off, previous gives null and the position stays 0.
		assertNull(audio.playPreviousSong());
		assertEquals(0, nowPos());
		// Mode 1 wraps both ends: previous from 0 goes to q.get(3), and next from there goes back
		// to q.get(0), so the queue has four songs.
		audio.updateRepeat();
		assertEquals(1, audio.getRepeat());
		assertSame(q.get(3), audio.playPreviousSong());
		assertSame(q.get(0), audio.playNextSong());

		// Mode 2 replays the current song: after it ends, the position stays 0 and exactly one
		// more address is opened.
		audio.updateRepeat();
		assertEquals(2, audio.getRepeat());
		playing();
		int opens = opened.size();
		idle(LENGTH / 1000);
		playing();
		assertEquals(0, nowPos());
		assertEquals(opens + 1, opened.size());
		audio.updateRepeat();
		assertEquals(0, audio.getRepeat());

		// With shuffle on, each of 12 nexts must change the position, and at least three positions
		// must appear, so shuffle neither repeats a song nor alternates between two.
		audio.randomPlay(true);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 12; i++) {
			int before = nowPos();
			audio.playNextSong();
			assertNotEquals(before, nowPos());
			seen.add(nowPos());
		}
		assertTrue(seen.size() > 2);
	}

	@Test
	public void atTheQueueEndPlaybackStopsContinuesThePlaylistOrStartsOver() throws Exception {
		Context app = host();
		PlayAudio audio = service();
		final List<ArrayList<Song>> page = new ArrayList<ArrayList<Song>>();
		ApiManager.GetPlaylistById(app, new ApiResults.ManagePlaylists(page::add), User.getInstance(), "1001-503", 0, 4); // rows 0 to 4
		waitFor("the playlist's first page", () -> !page.isEmpty());
		// Starting at row 4, the last of the first page, makes its end trigger the next page. The
		// queue then grows to 11 songs and plays position 5.
		PlayerHelper.playQueueFromPlaylist(app, page.get(0), 4, "1001-503");
		playing();
		idle(LENGTH / 1000);
		waitFor("the next page", () -> audio.isPlaying() && nowPos() == 5);
		assertEquals(11, audio.getQueue().size());
		assertEquals(audio.getQueue().get(5).getGuid(), now().getGuid());

		// Position 10 is the last of the 11. The real two-second sleep and idle(0) give any
		// further page request time to land, so the unchanged size shows that none was added.
		audio.playFromQueue(10);
		playing();
		idle(LENGTH / 1000);
		Thread.sleep(2000);
		idle(0);
		assertFalse(audio.isPlaying());
		assertEquals(10, nowPos());
		assertEquals(11, audio.getQueue().size());

		ArrayList<Song> q = webSongs();
		PlayerHelper.playQueue(app, q, 3);
		playing();
		idle(LENGTH / 1000);
		assertFalse(audio.isPlaying());
		assertEquals(3, nowPos());
		// One updateRepeat from the starting mode gives mode 1, and the same queue started at 3
		// then wraps to 0.
		audio.updateRepeat();
		PlayerHelper.playQueue(app, q, 3);
		playing();
		idle(LENGTH / 1000);
		playing();
		assertEquals(0, nowPos());
	}

	@Test
	public void theQueueIsSavedOnStopAndRestoredWithoutPlaying() throws Exception {
		Context app = host();
		ActivityController<? extends Activity> home = signIn("alice", "Alice-pw-1");
		tap(carousel(home.get()), 2);
		PlayAudio audio = playing();
		audio.seekTo(42000);
		idle(0);
		home.pause().stop();
		String[] saved = guids(audio.getQueue());

		// The next start binds a new service, which restores the queue.
		PlayAudio restored = Robolectric.buildService(PlayAudio.class).create().get();
		// The broadcast log is cleared before the restore, so the actions checked below come from
		// getLastQueue alone.
		shadowOf((Application) app).clearBroadcastIntents();
		restored.getLastQueue();
		waitFor("the restored song", () -> !restored.isLoading());
		assertArrayEquals(saved, guids(restored.getQueue()));
		assertEquals(2, nowPos());
		assertEquals(saved[2], now().getGuid());
		assertFalse(restored.isPlaying());
		// The seek to 42000 ms must come back as 42 whole seconds.
		assertEquals(42, restored.getCurrentPosition() / 1000);
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf((Application) app).getBroadcastIntents())
			sent.add(i.getAction());
		assertTrue(sent.contains(PlayerActivity.PLAYLIST_UPDATE));
		assertTrue(sent.contains(PlayerActivity.UPDATE_SMALL_PLAYER));
		restored.togglePlayPause();
		assertTrue(restored.isPlaying());

		// A truncated "lastqueue" JSON must leave the queue empty and the loading flag cleared.
		prefs().edit().putString("lastqueue", "[{\"id\":").commit();
		PlayAudio unreadable = Robolectric.buildService(PlayAudio.class).create().get();
		unreadable.getLastQueue();
		assertTrue(unreadable.getQueue().isEmpty());
		assertFalse(unreadable.isLoading());
	}

	/**
	 * Lists the guids in queue order, so assertArrayEquals compares both the songs and their
	 * order.
	 */
	private static String[] guids(List<Song> songs) {
		String[] out = new String[songs.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = songs.get(i).getGuid();
		return out;
	}

	@Test
	public void eachSourceResolvesToAStreamTheServerServes() {
		Context app = host();
		PlayAudio audio = service();
		Song noSource = new Song("Satellite Bloom");
		noSource.setArtistName("Lumen Drift");
		ArrayList<Song> q = new ArrayList<Song>();
		q.add(youtube("Uy17A4kS1GO")); // its watch page carries a scrambled signature
		q.add(youtube("3EX-TGivnK_"));
		q.add(youtube("FlNjza5VrQS")); // only the itag 18 list
		q.add(web("6votPs-FMoG", "Lumen Drift", "Afterglow Protocol"));
		q.add(noSource);
		q.add(youtube("NoSuchVideo"));
		String[] streams = { "/media/Uy17A4kS1GO.m4a?v=Uy17A4kS1GO&itag=140&signature=",
				"/media/3EX-TGivnK_.m4a?v=3EX-TGivnK_&itag=140&ratebypass=yes", "/media/FlNjza5VrQS.mp4?v=FlNjza5VrQS&itag=18&",
				q.get(3).getDataURI(), "/media/4uFDpZIj8b0.m4a?" };
		PlayerHelper.playQueue(app, q, 0);
		for (int i = 0; i < q.size(); i++) {
			if (i > 0)
				audio.playFromQueue(i);
			waitFor("song " + i, () -> !audio.isLoading());
			// For index 5 the expected value is false: the unknown video must not be playing.
			assertEquals(last(), i < streams.length, audio.isPlaying() && last().contains(streams[i]));
		}
		assertFalse(opened.toString().contains("NoSuchVideo"));
		// The first opened address must be the one cached under the first video's key.
		assertEquals(opened.get(0), CacheManager.getInstance(app).checkCache("fromYoutubeDL:Uy17A4kS1GO"));
	}

	@Test
	public void onlyAVipDownloadsForOfflinePlaysAndCastsTheFileAndSkipsTheInterstitial() throws Exception {
		Context app = host();
		playServices(app);
		// nanoTime makes each run register a new login.
		String login = "vip" + System.nanoTime();
		Activity main = launch().get();
		click(main, R.id.main_show_register);
		int[] fields = { R.id.main_register_login, R.id.main_register_password, R.id.main_register_full_name,
				R.id.main_register_first_name, R.id.main_register_last_name, R.id.main_register_email };
		String[] values = { login, "Vip-pw-1", "Val Ip", "Val", "Ip", login + "@mail.example" };
		for (int i = 0; i < fields.length; i++)
			type(main, fields[i], values[i]);
		click(main, R.id.main_register_button);
		Activity home = next(main);
		tap(carousel(home), 0);
		PlayAudio audio = playing();
		Song song = now();
		click(home, R.id.player_layout);
		ActivityController<? extends Activity> screen = opening(home);
		click(screen.get(), R.id.opt_airplane);
		assertEquals(app.getString(R.string.non_premium), shadowOf((AlertDialog) dialog()).getMessage());
		assertFalse(NetworkHelper.isSongDownloading(song));
		dialog().dismiss();
		screen.pause().stop().destroy();

		// Five invited friends make the user VIP on the server; signing in again brings the date.
		reply(r -> ApiManager.VipFriendsInvite(app, r, User.getInstance(), "1002,1003,1004,1005,1006"));
		home = signIn(login, "Vip-pw-1").get();
		assertTrue(User.getInstance().isUserVip());
		click(home, R.id.player_layout);
		screen = opening(home);
		Activity player = screen.get();
		VideoCastManager device = MyApplication.getVideoCastManager(app);
		try {
			click(player, R.id.opt_airplane);
			waitFor("the offline copy", () -> OnPlaylistOptClicked.isSongOffline(song) && !NetworkHelper.isSongDownloading(song));
			File file = new File(song.getOfflineDataURI());
			assertEquals(R.drawable.ic_action_airplane_mode_on_bleu, airplane(player));
			// The database row for the song must point at the same file.
			assertEquals(file.getPath(), DatabaseManager.getInstance(app).getHelper().getSongDao().queryForId(song.getGuid()).getOfflineDataURI());

			tap(carousel(home), 0);
			waitFor("the offline song", () -> audio.isPlaying() && last().equals(file.getPath()));

			// Cast: the device fetches the file from this phone's streamer on port 8089, on its network.
			WifiInfo wifi = ShadowWifiInfo.newInstance();
			// Giving Wi-Fi the loopback address makes the cast URL point back at this machine, so
			// the test can fetch it.
			shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
			((RoboMenuItem) menu(player).findItem(R.id.media_route_menu_item)).click();
			waitFor("the cast", () -> device.getRemoteMediaPlayer().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
			List<ShadowLog.LogItem> loads = ShadowLog.getLogsForTag("VideoCastManager");
			// Keeps the text inside the angle brackets of the last load log line, which is the URL
			// sent to the device.
			String cast = loads.get(loads.size() - 1).msg.replaceAll(".*<(.*)>.*", "$1");
			assertTrue(cast, cast.contains(":8089" + file.getPath() + "?type="));
			try (InputStream in = new URL(cast).openStream()) {
				// The streamer must serve the file's bytes unchanged.
				assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
			}
			device.disconnect();
			waitFor("local playback", () -> audio.isPlaying());

			click(player, R.id.action_previous);
			waitFor("the offline song again", () -> audio.isPlaying() && now().getGuid().equals(song.getGuid()));
			click(player, R.id.opt_airplane);
			// Confirming deletes the file and switches the icon back to off.
			press(AlertDialog.BUTTON_POSITIVE);
			assertFalse(file.exists());
			assertEquals(R.drawable.ic_action_airplane_mode_off, airplane(player));

			// Even after 301 seconds, back finishes the screen at once for a VIP, unlike in the
			// test below.
			idle(301);
			player.onBackPressed();
			assertTrue(player.isFinishing());
		} finally {
			device.disconnect();
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Gives the resource id that the airplane icon's drawable was created from.
	 */
	private static int airplane(Activity player) {
		return shadowOf(((ImageView) player.findViewById(R.id.opt_airplane)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void backShowsTheInterstitialOnlyAfterFiveMinutes() throws Exception {
		host();
		Activity home = signIn("alice", "Alice-pw-1").get();
		tap(carousel(home), 0);
		playing();
		click(home, R.id.player_layout);
		Activity early = next(home);
		early.onBackPressed();
		assertTrue(early.isFinishing());

		idle(301);
		click(home, R.id.player_layout);
		Activity late = next(home);
		late.onBackPressed();
		assertFalse(late.isFinishing());
		idle(0);
		assertTrue(late.isFinishing());
	}
}
