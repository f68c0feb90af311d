/*
 * Performs one HTTP GET or form POST off the main thread and delivers the reply text, or null, to
 * a callback, with an optional response cache in front of it. Callers construct the task, may call
 * disableCache or refreshCache, and must call initGet or initPost before execute, because later
 * steps branch on the action those set. onPreExecute looks up the cache on the main thread and
 * keeps any hit in foundCache. doInBackground returns that hit or makes the request, saving fresh
 * replies to the cache, and onPostExecute passes the text to the callback. A reply containing the
 * bad-token marker starts a token refresh handled by TokenRefresh.
 */
package api;

import CacheManager.CacheManager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.talrator.AndroidApp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import utils.User;

public class HandleDataFromUri extends AsyncTask<Void, Void, Void> {
    private String                         addr;
    private ApiManager.OnResultCallback callback;
    private String                         result;
    /**
     * Query string appended verbatim to addr, so it carries its own leading "?" when non-empty.
     */
    private String                         getParams;
    private ACTION action;
    private List<NameValuePair>            postParams;
    /**
     * disableCache skips reading the cache while online; refreshCache lets a reply be written to
     * the cache even when caching is disabled.
     */
    private boolean cacheDisabled;
    private boolean refreshCache;
    private Context context;
    /**
     * Cached reply found by onPreExecute, or null; when set, doInBackground makes no network call.
     */
    private String foundCache;

    public enum ACTION {
        GET,
        POST
    }


    public HandleDataFromUri(Context context, String address, int port) {
        addr = address;
        this.context = context;
        cacheDisabled = false;
        refreshCache = false;
    }

    public void initGet(String params, ApiManager.OnResultCallback cb) {
        getParams = params;
        callback = cb;
        action = ACTION.GET;
    }

    public void initPost(List<NameValuePair> params, ApiManager.OnResultCallback cb) {
        postParams = params;
        callback = cb;
        action = ACTION.POST;
    }

    public void disableCache() {
        cacheDisabled = true;
    }

    public void refreshCache() { refreshCache = true; }


    /**
     * The cache is bypassed only when it is disabled and the network is up, so offline even a
     * cache-disabled request returns a stored reply if one exists. GET entries are keyed by
     * address plus query, POST entries by address plus parameter list.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        foundCache = null;

        if (action == ACTION.GET) {
            if (cacheDisabled &&
                    ApiManager.isNetworkAvailable(context)) {
                ;
            }
            else {
                String cache =
                        CacheManager
                                .getInstance(context)
                                .checkCache(addr + getParams);
                if (cache != null) {
                    Log.v("GOT FROM CACHE HTTP : ", cache);
                    foundCache = cache;
                }
            }
        }
        else {
            if (cacheDisabled &&
                    ApiManager.isNetworkAvailable(context))
            {
                ;
            }
            else {
                String cache = CacheManager
                        .getInstance(context)
                        .checkCache(addr, postParams);
                if (cache != null) {
                    Log.v("GOT FROM CACHE POST : ", "add : " + addr + " postParams : " + postParams + " cache : " + cache);
                    foundCache = cache;
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any action other than GET, including an unset one, goes down the POST path.
        if (action == ACTION.GET)
            result = getFromHttpClient();
        else
            result = getWithPost();
        return null;
    }

    /**
     * Runs on the main thread. The callback gets null after any failure, after a bad-token POST
     * reply, or when a POST reply has no body.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (callback != null)
            callback.OnResult(this.result);
    }

    /**
     * Returns a cache hit directly, otherwise fetches addr plus getParams. A bad-token reply
     * starts a refresh but is still returned. Other replies are cached when caching is enabled or
     * a refresh was requested, and only while the network is up. For example, disableCache plus
     * refreshCache online skips the lookup but still stores the new reply.
     */
    private String getFromHttpClient() {
        String jsonText = null;

        if (foundCache != null)
            jsonText = foundCache;
            else {

            try {
                final DefaultHttpClient httpClient = new DefaultHttpClient();
                final HttpGet get = new HttpGet(addr + getParams);
                final HttpResponse response = httpClient.execute(get);

                jsonText = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (jsonText.contains("100_BAD_TOKEN_USERID")) {
                    ApiManager.RefreshToken(context, new TokenRefresh());
                }
                else if ((cacheDisabled == false || refreshCache) &&
                        ApiManager.isNetworkAvailable(context)) {
                    CacheManager.getInstance(context).addToCache(addr + getParams, jsonText);
                }
            } catch (UnsupportedEncodingException e) {
                // Every failure, including running out of memory while reading the body, logs its
                // stack trace to Crashlytics and yields null.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "HANDLE DATA FROM URI" , sw.toString());
                jsonText = null;
            } catch (ClientProtocolException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "HANDLE DATA FROM URI" , sw.toString());
                jsonText = null;
            } catch (IOException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "HANDLE DATA FROM URI" , sw.toString());
                jsonText = null;
            } catch (IllegalArgumentException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "HANDLE DATA FROM URI" , sw.toString());
                jsonText = null;
            }
            catch (OutOfMemoryError e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                e.printStackTrace();
                Crashlytics.log(Log.ERROR, "HANDLE DATA FROM URI" , sw.toString());
                jsonText = null;
            }
        }
        return jsonText;
    }

    /**
     * Reads the stream as UTF-8 line by line. readLine drops line breaks, so "a\nb" becomes "ab".
     * Returns "" on decoding or read errors.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader r = null;
        String total = "";
        try {
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            total = new String();
            String line;
            while ((line = r.readLine()) != null)
                total += line;
            r.close();
            return total;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Uses the same cache rules as the GET path, keyed by address and parameter list, with
     * parameters form-encoded as UTF-8. An empty entity or a bad-token reply returns null, and a
     * RuntimeException from the client also maps to null instead of propagating. Failures here are
     * only printed locally.
     */
    private String getWithPost() {
        String jsonText = null;
        if (foundCache != null)
            jsonText = foundCache;
        else {
            try {
                final DefaultHttpClient client = new DefaultHttpClient();
                final HttpPost post = new HttpPost(addr);
                post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

                try {
                    HttpResponse response = client.execute(post);
                    final HttpEntity entity = response.getEntity();
                    if (entity == null)
                        return null;

                    jsonText = EntityUtils.toString(entity, "UTF-8");
                    if (jsonText.contains("100_BAD_TOKEN_USERID")) {
                        ApiManager.RefreshToken(context, new TokenRefresh());
                        // The caller's callback therefore gets null, while the refresh reply
                        // arrives separately at TokenRefresh.
                        return null;
                    }
                    if ((cacheDisabled == false || refreshCache) &&
                            ApiManager.isNetworkAvailable(context)) { // cache active
                        Log.v("PUT IN CACHE POST : ", "add : " + addr + " postParams : " + postParams + " cache : " + jsonText);
                        CacheManager.getInstance(context).addToCache(addr, postParams, jsonText);
                    }
                    else
                        Log.v("PUT IN CACHE POST :", "add : " + addr + " NO");
                } catch (RuntimeException e) {
                    jsonText = null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                jsonText = null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                jsonText = null;
            } catch (IOException e) {
                e.printStackTrace();
                jsonText = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                jsonText = null;
            }
            catch (OutOfMemoryError e) {
                jsonText = null;
            }
        }
        return jsonText;
    }

    /**
     * Handles the refresh reply: takes the Token of the first row that has one, stores it on the
     * user singleton, saves it, then stops. A null table ends silently. A missing Token field (get
     * returns null, so getAsString throws), any other exception, or an empty table falls through
     * to the toast.
     */
    private class TokenRefresh implements ApiManager.OnResultCallback {
        @Override
        public void OnResult(String dataFromUri) {
            String newToken = null;

            try {
                JsonArray jTable = ApiResults.getTable(dataFromUri);
                Log.v("jsonText", "received " + dataFromUri.length() + " chars");
                if (jTable == null) {
                    return;
                }

                for (int i = 0; i < jTable.size(); i++) {
                    newToken = jTable.get(i).getAsJsonObject().get("Token").getAsString();
                    if (newToken == null) {
                        continue;
                    }
                    User.getInstance().setToken(newToken);
                    User.saveUserToLocalPrefs(context, User.getInstance().getId());
                    Log.v("TokenRefresh", "new token received");
                    return;
                }
            }
            catch (Exception e)
            {
            }
                // Reached only when no new token was stored; the null-table case returned earlier.
                String token_disconnected = context.getResources().getString(R.string.token_disconnected);

                Toast.makeText(context, token_disconnected, Toast.LENGTH_SHORT).show();

        }
    }
}
