/*
 * Drives the music player end to end under Robolectric: sign in, tap a home carousel song, then
 * check the playback service, the mini player, the player screen, the cast device and the server's
 * records. Each test builds its state from host() and signIn(), and the statically imported
 * TestHost and Play helpers (playing(), now(), nowPos(), waitFor(), idle()) let it reach the
 * PlayAudio service and wait for asynchronous work. Within a test the order matters: a song must
 * be playing before the mini player opens the player screen. Screens and cast connections opened
 * here are torn down in finally blocks, so a failed assertion does not leave them running for the
 * assertions that follow.
 */
package player;

import static com.talrator.AndroidApp.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static player.Play.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import CacheManager.CacheManager;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.cast.MediaStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.TestHost;

import java.util.ArrayList;
import java.util.Map;

import model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The player's jobs, each run as a new user would: from the home screen, against the stand-in server. */
@RunWith(TestHost.Runner.class)
public class PlayerJobsTest {

	/**
	 * Traces one song from tap to report: the stream address is extracted and cached, the bottom
	 * button pauses and resumes, and once the song runs out the queue moves to position 1. The
	 * first song must then appear at index 1 of the listen history, one row below the newest.
	 */
	@Test
	public void aHomeCarouselSongPlaysFromItsExtractedStreamAndTheQueueMovesOn() throws Exception {
		Context app = host();
		// signIn gives an ActivityController, and get() takes the home activity it drives.
		Activity home = signIn("alice", "Alice-pw-1").get();
		tap(carousel(home), 0);
		PlayAudio audio = playing();
		Song first = now();
		// last() is passed as the failure message so a wrong address is printed. Only the prefix
		// up to the guid and a dot is fixed, so any file extension passes.
		assertTrue(last(), last().startsWith("http://media-cache.example/media/" + first.getGuid() + "."));
		// The played address must also be stored in the CacheManager under "fromYoutubeDL:" plus
		// the guid, and the stored value must equal it.
		assertEquals(last(), CacheManager.getInstance(app).checkCache("fromYoutubeDL:" + first.getGuid()));
		assertEquals(first.getTitle(), text(home, R.id.song_title));

		// Both taps are asserted right after the click with no idle, so the pause and the resume
		// must take effect at once.
		click(home, R.id.bottom_play);
		assertFalse(audio.isPlaying());
		click(home, R.id.bottom_play);
		assertTrue(audio.isPlaying());

		// idle counts seconds (idle(301) further on is "after five minutes"), so LENGTH, in
		// milliseconds, is divided by 1000 to let the whole song run out.
		idle(LENGTH / 1000);
		// Both conditions are needed, because the position can change before the next stream has
		// started playing.
		waitFor("the next song", () -> audio.isPlaying() && nowPos() == 1);
		assertEquals(audio.getQueue().get(1).getTitle(), text(home, R.id.song_title));

		// Each played song is reported: the newest rows of the listen history.
		waitFor("the listen history", () -> ApiResults.getTable(reply(r -> ApiManager.GetListenHistory(app, r, "1001", 0))).get(1).getAsJsonObject()
				.get("videoID").getAsString().equals(first.getGuid()));
	}

	@Test
	public void thePlayerScreenFollowsTheQueueAndSwitchesToVideoAndBack() throws Exception {
		// Checks the player screen's controls, then its lifecycle: the clock stops while the
		// screen is paused, a tap shows only the error when the service field is cleared, and
		// after destroy the broadcast receiver is gone.
		Context app = host();
		// The controller is kept rather than just the activity, so the test can pause, resume and
		// destroy the screen.
		ActivityController<? extends Activity> screen = playerScreen(app);
		Activity player = screen.get();
		PlayAudio audio = playing();
		try {
			checkScreen(audio, player);
			// Paused, the time stands still; resumed, it moves on again.
			screen.pause();
			// The clock text is read before three idle seconds and must not change while the
			// screen is paused; after resume, two seconds must change it.
			String at = text(player, R.id.currentTime);
			idle(3);
			assertEquals(at, text(player, R.id.currentTime));
			screen.resume();
			idle(2);
			assertNotEquals(at, text(player, R.id.currentTime));
			// Without the player service, a tapped song only shows the error.
			ReflectionHelpers.setField(PlayerService.getInstance(app), "service", null);
			// Pausing and resuming runs the screen's resume path again with the field already
			// cleared, before the tap.
			screen.pause().resume();
			tap(carousel(player), 1);
			waitForToast(app.getString(R.string.default_error));
		} finally {
			// Runs in finally, so the screen is destroyed even when an assertion fails; the
			// receiver check below relies on that destroy.
			screen.pause().stop().destroy();
		}
		// The closed screen no longer takes the download broadcasts.
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
		assertFalse(receivers.containsKey(ReflectionHelpers.getField(player, "mMessageReceiver")));
	}

	/** With Play services on the device, alice plays a home carousel song and opens the player. */
	private static ActivityController<? extends Activity> playerScreen(Context app) throws Exception {
		// Play services are set up before sign-in. That is why this screen offers the video toggle
		// and the cast item, which the remote test below shows are absent without them.
		playServices(app);
		Activity home = signIn("alice", "Alice-pw-1").get();
		tap(carousel(home), 0);
		// Waits until a song is playing, so the mini player has a song to open.
		playing();
		click(home, R.id.player_layout);
		// opening gives the controller of the activity that the click started from home.
		return opening(home);
	}

	/**
	 * Runs every player-screen check on one screen in order. Each step leaves the state the next
	 * one expects: repeat off, shuffle off, queue position 2, 60 seconds in.
	 */
	private static void checkScreen(PlayAudio audio, Activity player) throws Exception {
		idle(2);
		assertEquals(now().getTitle(), text(player, R.id.title));
		assertEquals(now().getArtistName(), text(player, R.id.artist));
		// After idle(2) the clock should read about 00:02; the pattern also accepts 00:01 and
		// 00:03.
		assertTrue(text(player, R.id.currentTime), text(player, R.id.currentTime).matches("00:0[1-3]"));
		// The cover and the blurred background arrive later than the text, hence the wait. The
		// background must be a BitmapDrawable.
		waitFor("the cover and the blurred background", () -> ((ImageView) player.findViewById(R.id.cover)).getDrawable() != null
				&& player.findViewById(R.id.player_bg).getBackground() instanceof BitmapDrawable);
		// Repeat cycles 0, 1, 2 and back to 0. Three clicks from 0 leave it off for the steps
		// below.
		for (int repeat : new int[] { 1, 2, 0 }) {
			click(player, R.id.opt_repeat);
			assertEquals(repeat, audio.getRepeat());
		}
		// Two clicks leave shuffle off, so next and previous below move by exactly one: 2 to 3,
		// then back to 2.
		click(player, R.id.opt_shuffle);
		assertTrue(audio.isRandomPlay());
		click(player, R.id.opt_shuffle);
		assertFalse(audio.isRandomPlay());

		// Carousel item 2 must play queue position 2, so carousel indexes match queue positions.
		tap(carousel(player), 2);
		waitFor("the tapped song", () -> audio.isPlaying() && nowPos() == 2);
		assertEquals(audio.getQueue().get(2).getTitle(), text(player, R.id.title));
		click(player, R.id.action_next);
		waitFor("the next song", () -> audio.isPlaying() && nowPos() == 3);
		click(player, R.id.action_previous);
		waitFor("the previous song", () -> audio.isPlaying() && nowPos() == 2);
		// The bar's value is taken in seconds: 60 must put playback at 60000 ms or later.
		drag((SeekBar) player.findViewById(R.id.scrollBar), 60);
		assertTrue(audio.getCurrentPosition() >= 60000);

		// Video from the same time, and back to audio at the video's time.
		click(player, R.id.opt_toggle_audio_video);
		assertFalse(audio.isPlaying());
		ShadowActivity.IntentForResult video = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(now().getGuid(), ((Song) video.intent.getSerializableExtra("song")).getGuid());
		assertTrue(video.intent.getIntExtra("seek", 0) >= 60000);
		// The video activity is built from the class named in the intent, and setup() runs it
		// through create, start and resume.
		Activity fullscreen = Robolectric.buildActivity(
				Class.forName(video.intent.getComponent().getClassName()).asSubclass(Activity.class), video.intent).setup().get();
		// Ten seconds of video after a seek of at least 60000 ms means the returned "time" must be
		// at least 70000.
		idle(10);
		fullscreen.onBackPressed();
		Intent back = shadowOf(fullscreen).getResultIntent();
		assertTrue(back.getIntExtra("time", 0) >= 70000);
		// Hands the video's result back to the player. idle(0) runs the posted work, after which
		// audio plays within a second of the returned time.
		shadowOf(player).receiveResult(video.intent, shadowOf(fullscreen).getResultCode(), back);
		idle(0);
		assertTrue(audio.isPlaying());
		assertTrue(Math.abs(audio.getCurrentPosition() - back.getIntExtra("time", 0)) < 1000);

		// Song options, then another version of the song, then an IntelliMix from it.
		click(player, R.id.action_song_options);
		// The song options dialog must list exactly four items.
		assertEquals(4, shadowOf((AlertDialog) dialog()).getItems().length);
		dialog().dismiss();
		// The replace button's dialog offers two paths: the negative button opens the "Recycle"
		// fragment with other versions, and the positive button (further down) builds an
		// IntelliMix.
		click(player, R.id.opt_replace);
		press(AlertDialog.BUTTON_NEGATIVE);
		Dialog recycle = ((DialogFragment) player.getFragmentManager().findFragmentByTag("Recycle")).getDialog();
		((EditText) recycle.findViewById(R.id.editText)).setText(now().getArtistName());
		final ListView versions = (ListView) recycle.findViewById(R.id.listView);
		waitFor("other versions", () -> versions.getAdapter().getCount() > 1);
		Song version = (Song) versions.getAdapter().getItem(1);
		versions.performItemClick(null, 1, 1);
		// The comparison is by identity: the Song object taken from the list itself must become
		// the current song, at queue position 2.
		waitFor("the other version", () -> audio.isPlaying() && now() == version);
		assertEquals(version, audio.getQueue().get(2));

		click(player, R.id.opt_replace);
		press(AlertDialog.BUTTON_POSITIVE);
		// The IntelliMix replaces the queue, so the chosen version is gone, playback starts at 0,
		// and the carousel shows every song in the new queue.
		waitFor("the IntelliMix", () -> !audio.getQueue().contains(version) && audio.isPlaying());
		assertEquals(0, nowPos());
		assertEquals(audio.getQueue().size(), carousel(player).getAdapter().getCount());
	}

	/**
	 * Without Play services: the remote menu pushes the queue to the server and closes the player,
	 * and the home screen's remote panel then sends play, pause, next, previous and volume.
	 */
	@Test
	public void theRemoteMenuPushesTheQueueAndTheMiniPlayerBecomesTheRemote() throws Exception {
		Context app = host();
		Activity home = signIn("alice", "Alice-pw-1").get();
		// Tapping item 1 makes queue position 1 the one playing. The pushed queue must start with
		// it and hold queue size minus one songs; for five songs, that is positions 1 to 4.
		tap(carousel(home), 1);
		PlayAudio audio = playing();
		click(home, R.id.player_layout);
		Activity player = next(home);
		// Without Google Play services there is neither video nor cast.
		assertEquals(View.GONE, player.findViewById(R.id.opt_toggle_audio_video).getVisibility());
		assertNull(menu(player).findItem(R.id.media_route_menu_item));

		// Confirming the remote dialog stops local playback and finishes the player screen.
		shadowOf(player).clickMenuItem(R.id.action_remote);
		press(AlertDialog.BUTTON_POSITIVE);
		String playing = audio.getQueue().get(1).getGuid();
		waitFor("the pushed queue", () -> remote().has("queue")
				&& remote().getAsJsonArray("queue").get(0).getAsJsonObject().get("videoid").getAsString().equals(playing));
		assertEquals(audio.getQueue().size() - 1, remote().getAsJsonArray("queue").size());
		assertFalse(audio.isPlaying());
		assertTrue(player.isFinishing());

		assertEquals(View.VISIBLE, home.findViewById(R.id.remote_layout).getVisibility());
		// Actions and buttons are paired by index. Each click must show up on the server as its
		// lastAction.
		String[] actions = { "DOPLAY", "DOPAUSE", "NEXT", "PREVIOUS" };
		int[] buttons = { R.id.remote_play, R.id.remote_pause, R.id.remote_next, R.id.remote_previous };
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			final String action = actions[i];
			waitFor(action, () -> remote().has("lastAction") && remote().get("lastAction").getAsString().equals(action));
		}
		// The server must record the volume bar's value of 7.
		drag((SeekBar) home.findViewById(R.id.remote_volume), 7);
		waitFor("the volume", () -> remote().has("volume") && remote().get("volume").getAsInt() == 7);
		// Closing the remote panel hides it and takes MyApplication out of remote mode.
		click(home, R.id.remote_close);
		assertEquals(View.GONE, home.findViewById(R.id.remote_layout).getVisibility());
		assertFalse(((MyApplication) app).isInRemoteMode());
	}

	/**
	 * Parses the server's remote state for "1001" on every call, so each waitFor poll sees the
	 * latest state.
	 */
	private static JsonObject remote() {
		return JsonParser.parseString(StubServer.remoteState("1001")).getAsJsonObject();
	}

	@Test
	public void theCastButtonSendsTheQueueToTheDeviceAndDisconnectingPlaysHereAgain() throws Exception {
		// Casting the current song pauses local audio. Play, pause and seek then act on the
		// device; the device ending a song moves the queue on; disconnecting resumes local
		// playback.
		Context app = host();
		ActivityController<? extends Activity> screen = playerScreen(app);
		Activity player = screen.get();
		PlayAudio audio = playing();
		VideoCastManager device = MyApplication.getVideoCastManager(app);
		try {
			((RoboMenuItem) menu(player).findItem(R.id.media_route_menu_item)).click();
			waitFor("the cast", () -> state(device) == MediaStatus.PLAYER_STATE_PLAYING);
			assertFalse(audio.isPlaying());
			// The first VideoCastManager log line must name the current song's .mp4 media path.
			assertTrue(ShadowLog.getLogsForTag("VideoCastManager").get(0).msg.contains("/media/" + now().getGuid() + ".mp4?"));

			click(player, R.id.action_play);
			assertEquals(MediaStatus.PLAYER_STATE_PAUSED, state(device));
			click(player, R.id.action_play);
			assertEquals(MediaStatus.PLAYER_STATE_PLAYING, state(device));
			// Seeking to 170 seconds, followed by 2 idle seconds, gives 172 s = 02:52, hence the
			// "02:5" prefix.
			drag((SeekBar) player.findViewById(R.id.scrollBar), 170);
			assertTrue(device.getCurrentMediaPosition() >= 170000);
			idle(2);
			assertTrue(text(player, R.id.currentTime), text(player, R.id.currentTime).startsWith("02:5"));

			// The device ends the song; once its receiver is ready again, the next one is cast.
			idle(15);
			assertEquals(MediaStatus.PLAYER_STATE_IDLE, state(device));
			device.setApplicationStatus("Ready To Cast");
			waitFor("the next cast", () -> state(device) == MediaStatus.PLAYER_STATE_PLAYING && nowPos() == 1);
			assertFalse(audio.isPlaying());

			// Disconnecting must bring playback back to the phone and clear the chromecast flag.
			device.disconnect();
			waitFor("local playback", () -> audio.isPlaying());
			assertFalse(audio.isChromecast());
		} finally {
			// Also runs in finally, so the cast ends before the screen is destroyed even if an
			// assertion above fails.
			device.disconnect();
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Reads the player state from the status of the device's remote media player.
	 */
	private static int state(VideoCastManager device) {
		return device.getRemoteMediaPlayer().getMediaStatus().getPlayerState();
	}

	@Test
	public void mediaButtonsReachTheReceiverTheManifestNames() throws Exception {
		Context app = app();
		for (String action : new String[] { Intent.ACTION_MEDIA_BUTTON, "android.media.AUDIO_BECOMING_NOISY" }) {
			Intent intent = new Intent(action);
			// What Android does with a broadcast for a manifest receiver: the resolved class receives it.
			ArrayList<ResolveInfo> found = new ArrayList<ResolveInfo>(app.getPackageManager().queryBroadcastReceivers(intent, 0));
			assertEquals(1, found.size());
			assertEquals(MusicIntentReceiver.class.getName(), found.get(0).activityInfo.name);
			((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
			// Any log line suffices, because no log tag is fixed here.
			assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("--> " + action)));
		}
	}
}
