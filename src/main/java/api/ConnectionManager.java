/*
 * Builds requests for the account backend and for the Facebook Graph API, and starts each one at
 * once as a HandleDataFromUri task. Each public method creates a new task, then fills either a
 * form-parameter list (POST to the authentication endpoint) or a query string (GET to Graph). It
 * then turns off caching and calls initPost or initGet before execute, in that order, because the
 * task reads its action and parameters when it starts. Every backend request carries a "command"
 * field and positional fields from param1 onward, with param1 naming the login provider. Results
 * arrive asynchronously through the OnResultCallback passed in, and none of these methods return
 * data.
 */
package api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import twitter4j.IDs;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Holds only static request builders, so callers never need an instance; each call builds and
 * starts its own task.
 */
public class ConnectionManager {
    public static String VERSION = "A.0.1.0";
    private static String WEBAPP_ADDR = "http://cache.example/API.aspx";
    /**
     * Authentication endpoint used by every backend login, register and social-connect method in
     * this class.
     */
    private static String CONNECTION_API = "https://api.app.example/Auths/oauthapi.aspx";
    private static int WEBAPP_PORT = 80;
    protected static final String MODE_PRIVATE = null;

    /**
     * Sends login and password under the CheckLogin command. The reply text goes to resultHandler,
     * or null when the request fails.
     */
    public static void talratorConnect(Context context, ApiManager.OnResultCallback resultHandler,
                                      String login, String passwd)
            throws UnsupportedEncodingException {
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);

        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("command", "CheckLogin"));
        params.add(new BasicNameValuePair("param1", "talrator"));
        params.add(new BasicNameValuePair("param2", login));
        params.add(new BasicNameValuePair("param3", passwd));
        // With caching disabled, a live request is made whenever the network is up. Offline,
        // HandleDataFromUri may still answer from a stored reply for the same parameter list.
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();
    }

    /**
     * Same four fields as talratorConnect, differing only in the command name.
     */
    public static void talratorLoginGetToken(Context context, ApiManager.OnResultCallback resultHandler,
                                      String login, String passwd)
            throws UnsupportedEncodingException {
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);

        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("command", "TALRATORLoginGetToken"));
        params.add(new BasicNameValuePair("param1", "talrator"));
        params.add(new BasicNameValuePair("param2", login));
        params.add(new BasicNameValuePair("param3", passwd));
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();
    }

    /**
     * Creates an account through the same userExist command the social logins use, filling the
     * positional fields with profile data from the form.
     */
    public static void talratorRegister(Context context, ApiManager.OnResultCallback resultHandler,
                                       String login, String passwd,
                                       String fullName,
                                       String firstName,
                                       String lastName,
                                       String email,
                                       Boolean acceptNewsLetters) throws UnsupportedEncodingException {
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);

        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("command", "userExist"));
        params.add(new BasicNameValuePair("param1", "talrator"));
        // param2 is a generated placeholder id, made unique per call by appending
        // System.currentTimeMillis() to a fixed prefix; param3 is fixed at -1.
        params.add(new BasicNameValuePair("param2",  "YZK_" + System.currentTimeMillis()));
        params.add(new BasicNameValuePair("param3", "-1"));
        params.add(new BasicNameValuePair("param4",   fullName));
        params.add(new BasicNameValuePair("param5",   "unknown"));
        // This is the display name of the device's default language, so it is localized (for
        // example "English" or "français").
        params.add(new BasicNameValuePair("param6",   Locale.getDefault().getDisplayLanguage()));
        params.add(new BasicNameValuePair("param7",   "https://www.app.example/Uploads/2_empty_profile.png"));
        params.add(new BasicNameValuePair("param8",   login));
        params.add(new BasicNameValuePair("param9",   email));
        params.add(new BasicNameValuePair("param10",   firstName));
        params.add(new BasicNameValuePair("param11", passwd));
        // Concatenating with "" gives "true" or "false", or "null" when acceptNewsLetters is null.
        params.add(new BasicNameValuePair("param12", acceptNewsLetters + ""));

        // param13 reports the client build: the prefix plus the installed versionName, or the
        // prefix plus UNDEFINED if the package lookup fails.
        String version = "TalratorAndroid_";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version += "UNDEFINED";
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("param13", version));
        params.add(new BasicNameValuePair("param14",   lastName));
        Log.v("login", login);
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();
    }

    /**
     * Asks Graph for the current user's profile fields, authenticating with the access token
     * passed as id. HandleDataFromUri appends this query string directly to the address.
     */
    public static void prepareFacebookConnect(Context context, ApiManager.OnResultCallback resultHandler, String id) {
        Log.v("PREPARE FACEBOOK CONNECT :", "PREPARING");
        String params = "?fields=id,first_name,email,gender,last_name,link,locale,name,timezone,updated_time,verified"
                + "&access_token=" + id;

        HandleDataFromUri handler = new HandleDataFromUri(context, "https://graph.facebook.com/v2.7/me", WEBAPP_PORT);
        handler.disableCache();
        handler.initGet(params, resultHandler);
        handler.execute();
    }

    /**
     * Fetches a paging link from an earlier Graph reply. That full URL already carries its own
     * query, so the GET parameters stay empty.
     */
    public static void nextPageFacebookUserFriend(Context context, ApiManager.OnResultCallback resultHandler, String url) {
        Log.v("PREPARE FACEBOOK CONNECT :", "PREPARING");
        String params = "";

        HandleDataFromUri handler = new HandleDataFromUri(context, url, WEBAPP_PORT);
        handler.disableCache();
        handler.initGet(params, resultHandler);
        handler.execute();
    }

    /**
     * Requests the user's friends with the installed field, using id as the access token;
     * nextPageFacebookUserFriend takes a full paging URL instead.
     */
    public static void prepareUserFriends(Context context,
                                          ApiManager.OnResultCallback resultHandler,
                                          String id) {
        Log.v("PREPARE FACEBOOK CONNECT :", "PREPARING");
        String params = "?access_token=" + id
                + "&" +
                "fields=installed";

        HandleDataFromUri handler = new HandleDataFromUri(context, "https://graph.facebook.com/v2.7/me/friends", WEBAPP_PORT);

        handler.disableCache();
        handler.initGet(params, resultHandler);
        handler.execute();

    }

    /**
     * Facebook sign-in via userExist. A null id or null profile text becomes an empty string
     * before being added to the form.
     */
    public static void facebookConnect(Context context,
                                       ApiManager.OnResultCallback resultHandler,
                                       String id,
                                       String userStr,
                                       String friendStr) {
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);

        String _id = id;
        if (id == null) _id = "";
        String userInfo = userStr;
        if (userInfo == null) userInfo = "";
        Log.v("FACEBOOK CONNECT :", "Connecting");
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("command", "userExist"));
        params.add(new BasicNameValuePair("param1", "facebook"));
        params.add(new BasicNameValuePair("param2", null));
        params.add(new BasicNameValuePair("param4", _id));
        params.add(new BasicNameValuePair("param5", URLEncoder.encode(userInfo)));
        // A null friendStr is sent as an empty param6.
        String friends = "";
        if (friendStr != null)
        {
            friends = URLEncoder.encode(friendStr);
        }
        params.add(new BasicNameValuePair("param6",friends));
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();
    }

    /**
     * Google sign-in: sends the token as param2 and the user payload as param14 under userExist.
     * Unlike facebookConnect, null values are passed through unchanged.
     */
    public static void googleConnect(Context context,
                                      ApiManager.OnResultCallback resultHandler,
                                      String token,
                                      String user
                                      ) {
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);
        Log.v("GOOGLE CONNECT :", "Connecting");
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("command", "userExist"));
        params.add(new BasicNameValuePair("param1", "google"));
        params.add(new BasicNameValuePair("param2", token));
        params.add(new BasicNameValuePair("param14", user));
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();

    }

    /**
     * Twitter sign-in: sends the access token, basic profile fields and friend ids. accessToken,
     * twitterUser and friendsIds must be non-null, since each is dereferenced directly.
     */
    public  static  void twitterConnect(Context context,
                                ApiManager.OnResultCallback resultHandler,
                                AccessToken accessToken,
                                User twitterUser, IDs friendsIds){
        HandleDataFromUri handler = new HandleDataFromUri(context, CONNECTION_API, WEBAPP_PORT);
        Log.v("TWITTER CONNECT :", "Connecting");
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("command", "userExist"));
        params.add(new BasicNameValuePair("param1", "twitter"));
        params.add(new BasicNameValuePair("param2", accessToken.getToken()));
        params.add(new BasicNameValuePair("param4", twitterUser.getName()));
        params.add(new BasicNameValuePair("param5", String.valueOf(twitterUser.getId())));
        params.add(new BasicNameValuePair("param6",  twitterUser.getLang()));
        params.add(new BasicNameValuePair("param7",   twitterUser.getProfileImageURL()));
        params.add(new BasicNameValuePair("param8",   twitterUser.getScreenName()));
        // Joins the friend ids into a comma list: ids 12, 34, 56 give "12,34,56,", and the
        // trailing comma is then cut to "12,34,56". With no ids, the string stays empty.
        String friends  =   "";
        for(long fIds : friendsIds.getIDs()) {
            friends += fIds + ",";
        }
        if(friends.endsWith(","))
            friends = friends.substring(0, friends.length() - 1);
        params.add(new BasicNameValuePair("param9", friends));
        handler.disableCache();
        handler.initPost(params, resultHandler);
        handler.execute();

    }
}
