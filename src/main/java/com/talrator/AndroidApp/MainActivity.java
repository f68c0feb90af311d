/*
 * Keeps sign-in state in fields across asynchronous steps. For Facebook, it holds the token, the
 * raw /me reply and a growing friends array while pages arrive. For Twitter, it holds the client
 * and the request token across the browser round trip to onNewIntent. The app's own login and
 * registration and every provider path pass the server reply to a SignInResult. SignInResult fills
 * the User singleton, saves it and replaces this activity with HomeActivity. A failure only shows
 * a toast and leaves the screen as it was.
 */
package com.talrator.AndroidApp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.ConnectionManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import utils.User;

/**
 * Launcher and sign-in screen. A saved account goes straight to HomeActivity. Otherwise the user
 * signs in with an app account, Facebook, Google or Twitter, or continues as a guest. Every
 * sign-in ends with a userExist or CheckLogin reply {"Table":[row]}; "{}" is a refusal.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Consumer credentials set on each new Twitter client in twitterSignIn.
	 */
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	// The browser comes back to this activity through this address (intent filter in the manifest).
	private static final String TWITTER_CALLBACK = "talrator://twitter";
	/**
	 * Token type for AccountManager.getAuthToken; the oauth2: prefix asks for an OAuth 2 access
	 * token for the listed profile and email scopes.
	 */
	private static final String GOOGLE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

	private LinearLayout loginLayout;
	private LinearLayout registerLayout;
	private EditText loginEmail;
	private EditText loginPassword;
	private EditText registerLogin;
	private EditText registerPassword;
	private EditText registerFullName;
	private EditText registerFirstName;
	private EditText registerLastName;
	private EditText registerEmail;
	private CheckBox registerNewsletter;

	/**
	 * Facebook state filled step by step by FacebookUser and FacebookFriends and read by the final
	 * facebookConnect call.
	 */
	private String facebookToken;
	private String facebookUser;
	private JsonArray facebookFriends;
	private Twitter twitter;
	/**
	 * Set only once the request token arrives; onNewIntent ignores callbacks while it is null, and
	 * TwitterAccess needs it to get the access token.
	 */
	private RequestToken twitterRequestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads any stored account into User before the check below.
		MyApplication.retrieveUserAccount(this);
		if (User.getInstance().isConnected()) {
			goHome();
			// Returns before setContentView, so none of the views below exist on this path.
			return;
		}
		setContentView(R.layout.activity_main);

		loginLayout = (LinearLayout) findViewById(R.id.main_login_layout);
		registerLayout = (LinearLayout) findViewById(R.id.main_register_layout);
		loginEmail = (EditText) findViewById(R.id.main_login_email);
		loginPassword = (EditText) findViewById(R.id.main_login_password);
		registerLogin = (EditText) findViewById(R.id.main_register_login);
		registerPassword = (EditText) findViewById(R.id.main_register_password);
		registerFullName = (EditText) findViewById(R.id.main_register_full_name);
		registerFirstName = (EditText) findViewById(R.id.main_register_first_name);
		registerLastName = (EditText) findViewById(R.id.main_register_last_name);
		registerEmail = (EditText) findViewById(R.id.main_register_email);
		registerNewsletter = (CheckBox) findViewById(R.id.main_register_newsletter);

		// A single listener serves every button and dispatches on the view id.
		ClickListener clickListener = new ClickListener();
		findViewById(R.id.main_login_button).setOnClickListener(clickListener);
		findViewById(R.id.main_show_register).setOnClickListener(clickListener);
		findViewById(R.id.main_register_button).setOnClickListener(clickListener);
		findViewById(R.id.main_show_login).setOnClickListener(clickListener);
		findViewById(R.id.main_facebook_button).setOnClickListener(clickListener);
		findViewById(R.id.main_google_button).setOnClickListener(clickListener);
		findViewById(R.id.main_twitter_button).setOnClickListener(clickListener);
		findViewById(R.id.main_guest_button).setOnClickListener(clickListener);
	}

	/**
	 * The Twitter authorisation page sends the browser back to TWITTER_CALLBACK with the verifier.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// The data must be the Twitter callback, and this activity instance must hold a request
		// token, or the verifier cannot be exchanged.
		if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK) && twitterRequestToken != null) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			if (verifier == null) {
				showMessage(R.string.main_sign_in_failed);
			} else {
				// The exchange uses the network, so it runs off the main thread.
				new TwitterAccess().execute(verifier);
			}
		}
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_login_button:
				talratorSignIn();
				break;
			case R.id.main_show_register:
				// Login and registration are two layouts on one screen; these cases switch which
				// one is visible.
				loginLayout.setVisibility(View.GONE);
				registerLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.main_register_button:
				talratorRegister();
				break;
			case R.id.main_show_login:
				registerLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.main_facebook_button:
				facebookSignIn();
				break;
			case R.id.main_google_button:
				googleSignIn();
				break;
			case R.id.main_twitter_button:
				twitterSignIn();
				break;
			case R.id.main_guest_button:
				// Guest access opens HomeActivity without filling or saving User.
				goHome();
				break;
			default:
				break;
			}
		}
	}

	private void talratorSignIn() {
		String login = loginEmail.getText().toString();
		String password = loginPassword.getText().toString();
		// Only emptiness is checked here; the server judges the credentials, and a refusal shows
		// main_wrong_login.
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
			showMessage(R.string.main_empty_field);
			return;
		}
		try {
			ConnectionManager.talratorConnect(this, new SignInResult(R.string.main_wrong_login), login, password);
		} catch (UnsupportedEncodingException e) {
			// On this exception only the stack trace is logged and the user sees no message.
			e.printStackTrace();
		}
	}

	private void talratorRegister() {
		String login = registerLogin.getText().toString();
		String password = registerPassword.getText().toString();
		String fullName = registerFullName.getText().toString();
		String firstName = registerFirstName.getText().toString();
		String lastName = registerLastName.getText().toString();
		String email = registerEmail.getText().toString();
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password) || TextUtils.isEmpty(fullName)
				|| TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email)) {
			showMessage(R.string.main_empty_field);
			return;
		}
		try {
			// A refusal from registration is reported as main_login_taken.
			ConnectionManager.talratorRegister(this, new SignInResult(R.string.main_login_taken), login, password,
					fullName, firstName, lastName, email, registerNewsletter.isChecked());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Session token → Graph /me → every page of /me/friends → userExist.
	 */
	private void facebookSignIn() {
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The callback runs on each session state change; only an opened session
				// continues, and a state change without an exception does nothing.
				if (session.isOpened()) {
					facebookToken = session.getAccessToken();
					ConnectionManager.prepareFacebookConnect(MainActivity.this, new FacebookUser(), facebookToken);
				} else if (exception != null) {
					showMessage(R.string.main_sign_in_failed);
				}
			}
		});
	}

	private class FacebookUser implements ApiManager.OnResultCallback {
		@Override
		public void OnResult(String result) {
			JsonObject me = parseObject(result);
			// A reply without an id is treated as a failed sign-in.
			if (me == null || !me.has("id")) {
				showMessage(R.string.main_sign_in_failed);
				return;
			}
			// Kept as the raw JSON string, which facebookConnect sends unchanged.
			facebookUser = result;
			// Reset before the first page so that a second attempt does not keep friends from the
			// first.
			facebookFriends = new JsonArray();
			ConnectionManager.prepareUserFriends(MainActivity.this, new FacebookFriends(), facebookToken);
		}
	}

	/**
	 * Collects data[] of each page and follows paging.next; after the last page (or a failed one)
	 * sends the user and {"data":[friends]}.
	 */
	private class FacebookFriends implements ApiManager.OnResultCallback {
		@Override
		public void OnResult(String result) {
			JsonObject page = parseObject(result);
			if (page != null) {
				if (page.has("data") && page.get("data").isJsonArray())
					facebookFriends.addAll(page.getAsJsonArray("data"));
				if (page.has("paging") && page.get("paging").isJsonObject()
						&& page.getAsJsonObject("paging").has("next")) {
					// The same instance handles the next page, so friends keep accumulating in the
					// shared array.
					ConnectionManager.nextPageFacebookUserFriend(MainActivity.this, this,
							page.getAsJsonObject("paging").get("next").getAsString());
					// Returns so that only the last page sends the sign-in.
					return;
				}
			}
			// Also reached when a page fails to parse, so sign-in goes on with the friends
			// gathered so far.
			JsonObject friends = new JsonObject();
			friends.add("data", facebookFriends);
			ConnectionManager.facebookConnect(MainActivity.this, new SignInResult(R.string.main_sign_in_failed),
					facebookToken, facebookUser, friends.toString());
		}
	}

	/**
	 * Token of the first Google account → userinfo → userExist.
	 */
	private void googleSignIn() {
		AccountManager accountManager = AccountManager.get(this);
		// Only the first Google account on the device is used; no account chooser is shown.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length == 0) {
			showMessage(R.string.main_no_google_account);
			return;
		}
		// Passing this activity lets AccountManager show its own consent screen when needed; with
		// a null handler the callback runs on the main thread.
		accountManager.getAuthToken(accounts[0], GOOGLE_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				String token = null;
				try {
					// Any of the three failures below leaves token null and ends in the failure
					// message.
					token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				} catch (OperationCanceledException e) {
					e.printStackTrace();
				} catch (AuthenticatorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (token == null) {
					showMessage(R.string.main_sign_in_failed);
					return;
				}
				// Copied into a final local so the inner callback can send it with the user info.
				final String googleToken = token;
				ApiManager.googleLogin(MainActivity.this, new ApiManager.OnResultCallback() {
					@Override
					public void OnResult(String userInfo) {
						// A null reply from googleLogin is shown as a network error, not a
						// refusal.
						if (userInfo == null) {
							showMessage(R.string.default_internet_error);
							return;
						}
						ConnectionManager.googleConnect(MainActivity.this, new SignInResult(R.string.main_sign_in_failed),
								googleToken, userInfo);
					}
				}, googleToken);
			}
		}, null);
	}

	/**
	 * Request token, then the authorisation page in the browser; onNewIntent continues.
	 */
	private void twitterSignIn() {
		// A new client for each attempt, so a retry does not carry state from an earlier one.
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
		new TwitterRequestToken().execute();
	}

	private class TwitterRequestToken extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... unused) {
			try {
				return twitter.getOAuthRequestToken(TWITTER_CALLBACK);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken == null) {
				showMessage(R.string.main_sign_in_failed);
				return;
			}
			// Stored before the browser opens, because onNewIntent needs it when the browser
			// returns.
			twitterRequestToken = requestToken;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
		}
	}

	private class TwitterAccess extends AsyncTask<String, Void, Boolean> {
		private AccessToken accessToken;
		private twitter4j.User twitterUser;
		private IDs friendsIds;

		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				// verifier[0] is the oauth_verifier from onNewIntent; all three calls must
				// succeed, or the whole sign-in fails.
				accessToken = twitter.getOAuthAccessToken(twitterRequestToken, verifier[0]);
				twitterUser = twitter.verifyCredentials();
				// -1 is Twitter's cursor for the first page, so only the first page of friend ids
				// is fetched.
				friendsIds = twitter.getFriendsIDs(-1);
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The results are read from fields because doInBackground returns only the success
				// flag.
				ConnectionManager.twitterConnect(MainActivity.this, new SignInResult(R.string.main_sign_in_failed),
						accessToken, twitterUser, friendsIds);
			} else {
				showMessage(R.string.main_sign_in_failed);
			}
		}
	}

	/**
	 * Fills User from the first row, saves it and opens HomeActivity. No row means refused.
	 */
	private class SignInResult implements ApiManager.OnResultCallback {
		private int refusedMessage;

		public SignInResult(int refusedMessage) {
			this.refusedMessage = refusedMessage;
		}

		@Override
		public void OnResult(String result) {
			// null is shown as a network error, separate from a refusal by the server.
			if (result == null) {
				showMessage(R.string.default_internet_error);
				return;
			}
			JsonObject row = null;
			// A parse error counts the same as an empty table and shows the refusal message.
			try {
				JsonArray table = ApiResults.getTable(result);
				if (table != null && table.size() > 0)
					row = table.get(0).getAsJsonObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (row == null) {
				showMessage(refusedMessage);
				return;
			}
			User usr = User.getInstance();
			String id = getField(row, "id");
			String provider = getField(row, "provider");
			usr.setId(id);
			usr.setToken(getField(row, "Token"));
			// Locale.US keeps the lower-casing independent of the device language.
			usr.setProvider(provider == null ? null : provider.toLowerCase(Locale.US));
			usr.setProviderID(getField(row, "providerID"));
			usr.setFirstName(getField(row, "firstName"));
			usr.setLastName(getField(row, "lastName"));
			usr.setImg(getField(row, "img"), false);
			usr.setVip(getField(row, "VIP_UNTIL"));
			// Every field is set before connect(); the id saved to preferences is the row's id and
			// is null if the row has none.
			usr.connect();
			User.saveUserToLocalPrefs(MainActivity.this, id);
			goHome();
		}
	}

	private static String getField(JsonObject row, String key) {
		JsonElement el = row.get(key);
		// A missing key and a JSON null both give null instead of throwing.
		if (el == null || el.isJsonNull())
			return null;
		return el.getAsString();
	}

	private static JsonObject parseObject(String json) {
		try {
			// Malformed JSON and values that are not objects both end in the null return below.
			JsonElement el = new JsonParser().parse(json);
			if (el.isJsonObject())
				return el.getAsJsonObject();
		} catch (Exception e) {
		}
		return null;
	}

	private void goHome() {
		startActivity(new Intent(this, HomeActivity.class));
		// finish removes the sign-in screen, so Back from HomeActivity does not return to it.
		finish();
	}

	private void showMessage(int stringId) {
		Toast.makeText(this, getResources().getString(stringId), Toast.LENGTH_LONG).show();
	}

}
