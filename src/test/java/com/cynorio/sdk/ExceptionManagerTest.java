/*
 * Checks the crash handler the SDK installs on a thread. The handler passes every throwable on to
 * the handler the thread already had. It logs only those throwables whose stack trace has a frame
 * in the SDK's package. Two exceptions with hand-set traces, one with an SDK frame and one
 * without, go through the thread's handler after installHandler.
 */
package com.cynorio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExceptionManagerTest {

	@Test
	public void storesOnlyCrashesThatTouchTheSdkAndStillRunsThePreviousHandler() {
		final List<Throwable> seenBefore = new ArrayList<Throwable>();
		Thread thread = new Thread();
		// Records each throwable it gets, so the test can see which ones the installed handler
		// passes on.
		thread.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				seenBefore.add(e);
			}
		});
		ExceptionManager manager = new ExceptionManager(RuntimeEnvironment.getApplication());
		manager.installHandler(thread);

		RuntimeException ours = new RuntimeException("sdk crash");
		ours.setStackTrace(new StackTraceElement[] {
				new StackTraceElement("com.cynorio.sdk.Widget", "draw", "Widget.java", 7) });
		RuntimeException foreign = new RuntimeException("app crash");
		foreign.setStackTrace(new StackTraceElement[] {
				new StackTraceElement("com.example.Other", "run", "Other.java", 3) });
		// Calls the handler directly instead of throwing on a running thread, so both calls finish
		// before the asserts.
		thread.getUncaughtExceptionHandler().uncaughtException(thread, ours);
		thread.getUncaughtExceptionHandler().uncaughtException(thread, foreign);

		List<ExceptionManager.CrashReport> reports = manager.getCrashLog().getAllReports();
		assertEquals(1, reports.size());
		assertEquals("sdk crash", reports.get(0).message);
		assertTrue(reports.get(0).trace.contains("com.cynorio.sdk.Widget.draw"));
		// Both throwables reach the earlier handler, in order, even though only one was logged.
		assertEquals(2, seenBefore.size());
		assertSame(ours, seenBefore.get(0));
	}
}
