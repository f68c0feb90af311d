package player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import model.Song;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the player tests share: the host's part of playback, signing in, and the screens' controls. */
final class Play {

	private Play() {
	}

	/** Every stream lasts three minutes. */
	static final int LENGTH = 180000;

	/** The streams the host opened, oldest first. */
	static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The app's context, with the host's part of playback: a stream opens (and reports LENGTH)
	 * only when the server serves it or the file is there.
	 */
	static Context host() {
		Context app = TestHost.app();
		opened.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String url = location(source);
			opened.add(url);
			return served(url) ? new ShadowMediaPlayer.MediaInfo(LENGTH, 0) : null;
		});
		return app;
	}

	private static String location(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean served(String url) {
		try {
			if (!url.startsWith("http"))
				return new File(url).length() > 102400;
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	static String last() {
		return opened.get(opened.size() - 1);
	}

	/** Google Play services installed on the device. */
	static void playServices(Context app) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	/** Signs in on the launcher's form and returns the home screen. */
	static ActivityController<? extends Activity> signIn(String login, String password) throws Exception {
		Activity main = TestHost.launch().get();
		type(main, R.id.main_login_email, login);
		type(main, R.id.main_login_password, password);
		while (shadowOf(main).getNextStartedActivity() != null)
			; // screens started before this sign-in
		main.findViewById(R.id.main_login_button).performClick();
		return next(main);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The next activity the app started, once it has; created and resumed. */
	static ActivityController<? extends Activity> next(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		TestHost.waitFor("the next screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	static PlayAudio service(Context app) {
		PlayerService.getInstance(app);
		TestHost.waitFor("the bound player", () -> PlayerService.getInstance(app).getService() != null);
		return PlayerService.getInstance(app).getService();
	}

	/** Waits until the service plays, and returns it. */
	static PlayAudio playing(Context app) {
		final PlayAudio audio = service(app);
		TestHost.waitFor("playback", () -> audio.isPlaying());
		return audio;
	}

	static Song now(Context app) {
		return ((MyApplication) app.getApplicationContext()).getNowPlaying();
	}

	static int nowPos(Context app) {
		return ((MyApplication) app.getApplicationContext()).getNowPlayingPos();
	}

	/** A carousel: the home screen's first, or the player's queue (its list takes the id 14). */
	static AdapterView<?> carousel(Activity a) {
		return (AdapterView<?>) a.findViewById(a instanceof com.talrator.AndroidApp.PlayerActivity ? 14 : R.id.carousel_pager);
	}

	static void tap(final AdapterView<?> list, final int pos) {
		TestHost.waitFor("the carousel", () -> list.getAdapter() != null && list.getAdapter().getCount() > pos);
		list.performItemClick(list.getChildAt(0), pos, pos);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the seek bar to the given second and lets go. */
	static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
	}

	/** The screen's options menu as the action bar builds it. */
	static Menu menu(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	static Dialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog on screen. */
	static void answer(int which) {
		((android.app.AlertDialog) dialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void idle(long seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** A song the catalogue serves as an MP3 from its data URI. */
	static Song web(String id, String artist, String title) {
		Song s = new Song(title);
		s.setArtistName(artist);
		s.setSource("web");
		s.setGuid(id);
		s.setDataURI("http://media-cache.example/media/" + id + ".mp3?v=" + id);
		return s;
	}

	static Song youtube(String id) {
		Song s = new Song(id);
		s.setSource("youtube");
		s.setGuid(id);
		return s;
	}

	static ArrayList<Song> webSongs() {
		ArrayList<Song> q = new ArrayList<Song>();
		q.add(web("Uy17A4kS1GO", "Nova Reyes", "Golden Hour"));
		q.add(web("3EX-TGivnK_", "Nova Reyes", "Paper Hearts"));
		q.add(web("lICozqYI7Yt", "Nova Reyes", "Run the Lights"));
		q.add(web("zJMj-ypthEk", "Nova Reyes", "Quiet Streets"));
		return q;
	}
}
