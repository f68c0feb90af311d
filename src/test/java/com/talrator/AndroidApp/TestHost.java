package com.talrator.AndroidApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import player.PlayAudio;

/** What the tests share: the stand-in server, waiting for the app's background work, and the screen. */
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
	}

	private static Application prepared;

	/**
	 * Starts the stand-in server (once per JVM) and returns the app's context. Each test gets the
	 * process a fresh start would: the app's singletons cleared, and PlayAudio bound when bound to,
	 * since Robolectric binds no service by itself.
	 */
	public static Context app() {
		stubserver.StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		if (prepared != app) {
			prepared = app;
			for (String[] singleton : new String[][] { { "player.PlayerService", "instance" },
					{ "db.DatabaseManager", "instance" }, { "utils.User", "usr" } })
				clear(singleton[0], singleton[1]);
			PlayAudio service = Robolectric.setupService(PlayAudio.class);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayAudio.class),
					service.onBind(new Intent(app, PlayAudio.class)));
		}
		return app;
	}

	private static void clear(String type, String field) {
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
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the activity that the launcher intent names, as Android does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = app();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next activity the app started, created and resumed. */
	public static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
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
