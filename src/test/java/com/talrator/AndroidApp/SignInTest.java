/*
 * Exercises MainActivity's sign-in paths (app account, registration, Facebook, Google, Twitter
 * through the browser, guest) and what they leave behind: the drawer name, the User singleton, the
 * saved preferences, sign-out and token refresh at a later start. A later start is played by
 * nextStart: it resets the singleton's field through TestHost.clear so only saved preferences
 * remain, then expects the start screen to finish and hand over to HomeActivity. register fills
 * the form with fixed values, so registered users show "Nina" and the token tests log in with
 * "Nina-pw-1". The last two tests call HandleDataFromUri and CacheManager directly.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import CacheManager.CacheManager;
import api.ApiResults;
import api.HandleDataFromUri;
import api.ConnectionManager;
import utils.User;

/** Issue 5: MainActivity's sign-in flows, the saved account, sign-out and token refresh. */
@RunWith(TestHost.Runner.class)
public class SignInTest {

	@Test
	public void appAccountSignsInAndTheDrawerShowsTheName() throws Exception {
		Activity home = TestHost.signIn("alice", "Alice-pw-1").get();
		assertEquals("Alice", drawerName(home));
		User usr = User.getInstance();
		assertEquals("1001", usr.getId());
		assertEquals("talrator", usr.getProvider());
		assertEquals("YZK_1500000001001", usr.getProviderID());
		assertFalse(usr.isUserVip());
		// The token in the singleton must also be saved under "token", which a later start reads.
		assertEquals(usr.getToken(), TestHost.prefs().getString("token", null));
	}

	@Test
	public void createAnAccountSignsIn() throws Exception {
		Activity screen = TestHost.launch().get();
		// The nanoTime suffix gives a new login each run, so the registration is not refused as
		// taken.
		String login = "newbie" + System.nanoTime();
		register(screen, login);
		Activity home = TestHost.signedIn(screen).get();
		assertEquals("Nina", drawerName(home));
		assertEquals("talrator", User.getInstance().getProvider());
		assertFalse(User.getInstance().isUserVip());
	}

	@Test
	public void refusalsGiveAMessageAndNoSignIn() throws Exception {
		Activity screen = TestHost.launch().get();
		TestHost.type(screen, R.id.main_login_email, "alice");
		screen.findViewById(R.id.main_login_button).performClick();
		// Read without waiting: a missing password is refused before any request, unlike the wrong
		// password below, whose toast comes with the server's reply.
		assertEquals(screen.getString(R.string.main_empty_field), ShadowToast.getTextOfLatestToast());

		TestHost.type(screen, R.id.main_login_password, "wrong");
		screen.findViewById(R.id.main_login_button).performClick();
		TestHost.waitForToast(screen.getString(R.string.main_wrong_login));

		// "bob" is expected to exist already, so the registration is refused, no activity starts
		// and no user is connected.
		register(screen, "bob");
		TestHost.waitForToast(screen.getString(R.string.main_login_taken));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(User.getInstance().isConnected());
	}

	@Test
	public void facebookSignsIn() throws Exception {
		Activity screen = TestHost.launch().get();
		screen.findViewById(R.id.main_facebook_button).performClick();
		Activity home = TestHost.signedIn(screen).get();
		assertEquals("Carla", drawerName(home));
		assertEquals("facebook", User.getInstance().getProvider());
	}

	@Test
	public void googleSignsIn() throws Exception {
		Context app = TestHost.app();
		Account account = new Account("lea@mail.example", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		// The token type is read from MainActivity's private static field by reflection, so the
		// token is registered under exactly the type the activity asks for.
		Field type = MainActivity.class.getDeclaredField("GOOGLE_TOKEN_TYPE");
		type.setAccessible(true);
		AccountManager.get(app).setAuthToken(account, (String) type.get(null), "google-newuser-token");

		Activity screen = TestHost.launch().get();
		screen.findViewById(R.id.main_google_button).performClick();
		Activity home = TestHost.signedIn(screen).get();
		assertEquals("Lea", drawerName(home));
		assertEquals("google", User.getInstance().getProvider());
	}

	@Test
	public void twitterSignsInThroughTheBrowser() throws Exception {
		ActivityController<? extends Activity> controller = TestHost.launch();
		Activity screen = controller.get();
		screen.findViewById(R.id.main_twitter_button).performClick();
		// The authorisation page comes after a request, so the test polls with peek, which does
		// not consume, then takes the intent with get.
		TestHost.waitFor("the authorisation page", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser: the user signs in as max_beats; the page sends it back to the app.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&screen_name=max_beats").openConnection();
		// Redirects are not followed, so the 302's Location header is read; that URI is handed to
		// the activity through newIntent, as the browser would hand it back.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));

		Activity home = TestHost.signedIn(screen).get();
		assertEquals("Max", drawerName(home));
		assertEquals("twitter", User.getInstance().getProvider());
		// The provider id is the Twitter user's numeric id, not the screen name.
		assertEquals("2900000062", User.getInstance().getProviderID());
	}

	@Test
	public void guestGoesHomeAndIsAskedToSignInForTheLibrary() throws Exception {
		Activity screen = TestHost.launch().get();
		screen.findViewById(R.id.main_guest_button).performClick();
		Activity home = TestHost.next(screen);
		assertTrue(home instanceof HomeActivity);
		assertFalse(User.getInstance().isConnected());

		home.findViewById(R.id.drawer_libraries_item).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.yz_must_connect), shadowOf(dialog).getMessage().toString());
		TestHost.yes();
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nextStartRestoresTheAccountUntilSignOutFromSettings() throws Exception {
		TestHost.signIn("frank", "Frank-pw-6");
		Activity home = nextStart();
		assertEquals("Frank", drawerName(home));

		home.findViewById(R.id.drawer_settings_item).performClick();
		Activity settings = TestHost.next(home);
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Row 0 of the signed-in settings list is sign-out. The sign-in screen it opens stays
		// open, unlike at a start with a saved account, where it finishes.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity signInScreen = TestHost.next(settings);
		assertTrue(signInScreen instanceof MainActivity);
		assertFalse(signInScreen.isFinishing());
		assertFalse(User.getInstance().isConnected());

		// After sign-out, a fresh start no longer finishes the start screen, so the saved account
		// is gone too.
		forgetProcess();
		Activity start = TestHost.launch().get();
		assertFalse(start.isFinishing());
		assertFalse(User.getInstance().isConnected());
	}

	@Test
	public void staleTokenIsRefreshedAndStored() throws Exception {
		Activity screen = TestHost.launch().get();
		String login = "nina" + System.nanoTime();
		register(screen, login);
		TestHost.waitFor("the sign-in", () -> shadowOf(screen).peekNextStartedActivity() != null);
		// Captured right after the registration's sign-in, before the second login replaces it on
		// the server.
		String stale = User.getInstance().getToken();
		// The same account signs in on another device: the server issues a new token.
		assertNotEquals(stale, token(TestHost.reply(cb -> ConnectionManager.talratorLoginGetToken(TestHost.app(), cb, login, "Nina-pw-1"))));

		nextStart(); // HomeActivity sends the push token with the stale one
		// The test expects the refreshed token to equal the one a fresh talratorConnect returns,
		// both in memory and in the saved "token" preference.
		TestHost.waitFor("the refreshed token", () -> !stale.equals(User.getInstance().getToken()));
		String current = token(TestHost.reply(cb -> ConnectionManager.talratorConnect(TestHost.app(), cb, login, "Nina-pw-1")));
		assertEquals(current, User.getInstance().getToken());
		assertEquals(current, TestHost.prefs().getString("token", null));
	}

	@Test
	public void failedRefreshSaysTheSessionExpired() throws Exception {
		Context app = TestHost.app();
		User usr = User.getInstance();
		// Saves an account whose token the server refuses, without launching anything; the next
		// start finds it.
		usr.setId("1006");
		usr.setToken("tok-1006-expired");
		usr.setProvider("talrator");
		usr.setProviderID("YZK_0");
		usr.setFirstName("Frank");
		User.saveUserToLocalPrefs(app, "1006");

		nextStart(); // the push token goes with the expired one; the refresh is refused
		TestHost.waitForToast(app.getString(R.string.token_disconnected));
		// A refused refresh leaves the expired token in place.
		assertEquals("tok-1006-expired", User.getInstance().getToken());
	}

	@Test
	public void aBadTokenReplyIsNotCached() throws Exception {
		String api = "https://api.music-service.example/Auths/API.aspx", get = "?command=unFollowArtist&param1=Nova&userID=1000&userToken=stale";
		// A stale userToken makes the server answer 100_BAD_TOKEN_USERID; the full URL, api plus
		// get, is then looked up in the cache and must be absent.
		assertTrue(TestHost.reply(cb -> {
			HandleDataFromUri t = new HandleDataFromUri(TestHost.app(), api, 80);
			t.initGet(get, cb);
			t.execute();
		}).contains("100_BAD_TOKEN_USERID"));
		assertNull(CacheManager.getInstance(TestHost.app()).checkCache(api + get));
	}

	@Test
	public void requestsThatDifferJustBeforeTheTokenKeepTheirOwnCachedReplies() {
		CacheManager cache = CacheManager.getInstance(TestHost.app());
		String page = "https://api.music-service.example/Auths/API.aspx?command=GetListenHistory&param2=";
		cache.addToCache(page + "1&userToken=tok", "page 1");
		cache.addToCache(page + "2&userToken=tok", "page 2");
		assertEquals("page 1", cache.checkCache(page + "1&userToken=tok"));
		assertEquals("page 2", cache.checkCache(page + "2&userToken=tok"));
	}

	// ---- a person's steps ----

	private static void register(Activity screen, String login) {
		// Opens the registration form, fills every field, ticks the newsletter and submits; the
		// email is built from the login so each account gets its own.
		screen.findViewById(R.id.main_show_register).performClick();
		TestHost.type(screen, R.id.main_register_login, login);
		TestHost.type(screen, R.id.main_register_password, "Nina-pw-1");
		TestHost.type(screen, R.id.main_register_full_name, "Nina Park");
		TestHost.type(screen, R.id.main_register_first_name, "Nina");
		TestHost.type(screen, R.id.main_register_last_name, "Park");
		TestHost.type(screen, R.id.main_register_email, login + "@mail.example");
		screen.findViewById(R.id.main_register_newsletter).performClick();
		screen.findViewById(R.id.main_register_button).performClick();
	}

	private static String drawerName(Activity home) {
		return TestHost.text(home, R.id.drawer_profile_name);
	}

	/** The next start of the app: a new process finds only the saved preferences. */
	private static Activity nextStart() throws Exception {
		// The start screen finishing shows it found the saved account and forwarded to
		// HomeActivity.
		forgetProcess();
		Activity start = TestHost.launch().get();
		assertTrue(start.isFinishing());
		Activity home = TestHost.next(start);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	private static void forgetProcess() {
		// Only the in-memory user is reset; the saved preferences are left as they are.
		TestHost.clear("utils.User", "usr");
	}

	private static String token(String reply) {
		// Assumes the reply's table has at least one row and that the row has a "Token" field.
		return ApiResults.getTable(reply).get(0).getAsJsonObject().get("Token").getAsString();
	}
}
