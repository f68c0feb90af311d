/*
 * Covers both ways into the app from outside: a browsable link and a push message. follow resolves
 * a link to whichever activity declares a matching filter and builds it. tapOn hands a push to the
 * one declared receiver, waits for its notification and opens Home with that notification's
 * intent. Each test then checks which screen was started next and the extras it got.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Shared links and push messages, both of which land on Home. */
@RunWith(TestHost.Runner.class)
public class DeepLinkPushTest {

	/** Opens the link as Android does: through the intent filter that takes it. */
	private static void follow(Context app, String link) throws Exception {
		// A filter matches only if it lists every category of the intent, so this accepts only
		// activities declared browsable.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity gives null when no filter matches, so an unhandled link fails here with
		// a null pointer.
		String taker = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
		Robolectric.buildActivity(Class.forName(taker).asSubclass(Activity.class), view).setup();
	}

	@Test
	public void aSharedArtistLinkOpensTheArtistPage() throws Exception {
		Context app = TestHost.app();
		// Underscores become spaces, so Nova_Reyes is searched as "Nova Reyes" and flagged as a
		// found artist.
		follow(app, "http://music.example/?artist=Nova_Reyes");
		Intent page = TestHost.started(SearchResultsActivity.class);
		assertEquals("Nova Reyes", page.getStringExtra("toSearch"));
		assertEquals(true, page.getBooleanExtra("foundArtist", false));
	}

	@Test
	public void eachMarkerOfALinkOpensWhatItNames() throws Exception {
		Context app = TestHost.app();
		TestHost.streamsPlay();
		// The marker in the path or query picks the target: artistpage_ opens search, fsid and sid
		// open the player, userprofile_ opens a profile and plid_ opens a playlist.
		follow(app, "http://music.example/artistpage_Kaito_Hara");
		assertEquals("Kaito Hara", TestHost.started(SearchResultsActivity.class).getStringExtra("toSearch"));

		follow(app, "http://music.example/?fsid=dbx-1001001");
		TestHost.started(PlayerActivity.class);
		assertEquals("Old Maps", TestHost.now().getTitle());

		follow(app, "http://music.example/?sid=Uy17A4kS1GO");
		assertEquals("Golden Hour", TestHost.started(PlayerActivity.class).getStringExtra("title"));
		assertEquals("Golden Hour", TestHost.now().getTitle());

		follow(app, "http://music.example/userprofile_1002-bob");
		Intent profile = TestHost.started(FriendsActivity.class);
		// Only the part of userprofile_1002-bob before the dash, 1002, becomes the user id, and
		// the profile is marked as not the viewer's own.
		assertEquals("1002", profile.getStringExtra("userId"));
		assertEquals(false, profile.getBooleanExtra("myProfile", true));

		follow(app, "http://music.example/plid_1002-504");
		assertEquals("1002-504", TestHost.started(PlaylistActivity.class).getStringExtra("playlist"));
	}

	/**
	 * What the messaging service does with one message, as Android would: it hands the message to
	 * the receiver the manifest declares for it. Then a tap on the notification.
	 */
	private static Intent tapOn(Context app, String type, String url) throws Exception {
		// The action plus the app's package limit resolution to this app's own receiver for
		// incoming messages.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "News from the music service").putExtra("msgType", type).putExtra("url", url);
		List<ResolveInfo> takers = app.getPackageManager().queryBroadcastReceivers(message, 0);
		// Exactly one receiver must take the message; the test then creates it and calls onReceive
		// directly.
		assertEquals(1, takers.size());
		((BroadcastReceiver) Class.forName(takers.get(0).activityInfo.name).newInstance()).onReceive(app, message);
		TestHost.waitFor("the notification", () -> shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() == 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A tap would deliver the intent saved in the notification's PendingIntent.
		Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		notifications.cancelAll();
		Robolectric.buildActivity(HomeActivity.class, tap).setup();
		return tap;
	}

	@Test
	public void theDeviceIsRegisteredAndAPushMessageBecomesANotificationThatOpensHome() throws Exception {
		Activity home = TestHost.signIn("frank", "Frank-pw-6").get();
		String id = TestHost.prefs().getString("registration_id", null);
		// The registration id stored on the device must equal the token the server holds for user
		// 1006.
		TestHost.waitFor("the token on the server", () -> id != null && id.equals(stubserver.StubServer.pushToken("1006")));

		Intent tap = tapOn(home.getApplicationContext(), "playlist", "1006-508");
		assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1006-508", TestHost.started(PlaylistActivity.class).getStringExtra("playlist"));
	}

	@Test
	public void eachTypeOfPushMessageDoesWhatItNames() throws Exception {
		Context app = TestHost.app();
		TestHost.streamsPlay();
		tapOn(app, "artist", "Lumen Drift");
		assertEquals("Lumen Drift", TestHost.started(SearchResultsActivity.class).getStringExtra("toSearch"));

		// A song push carries artist and title in one string, and the player gets only the title
		// part.
		tapOn(app, "song", "Kaito Hara Sakura Drive");
		assertEquals("Sakura Drive", TestHost.started(PlayerActivity.class).getStringExtra("title"));

		tapOn(app, "cloud", "gdr-1001002");
		TestHost.started(PlayerActivity.class);
		assertEquals("Saint-Germain Rain", TestHost.now().getTitle());

		tapOn(app, "web", "http://music.example/news?id=7");
		Activity web = TestHost.open(WebNotificationActivity.class);
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// A web push opens the web screen, which loads the url unchanged in its first content
		// child.
		assertEquals("http://music.example/news?id=7", shadowOf(page).getLastLoadedUrl());
	}
}
