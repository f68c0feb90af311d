package player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.AdapterView;
import android.widget.SeekBar;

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

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the player tests share: the host's part of playback and the screens' controls. */
final class Play {

	private Play() {
	}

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
			return served(url) ? new ShadowMediaPlayer.MediaInfo(TestHost.LENGTH, 0) : null;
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

	/** Drags the seek bar to the given second and lets go. */
	static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
	}

	static Dialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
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
