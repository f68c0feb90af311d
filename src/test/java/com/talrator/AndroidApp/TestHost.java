package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import model.Song;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import player.PlayAudio;
import player.PlayerService;
import utils.User;

/**
 * What the tests share: the stand-in server, waiting for the app's background work, a person's
 * steps on the screens, and the host's part of playback.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Robolectric's runner, with two packages loaded outside its sandbox: org.apache.http, since
	 * android-all carries a few old classes of it that would shadow httpclient's, and the stand-in
	 * server, which runs once per JVM whatever the sandbox.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("stubserver.").build();
		}

		/** After each test its player drops the song it still loads, as when its process ends. */
		@Override
		protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
			try {
				bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(TestHost.class.getName()).getMethod("stopPlayer").invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			super.afterTest(method, bootstrappedMethod);
		}
	}

	private static Application prepared;

	/**
	 * Starts the stand-in server (once per JVM) and returns the app's context. Each test gets the
	 * process a fresh start would: the app's singletons cleared, and PlayAudio and the Play Store's
	 * billing service (its stand-in) bound when bound to, since Robolectric binds no service by itself.
	 */
	public static Context app() {
		stubserver.StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		if (prepared != app) {
			prepared = app;
			for (String[] singleton : new String[][] { { "player.PlayerService", "instance" },
					{ "db.DatabaseManager", "instance" }, { "utils.User", "usr" }, { "CacheManager.CacheManager", "cache" },
					{ "com.google.sample.castcompanionlibrary.cast.VideoCastManager", "instance" },
					{ "com.talrator.AndroidApp.MyApplication", "castManager" } })
				clear(singleton[0], singleton[1]);
			((List<?>) ReflectionHelpers.getStaticField(utils.LinkFinder.class, "getLinkStack")).clear(); // the download queue
			PlayAudio service = bound = Robolectric.setupService(PlayAudio.class);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayAudio.class),
					service.onBind(new Intent(app, PlayAudio.class)));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));
		}
		return app;
	}

	private static PlayAudio bound;

	public static void stopPlayer() {
		if (bound != null)
			ReflectionHelpers.callInstanceMethod(bound, "stopLocal");
		bound = null;
	}

	/** Clears a static field, as a new process would find it. */
	static void clear(String type, String field) {
		try {
			Field f = Class.forName(type).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds: the app's AsyncTasks run on real threads. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, 0, condition);
	}

	/** Lets time pass on the main thread, a frame at a time, until the condition holds. */
	public static void until(String what, Callable<Boolean> condition) {
		waitFor(what, 20, condition);
	}

	private static void waitFor(String what, long stepMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				if (stepMs == 0)
					shadowOf(Looper.getMainLooper()).idle();
				else
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits until the requests under way have their replies: no AsyncTask runs for 200 ms (a task
	 * handed to a pooled thread shows in no count until that thread wakes).
	 */
	public static void settle() {
		long[] idleSince = { 0 };
		waitFor("requests", () -> {
			if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
				idleSince[0] = 0;
			else if (idleSince[0] == 0)
				idleSince[0] = System.currentTimeMillis();
			return idleSince[0] > 0 && System.currentTimeMillis() - idleSince[0] >= 200;
		});
	}

	/** A request the app makes, sent with the callback that takes the server's reply. */
	public interface Request {
		void send(ApiManager.OnResultCallback callback) throws Exception;
	}

	/** The server's reply to one request the app makes. */
	public static String reply(Request request) throws Exception {
		String[] reply = new String[1];
		request.send(result -> reply[0] = result);
		waitFor("the server's reply", () -> reply[0] != null);
		return reply[0];
	}

	/** Starts the activity that the launcher intent names, as Android does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = app();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next activity the app started, once it has; created and resumed, with its controller. */
	public static ActivityController<? extends Activity> opening(Activity from) throws ClassNotFoundException {
		Intent[] started = new Intent[1];
		waitFor("the next screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/** The next activity the app started, once it has; created and resumed. */
	public static Activity next(Activity from) throws ClassNotFoundException {
		return opening(from).get();
	}

	/** The next activity of this type the app started, once it has (others it started are passed over). */
	public static Intent started(Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	public static <T extends Activity> ActivityController<T> opening(Class<T> type) {
		return Robolectric.buildActivity(type, started(type)).setup();
	}

	public static <T extends Activity> T open(Class<T> type) {
		return opening(type).get();
	}

	/** Signs in on the sign-in screen as a person would; the home screen it opens, with its controller. */
	public static ActivityController<? extends Activity> signIn(String login, String password) throws Exception {
		User.getInstance().disconnect(app());
		Activity main = launch().get();
		type(main, R.id.main_login_email, login);
		type(main, R.id.main_login_password, password);
		while (shadowOf(main).getNextStartedActivity() != null)
			; // screens started before this sign-in
		main.findViewById(R.id.main_login_button).performClick();
		return signedIn(main);
	}

	/** Waits for the sign-in begun on the sign-in screen; the home screen it started, with its controller. */
	public static ActivityController<? extends Activity> signedIn(Activity main) throws Exception {
		ActivityController<? extends Activity> home = opening(main);
		assertTrue(main.isFinishing());
		assertTrue(home.get() instanceof HomeActivity);
		assertTrue(User.getInstance().isConnected());
		return home;
	}

	/** Home for a guest: the sign-in screen's guest button. */
	public static HomeActivity guestHome() throws Exception {
		launch().get().findViewById(R.id.main_guest_button).performClick();
		return open(HomeActivity.class);
	}

	/** Taps the row at that position, headers counted, as the list draws it. */
	public static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The view of the pager's page on screen, or null while it has none. */
	public static View page(Activity screen) {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		Fragment f = ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		return f == null ? null : f.getView();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Presses a button of the dialog on screen, as a person would: one that shows. */
	public static void press(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void yes() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	public static void waitForToast(String text) {
		waitFor("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen's options menu as the action bar builds it. */
	public static Menu menu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Buys a year of VIP in Settings as a person would: Pay, a year, through Google Play, whose
	 * screen hands the order back. Only for this purchase are the store stand-ins paid: Google
	 * Play's, and the one the server checks the order with. A user who bought earlier in this JVM
	 * is VIP already, since the server keeps what it sold.
	 */
	public static void buyVip(Activity settings) throws Exception {
		if (User.getInstance().isUserVip())
			return;
		try {
			ReflectionHelpers.setStaticField(InAppBillingService.class, "paid", true);
			stubserver.Store.storePaid = true;
			payForAYear(settings);
			ShadowActivity.IntentSenderRequest store = shadowOf(settings).getLastIntentSenderRequest();
			store.send();
			String sku = shadowOf(settings).getNextStartedActivity().getStringExtra("sku");
			shadowOf(settings).callOnActivityResult(store.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"orderId\":\"GPA.0001\",\"purchaseToken\":\"tok-" + sku + "\"}"));
			waitFor("VIP", () -> User.getInstance().isUserVip());
		} finally {
			stubserver.Store.storePaid = false;
			ReflectionHelpers.setStaticField(InAppBillingService.class, "paid", false);
		}
	}

	/** Settings' premium button, then Pay, then a year, in the store the app came from. */
	public static void payForAYear(Activity settings) {
		settings.findViewById(R.id.pref_premium_button).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The user's row as the server holds it, read with the app's own request. */
	public static JsonObject basicInfo(String id) throws Exception {
		return ApiResults.getTable(reply(cb -> ApiManager.GetUserBasicInfo(app(), cb, id))).get(0).getAsJsonObject();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
	}

	/** Every stream lasts three minutes. */
	public static final int LENGTH = 180000;

	/** Streams play for LENGTH under the host, which plays no sound. */
	public static void streamsPlay() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	/** The device's player, once bound. */
	public static PlayAudio service() {
		waitFor("the bound player", () -> PlayerService.getInstance(app()).getService() != null);
		return PlayerService.getInstance(app()).getService();
	}

	/** Waits until the player plays, and returns it. */
	public static PlayAudio playing() {
		PlayAudio audio = service();
		waitFor("playback", () -> audio.isPlaying());
		return audio;
	}

	public static Song now() {
		return ((MyApplication) app()).getNowPlaying();
	}

	public static int nowPos() {
		return ((MyApplication) app()).getNowPlayingPos();
	}

	/** The texts of the visible TextViews, one a line. */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
