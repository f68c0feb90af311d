package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talrator.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The quick tour. */
@RunWith(TestHost.Runner.class)
public class WizardTest {

	private static View page(WizardActivity wizard) {
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		Fragment f = wizard.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		return f.getView();
	}

	private static String title(WizardActivity wizard) {
		return ((TextView) page(wizard).findViewById(R.id.wizardTitle)).getText().toString();
	}

	@Test
	public void theFirstStartOfASignedInUserShowsTheFourPagesOnce() throws Exception {
		HomeTest.signIn("alice", "Alice-pw-1");
		WizardActivity wizard = HomeTest.open(WizardActivity.class);
		int[] titles = { R.string.wizard_home_title, R.string.wizard_search_title, R.string.wizard_playlist_title,
				R.string.wizard_vip_title };
		for (int i = 0; i < 4; i++) {
			assertEquals(wizard.getString(titles[i]), title(wizard));
			if (i < 3)
				page(wizard).findViewById(R.id.wizardNext).performClick();
		}
		page(wizard).findViewById(R.id.wizardClose).performClick();
		assertTrue(wizard.isFinishing());

		Robolectric.buildActivity(HomeActivity.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theVipPageOpensPremiumAndEndsTheTourForGood() throws Exception {
		Context app = TestHost.app();
		HomeTest.guestHome();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		HomeTest.signIn("alice", "Alice-pw-1");
		WizardActivity wizard = HomeTest.open(WizardActivity.class);
		((ViewPager) wizard.findViewById(R.id.pager)).setCurrentItem(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		page(wizard).findViewById(R.id.wizardNext).performClick();
		assertEquals(true, HomeTest.started(SettingsActivity.class).getBooleanExtra("premium", false));
		assertTrue(wizard.isFinishing());
		assertTrue(app.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE).getBoolean("wizard", false));
	}
}
