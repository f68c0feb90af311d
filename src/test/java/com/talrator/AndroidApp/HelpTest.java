package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Help, from the drawer, and the page of a web push notification. */
@RunWith(TestHost.Runner.class)
public class HelpTest {

	@Test
	public void helpKeepsTheDrawerAndAWebNotificationShowsItsPage() throws Exception {
		Activity home = TestHost.guestHome();
		home.findViewById(R.id.drawer_help_item).performClick();
		Activity help = TestHost.next(home);
		assertTrue(help instanceof HelpActivity);
		assertTrue(TestHost.screenText(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
		help.findViewById(R.id.drawer_settings_item).performClick();
		assertTrue(TestHost.next(help) instanceof SettingsActivity);

		// A tapped "web" notification opens the home screen with its type and address.
		String url = "https://www.app.example/news/summer-release?v=1";
		Intent tapped = new Intent(TestHost.app(), HomeActivity.class).putExtra("notif", true).putExtra("msgType", "web")
				.putExtra("url", url);
		Activity web = TestHost.next(Robolectric.buildActivity(HomeActivity.class, tapped).setup().get());
		assertTrue(web instanceof WebNotificationActivity);
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
	}
}
