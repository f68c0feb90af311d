/*
 * Checks the tour that follows a sign-in: its four pages in order, that it does not return once
 * closed, and that Next on its last page leads to premium settings. A guest's home starts no tour.
 * Each test opens the tour activity that the sign-in started.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talrator.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The quick tour. */
@RunWith(TestHost.Runner.class)
public class WizardTest {

	private static String title(WizardActivity wizard) {
		return ((TextView) TestHost.page(wizard).findViewById(R.id.wizardTitle)).getText().toString();
	}

	@Test
	public void theFirstStartOfASignedInUserShowsTheFourPagesOnce() throws Exception {
		TestHost.signIn("alice", "Alice-pw-1");
		WizardActivity wizard = TestHost.open(WizardActivity.class);
		int[] titles = { R.string.wizard_home_title, R.string.wizard_search_title, R.string.wizard_playlist_title,
				R.string.wizard_vip_title };
		// Next is pressed on the first three pages only; the fourth is closed instead.
		for (int i = 0; i < 4; i++) {
			assertEquals(wizard.getString(titles[i]), title(wizard));
			if (i < 3)
				TestHost.page(wizard).findViewById(R.id.wizardNext).performClick();
		}
		TestHost.page(wizard).findViewById(R.id.wizardClose).performClick();
		assertTrue(wizard.isFinishing());

		// A fresh home screen afterwards starts nothing, so the tour shows once.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theVipPageOpensPremiumAndEndsTheTourForGood() throws Exception {
		TestHost.guestHome();
		// A guest's home starts no activity, so no tour.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		TestHost.signIn("alice", "Alice-pw-1");
		WizardActivity wizard = TestHost.open(WizardActivity.class);
		((ViewPager) wizard.findViewById(R.id.pager)).setCurrentItem(3);
		// Idling lets the pager create page index 3 before page() looks it up by its switcher tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TestHost.page(wizard).findViewById(R.id.wizardNext).performClick();
		// Next on the VIP page opens Settings with premium set, finishes the tour and stores the
		// wizard flag as true.
		assertEquals(true, TestHost.started(SettingsActivity.class).getBooleanExtra("premium", false));
		assertTrue(wizard.isFinishing());
		assertTrue(TestHost.prefs().getBoolean("wizard", false));
	}
}
