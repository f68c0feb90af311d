/*
 * Opens Help from a guest's drawer, checks it shows the help text, then opens Settings from Help's
 * own drawer.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Help, from the drawer. */
@RunWith(TestHost.Runner.class)
public class HelpTest {

	@Test
	public void helpKeepsTheDrawer() throws Exception {
		Activity home = TestHost.guestHome();
		home.findViewById(R.id.drawer_help_item).performClick();
		Activity help = TestHost.next(home);
		assertTrue(help instanceof HelpActivity);
		assertTrue(TestHost.screenText(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
		// Help carries the drawer too, so its settings row must start SettingsActivity.
		help.findViewById(R.id.drawer_settings_item).performClick();
		assertTrue(TestHost.next(help) instanceof SettingsActivity);
	}
}
