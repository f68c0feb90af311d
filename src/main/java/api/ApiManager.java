/*
 * Builds and starts the app's remote requests, with one static method per remote operation. Each
 * method creates a HandleDataFromUri task for an endpoint and hands it the caller's
 * OnResultCallback. It then configures the task either with a query string through initGet or with
 * a list of named form values through initPost, sometimes turns caching off, and starts it. Most
 * calls to the main backend follow one layout: a "command" value naming the operation, positional
 * "param1".."paramN" values and, for user actions, "userID" and "userToken". Several methods also
 * record a Google Analytics event after the request has started. The YouTube builders read an API
 * key and a country code stored on the application object.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.talrator.AndroidApp.MyApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.Playlist;
import model.Song;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.User;

/**
 * Holds no per-request state: every call builds its own task and argument list, so concurrent
 * calls never share a request object. All members are static, so callers need only a Context,
 * never an instance.
 */
@SuppressWarnings("unused")
public class ApiManager {
	
	/**
	 * Public and not final, so other code can reassign it. CheckAppVersion sends the installed
	 * package's versionName, not this string.
	 */
	public static  String VERSION = "A.0.1.0";
	/**
	 * Base address for the GET requests of searchWebMP3 and GetYoutubeAudioUrl. Both append a
	 * query string that begins with "?", so this address must not carry a query part of its own.
	 */
	private static String WEBAPP_ADDR = "http://media-cache.example/API.aspx";
	/**
	 * Ends with the parameter name and "=", because googleLogin appends the raw token right after
	 * it to form the token's value.
	 */
	private static String GOOGLE_LOGIN_ADD = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
	/**
	 * The main backend that most POST methods target. The "command" form value, not the path,
	 * selects the operation on the server.
	 */
	private static String TALRATOR_API = "https://api.music-service.example/Auths/API.aspx";
	
	/**
	 * Every task receives this same port value, including tasks for https addresses. How the port
	 * is applied is up to HandleDataFromUri.
	 */
	private static int WEBAPP_PORT = 80;
	/**
	 * Starts as an empty string; being public and static, its value is shared across the whole
	 * process.
	 */
	public static String externalIP= "";
	/**
	 * The token becomes the whole query part after the prefix and is not URL-encoded, so it must
	 * already be safe to put in a URL. Unlike most methods here it calls execute() rather than the
	 * thread-pool executor, so under standard AsyncTask behaviour it queues on the serial executor
	 * behind other execute() calls.
	 */
	public static void googleLogin(Context context, OnResultCallback resultHandler, String google_token)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, GOOGLE_LOGIN_ADD, WEBAPP_PORT);
		
		t.initGet(google_token, resultHandler);
		
		t.execute();		
	}
	
	/**
	 * UTF-8 is a charset that every Java platform must support, so the declared
	 * UnsupportedEncodingException does not occur in practice. Like googleLogin and
	 * searchAllSources, this request is started with execute(), so it runs serially with other
	 * such tasks.
	 */
	public static void searchWebMP3(Context context, OnResultCallback resultHandler, String searchQuery, int page) throws UnsupportedEncodingException
	{
		// Only the search text is encoded; the page goes in as a decimal string. For example,
		// query "rock & roll" with page 2 yields param1=rock+%26+roll and param5=2, because
		// URLEncoder writes a space as "+" and "&" as "%26".
		String sub = "?command=WebMP3Search&param1=" + URLEncoder.encode(searchQuery, "UTF-8") + "&param2=1&param3=3&param4=YOUR_WEBMP3_KEY&param5=" + String.valueOf(page);
		
		HandleDataFromUri t = new HandleDataFromUri(context, WEBAPP_ADDR, WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		
		t.execute();
	}
	
	
	/**
	 * The base address ends with "/" and the path begins with "tracks", so the two join without a
	 * doubled slash. The page argument is written into offset unchanged while limit is fixed at
	 * 50, so callers must pass an item offset: 0 requests the first 50 tracks and 50 the next 50.
	 */
	public static void SearchSoundcloud(Context context, OnResultCallback resultHandler, String searchQuery, int page) throws UnsupportedEncodingException
	{
		// The search text is encoded as UTF-8; every other parameter is a fixed literal apart from
		// the trailing offset.
		final String sub = "tracks?q=" + URLEncoder.encode(searchQuery, "UTF-8") + "&filter=streamable&client_id=YOUR_SOUNDCLOUD_CLIENT_ID&format=json&duration[from]=120000&_status_code_map[302]=200&limit=50" + "&offset=" + String.valueOf(page); 
				
		HandleDataFromUri t = new HandleDataFromUri(context, "http://api.soundcloud.com/" , WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		t.execute();
	}
	
	/**
	 * Fetches search suggestions for partially typed text. Caching is switched off before the task
	 * starts, and the running task is returned so the caller keeps a reference to it. The task
	 * runs on the thread pool, so several suggestion requests can be in flight at once.
	 */
	public static HandleDataFromUri instantSearch(Context context, OnResultCallback resultHandler, String searchQuery) throws UnsupportedEncodingException
	{
		// Only q depends on the input; for example "abc d" becomes q=abc+d. The other parameters
		// are fixed literals.
		final String sub = "?ds=yt&client=youtube&hjson=t&cp=3&format=5&alt=json&q=" + URLEncoder.encode(searchQuery, "UTF-8");
		
		HandleDataFromUri t = new HandleDataFromUri(context, "http://suggestqueries.google.com/complete/search" , WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	/**
	 * Sends a Last.fm artist.search capped at 5 results. It follows the same pattern as
	 * instantSearch: caching off, thread-pool execution, and the task returned to the caller.
	 */
	public static HandleDataFromUri instantSearchArtists(Context context, OnResultCallback resultHandler, String searchQuery) throws UnsupportedEncodingException
	{
		final String sub = "?method=artist.search&limit=5&format=json&api_key=YOUR_LASTFM_API_KEY&artist=" + URLEncoder.encode(searchQuery, "UTF-8");
		
		HandleDataFromUri t = new HandleDataFromUri(context, "https://ws.audioscrobbler.com/2.0/" , WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;	
	}
	
	/**
	 * Sends a Last.fm track.search for page 1 only, so further result pages cannot be requested
	 * through this method. Caching is off and the task is returned.
	 */
	public static HandleDataFromUri instantSearchSongs(Context context, OnResultCallback resultHandler, String searchQuery) throws UnsupportedEncodingException
	{
		final String sub = "?method=track.search&api_key=YOUR_LASTFM_API_KEY&format=json&page=1&track=" + URLEncoder.encode(searchQuery, "UTF-8");
		
		HandleDataFromUri t = new HandleDataFromUri(context, "https://ws.audioscrobbler.com/2.0/" , WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	/**
	 * POSTs the user id and the raw query as form values. Unlike the GET builders, the query is
	 * not URL-encoded here; the values are handed over as name/value pairs and initPost decides
	 * how they are serialised.
	 */
	public static HandleDataFromUri searchInUserPlaylists(Context context, OnResultCallback resultHandler, String searchQuery, String userid) throws UnsupportedEncodingException
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		// The ArrayList capacity is only an initial size hint, not a limit. The lists grow when
		// more values are added, as in GetConcertDetail, which puts four values into a list sized
		// 2.
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SearchInUserPlaylists"));
		args.add(new BasicNameValuePair("param1", userid));
		args.add(new BasicNameValuePair("param2", searchQuery));
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	/**
	 * Fetches a YouTube key from its own endpoint and hands the result string to resultHandler
	 * without storing anything. The YouTube builders below read their key from the application
	 * object, so a key must be stored there before they run.
	 */
	public static HandleDataFromUri getYoutubeApiKey(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, "http://music-service.example/YTAPIKeyAndroid.aspx", WEBAPP_PORT);
		// No values are added, so the POST carries an empty form.
		List<NameValuePair> args = new ArrayList<NameValuePair>(1);
		t.initPost(args,resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;	
	}

	
	/**
	 * Same empty-form POST as getYoutubeApiKey, against a geolocation service. The YouTube
	 * builders add regionCode only when the application object returns a non-null country code, so
	 * until one is stored they send no region.
	 */
	public static HandleDataFromUri getCountryCode(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, "http://freegeoip.net/json/", WEBAPP_PORT);
		List<NameValuePair> args = new ArrayList<NameValuePair>(1);
		t.initPost(args,resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;	
	}
	
	
	/**
	 * Passes null as the related-video id, so this overload always searches by query text.
	 */
	public static HandleDataFromUri searchYoutube(Context context, OnResultCallback resultHandler, String searchQuery, String orderby, String nMaxResults, String nextPageToken) throws UnsupportedEncodingException
	{
		return searchYoutube(context, resultHandler, searchQuery, orderby, nMaxResults, nextPageToken, null);
	}
	/**
	 * Builds a YouTube Data API v3 search URL from the stored key, the paging and ordering options
	 * and the optional region, then starts it on the thread pool and returns the task. The
	 * context's application context must be a MyApplication, otherwise the cast throws
	 * ClassCastException before any request is made.
	 */
	public static HandleDataFromUri searchYoutube(Context context, OnResultCallback resultHandler, String searchQuery, String orderby, String nMaxResults, String nextPageToken, String relatedVideoID) throws UnsupportedEncodingException
	{
		 final String youtubeApiKey = ((MyApplication)context.getApplicationContext()).getYoutubeApiKey();
		 final String countryCode = ((MyApplication)context.getApplicationContext()).getCountryCode();
		 
		  // nMaxResults is inserted verbatim, so it must already be a decimal string such as "25".
		  // The key is also appended verbatim.
		  String sub ="?maxResults=" + nMaxResults + "&videoDefinition=any"+ "&part=snippet&type=video&key=" + youtubeApiKey;
		 
		 // A related-video id takes priority over the query text. When it is given, searchQuery is
		 // never read and may be null; when it is absent, a null searchQuery makes
		 // URLEncoder.encode throw NullPointerException.
		 if (relatedVideoID != null)
		 {
			 sub += "&relatedToVideoId=" + relatedVideoID;
		 }
		 else
		 {
			 sub += "&q=" + URLEncoder.encode(searchQuery, "UTF-8");
		 }
		 
		 // The page token is appended without encoding, so it must be URL-safe; YouTube returns
		 // tokens as nextPageToken in the previous response.
		 if (nextPageToken != null)
		 {
			 sub += "&pageToken=" + nextPageToken;
		 }
  		// A null orderby adds no ordering parameter. Otherwise, "duration" in any case adds
  		// videoDuration=long and no order, "popularity" in any case becomes order=viewCount, and
  		// any other value is lower-cased into order: "Rating" gives order=rating and "DATE" gives
  		// order=date.
  		if (orderby != null)
		{
  			if(orderby.compareToIgnoreCase("date") == 0)
  				orderby = "date";
    	
  			if (orderby.compareToIgnoreCase("duration") == 0)
    			sub += "&videoDuration=long";
  			else
  				sub += "&order=" + (orderby.compareToIgnoreCase("popularity") == 0 ? "viewCount"  :orderby.toLowerCase());
		}
  		
  		// regionCode is added only when the application supplies a country code; with null the
  		// search is not region-restricted.
  		if (countryCode != null)
  		{
  			sub += "&regionCode=" + countryCode;
  		}
  		
		// sub already begins with "?", so the base address carries no query string of its own.
		HandleDataFromUri t = new HandleDataFromUri(context, "https://content.googleapis.com/youtube/v3/search" , WEBAPP_PORT);
		
		
		t.initGet(sub, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	/**
	 * Lists the items of one YouTube playlist, 50 per page. Passing the previous response's page
	 * token in pageToken continues the listing, and null starts from the first page. It needs the
	 * same MyApplication context as searchYoutube.
	 */
	public static HandleDataFromUri searchYoutubePlaylistItemsFromPlaylist(Context context, OnResultCallback resultHandler, String playlistId, String pageToken)
	{
		 final String youtubeApiKey = ((MyApplication)context.getApplicationContext()).getYoutubeApiKey();
		 final String countryCode = ((MyApplication)context.getApplicationContext()).getCountryCode();

		 // playlistId is appended without encoding, so it must be URL-safe as given.
		 String sub ="?part=snippet&playlistId=" + playlistId+ "&key=" + youtubeApiKey + "&maxResults=50";
			
		 if (pageToken != null)
		 {
			 sub += "&pageToken=" + pageToken;
		 }
 		
 		if (countryCode != null)
 		{
 			sub += "&regionCode=" + countryCode;
 		}
 		
		HandleDataFromUri t = new HandleDataFromUri(context, "https://content.googleapis.com/youtube/v3/playlistItems" , WEBAPP_PORT);
		
		t.initGet(sub, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
		/**
		 * Lists the playlists of a YouTube channel, at most 50. No page token can be passed, so
		 * only the first page is ever requested.
		 */
		public static HandleDataFromUri searchYoutubePlaylistFromChannel(Context context, OnResultCallback resultHandler, String youtubeChannelId)
		{
			 final String youtubeApiKey = ((MyApplication)context.getApplicationContext()).getYoutubeApiKey();
		 final String countryCode = ((MyApplication)context.getApplicationContext()).getCountryCode();

			 // youtubeChannelId is appended raw; the key and maxResults follow it.
			 String sub ="?part=snippet&channelId=" + youtubeChannelId+ "&key=" + youtubeApiKey + "&maxResults=50";
		
	 		
	 		if (countryCode != null)
	 		{
	 			sub += "&regionCode=" + countryCode;
	 		}
	 		
			HandleDataFromUri t = new HandleDataFromUri(context, "https://content.googleapis.com/youtube/v3/playlists" , WEBAPP_PORT);
			
			t.initGet(sub, resultHandler);
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			return t;
		}
		
		
				/**
				 * Looks up channels by user name with part=id, so YouTube returns channel ids
				 * rather than snippets. A channel id of that kind is what
				 * searchYoutubePlaylistFromChannel takes as input.
				 */
				public static HandleDataFromUri searchYoutubeChannelFromUser(Context context, OnResultCallback resultHandler, String youtubeUserId)
				{
					 final String youtubeApiKey = ((MyApplication)context.getApplicationContext()).getYoutubeApiKey();
		 final String countryCode = ((MyApplication)context.getApplicationContext()).getCountryCode();

					 // The user name is appended without URL encoding, so names containing spaces
					 // or symbols must be encoded by the caller.
					 String sub ="?part=id&forUsername=" + youtubeUserId + "&key=" + youtubeApiKey;
			
				 		if (countryCode != null)
				 		{
				 			sub += "&regionCode=" + countryCode;
				 		}
				 		
					HandleDataFromUri t = new HandleDataFromUri(context, "https://content.googleapis.com/youtube/v3/channels" , WEBAPP_PORT);
					
					t.initGet(sub, resultHandler);
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					return t;
				}

	
	/**
	 * POSTs a paged search to the main backend with the raw query and the page as a decimal
	 * string. It returns the running task, which the other backend search methods do not.
	 */
	public static HandleDataFromUri searchExFM(Context context, OnResultCallback resultHandler, String searchQuery, int page)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SearchExFM"));
		args.add(new BasicNameValuePair("param1", searchQuery));
		args.add(new BasicNameValuePair("param2", String.valueOf(page)));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	/**
	 * Same shape as the paged search, but param2 is fixed at 5 instead of a page number. Nothing
	 * is returned, so the caller cannot reach the task after starting it.
	 */
	public static void searchArtist(Context context, OnResultCallback resultHandler, String searchQuery)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SearchArtist"));
		args.add(new BasicNameValuePair("param1", searchQuery));
		args.add(new BasicNameValuePair("param2", String.valueOf(5)));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Sends the query with the fixed values "0" and "50" in param2 and param3. The task is started
	 * with execute(), so it runs serially with the other execute() calls rather than in the thread
	 * pool.
	 */
	public static void searchAllSources(Context context, OnResultCallback resultHandler, String searchQuery)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SearchAllSources"));
		args.add(new BasicNameValuePair("param1", searchQuery));
		args.add(new BasicNameValuePair("param2", "0"));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.execute();
	}
	
	/**
	 * The genre and page go in param1 and param2, and param3 is fixed at "50", the block size used
	 * across the paged backend calls.
	 */
	public static void getTopArtistsByGenre(Context context, OnResultCallback resultHandler, String genre, int page)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetTopArtistsByGenre"));
		args.add(new BasicNameValuePair("param1", genre));
		args.add(new BasicNameValuePair("param2", String.valueOf(page)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same argument layout as getTopArtistsByGenre, with a country in param1.
	 */
	public static void getTopArtistsByCountry(Context context, OnResultCallback resultHandler, String country, int page)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetTopArtistsByCountry"));
		args.add(new BasicNameValuePair("param1", country));
		args.add(new BasicNameValuePair("param2", String.valueOf(page)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	
	/**
	 * Takes no caller input; param1 is always "1".
	 */
	public static void getPopularArtists(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetPopularArtists"));
		args.add(new BasicNameValuePair("param1", "1"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * The offset is sent as a decimal string with a fixed block size of 50, so callers advance it
	 * in steps of 50 to page through results.
	 */
	public static void getPopularTracks(Context context, OnResultCallback resultHandler, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "MostViewedMP3"));
		args.add(new BasicNameValuePair("param1", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param2", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same offset and block size as getPopularTracks, plus a fixed "week" value in param3.
	 */
	public static void getPopularTracksYoutube(Context context, OnResultCallback resultHandler, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "MostViewedYoutube"));
		args.add(new BasicNameValuePair("param1", String.valueOf(offset))); 
		args.add(new BasicNameValuePair("param2", "50"));
		args.add(new BasicNameValuePair("param3", "week"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	
	
	/**
	 * Parameterless like getPopularArtists, with param1 fixed at "1".
	 */
	public static void getTrendingArtists(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetTrendingArtists"));
		args.add(new BasicNameValuePair("param1", "1"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * The command sent is "GetTrendingSongs" with param1 fixed at "1".
	 */
	public static void getTrendingTracks(Context context, OnResultCallback resultHandler)
	{
				HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
				
				List<NameValuePair> args = new ArrayList<NameValuePair>(4);
				args.add(new BasicNameValuePair("command", "GetTrendingSongs"));
				args.add(new BasicNameValuePair("param1", "1"));
				t.initPost(args, resultHandler);
				
				
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Sends the genre request first and then records a "ShowTopTracksByGenre" event. Because the
	 * task is already running, an exception while tracking leaves the request going but still
	 * propagates to the caller.
	 */
	public static void getTopTracksByGenre(Context context, OnResultCallback resultHandler, String genre, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		// The brackets make leading or trailing spaces in the genre visible in the log.
		Log.v("SELECTED GENRE : ", "[" + genre + "]");
		args.add(new BasicNameValuePair("command", "GetTopTracksByGenre"));
		args.add(new BasicNameValuePair("param1", genre));
		args.add(new BasicNameValuePair("param2", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// The tracker comes from the application object, so this also needs a MyApplication
		// context.
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("ShowTopTracksByGenre")
	    .setAction(genre)
	    .setLabel("")
	    .setValue(1)
	    .build());
	    // Asks Google Analytics to send the queued hit now instead of waiting for its next regular
	    // dispatch.
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending toptracksgenre in with action : " + genre);
	}
	
	/**
	 * Sends only the artist name. Caching is switched off before the task starts, as the other
	 * artist-detail lookups do with getArtistInfo.
	 */
	public static void getTopTracksByArtist(Context context, OnResultCallback resultHandler, String artist)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetTopTracksByArtist"));
		args.add(new BasicNameValuePair("param1", artist));
		t.initPost(args, resultHandler);
		
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Mood, page and the fixed block size of 50 go in param1 to param3.
	 */
	public static void getArtistsByMood(Context context, OnResultCallback resultHandler, String mood, int page)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetArtistsByMood"));
		args.add(new BasicNameValuePair("param1", mood));
		args.add(new BasicNameValuePair("param2", String.valueOf(page)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Uses the "SearchByMood" command with the same layout as getArtistsByMood.
	 */
	public static void getTopTracksByMood(Context context, OnResultCallback resultHandler, String mood, int page)
	{		
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SearchByMood"));
		args.add(new BasicNameValuePair("param1", mood));
		args.add(new BasicNameValuePair("param2", String.valueOf(page)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	/**
	 * Sends the same command as getTopTracksByGenre, with the country in param1 and the page
	 * number in param2. It records a "ShowTopTracksByCountry" event but does not call
	 * dispatchLocalHits, so that hit waits for Google Analytics' regular dispatch.
	 */
	public static void getTopTracksByCountry(Context context, OnResultCallback resultHandler, String country, int pageNumber) 
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetTopTracksByGenre"));
		args.add(new BasicNameValuePair("param1", country));
		args.add(new BasicNameValuePair("param2", String.valueOf(pageNumber)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("ShowTopTracksByCountry")
	    .setAction(country)
	    .setLabel("")
	    .setValue(1)
	    .build());
		
		Log.v("Analytics", "Sending toptrackscountry in with action : " + country);
	}

	
	/**
	 * Sends only the artist name, with caching turned off before the task starts.
	 */
	public static void getArtistInfo(Context context, OnResultCallback resultHandler, String artist)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("command", "GetArtistInfo"));
		args.add(new BasicNameValuePair("param1", artist));

		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same single-value layout as getArtistInfo but without disabling the cache.
	 */
	public static void GetArtistAlbumsList(Context context, OnResultCallback resultHandler, String artist)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("command", "GetArtistAlbumsList"));
		args.add(new BasicNameValuePair("param1", artist));

		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Another single-artist lookup, left with the default caching behaviour.
	 */
	public static void GetSimilarsByArtist(Context context, OnResultCallback resultHandler, String artist)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("command", "GetSimilarsByArtist"));
		args.add(new BasicNameValuePair("param1", artist));

		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Identifies an album by artist and album name in param1 and param2.
	 */
	public static void GetArtistAlbumDetails(Context context, OnResultCallback resultHandler, String artist, String albumName)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(3);
		args.add(new BasicNameValuePair("command", "GetArtistAlbumDetails"));
		args.add(new BasicNameValuePair("param1", artist));
		args.add(new BasicNameValuePair("param2", albumName));
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * param2 and param3 are sent with null values, so the form always names all three parameters
	 * even though only the artist is given.
	 */
	public static void GetConcertsByArtist(Context context, OnResultCallback resultHandler, String artist)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("command", "GetConcertsByArtist"));
		args.add(new BasicNameValuePair("param1", artist));
		args.add(new BasicNameValuePair("param2", null));
		args.add(new BasicNameValuePair("param3", null));
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Adds four values to a list sized 2; the list simply grows. Date and city are passed through
	 * as given.
	 */
	public static void GetConcertDetail(Context context, OnResultCallback resultHandler, String artist, String date, String city)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("command", "GetConcertDetails"));
		args.add(new BasicNameValuePair("param1", artist));
		args.add(new BasicNameValuePair("param2", date));
		args.add(new BasicNameValuePair("param3", city));
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Takes no input; param1 and param2 are fixed at "0" and "50".
	 */
	public static void GetFeaturedArtists(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(3);
		args.add(new BasicNameValuePair("command", "GetMobileFeaturedArtists"));
		args.add(new BasicNameValuePair("param1", "0"));
		args.add(new BasicNameValuePair("param2", "50"));
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	/**
	 * Returns true only when the system reports an active network that is connected. A null
	 * NetworkInfo (no network) and a network that is still connecting both give false. The app
	 * needs the ACCESS_NETWORK_STATE permission for this call.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Asks for the "Playlists" section of a user's details. When online, caching is disabled and
	 * refreshCache is called so a fresh copy is requested. When offline, neither call is made and
	 * the task keeps its default caching.
	 */
	public static void GetUserPlaylistsList(Context context, OnResultCallback resultHandler, String userid)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(3);
		args.add(new BasicNameValuePair("command", "GetFriendDetailsJSON"));
		args.add(new BasicNameValuePair("param1", userid));
		args.add(new BasicNameValuePair("param2", "Playlists"));
		t.initPost(args, resultHandler);
		if (isNetworkAvailable(context))
		{
			t.disableCache();
			t.refreshCache();
		}
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Pages through a playlist with offset and offset_size and includes the given user's id and
	 * token. usr must be non-null, since its getters are called unconditionally.
	 */
	public static void GetPlaylistById(Context context, OnResultCallback resultHandler, User usr, String playlistid, int offset, int offset_size) throws UnsupportedEncodingException
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);

		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "GetPlaylistByID"));
		args.add(new BasicNameValuePair("param1", playlistid));
		args.add(new BasicNameValuePair("param2", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param3", String.valueOf(offset_size)));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		
		t.initPost(args, resultHandler);
		if (isNetworkAvailable(context))
		{
			t.disableCache();
			t.refreshCache();
		}
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the current user id from the User singleton and the provider from the app's private
	 * preferences. If "providerID" was never saved, param2 is sent as an empty string.
	 */
	public static void RefreshToken(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(3);
		args.add(new BasicNameValuePair("command", "RefreshToken"));
		args.add(new BasicNameValuePair("param1", User.getInstance().getId()));
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.talrator.AndroidApp", Context.MODE_PRIVATE);
		
		String provider = prefs.getString("providerID", "");
		Log.v("REFRESH TOKEN", "provider is " + provider);
		args.add(new BasicNameValuePair("param2", provider));
		t.initPost(args, resultHandler);
		
			t.disableCache();
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Sends offset and page size in param2 and param3 and the filter in param5; param4 is never
	 * added. This is the one method that calls disableCache before initPost rather than after.
	 */
	public static void GetCloudFiles(Context context, OnResultCallback resultHandler, String userId ,int offset,int offset_size, String filter)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetCloudFiles"));
		args.add(new BasicNameValuePair("param1", userId));
		args.add(new BasicNameValuePair("param2", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param3", String.valueOf(offset_size)));
		args.add(new BasicNameValuePair("param5", filter));
		t.disableCache();
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Looks up one cloud song by id, with caching off.
	 */
	public static void GetCloudSongInfo(Context context, OnResultCallback resultHandler, String sid)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetCloudSongInfo"));
		args.add(new BasicNameValuePair("param1", sid));
		t.disableCache();
		t.initPost(args, resultHandler);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	
	/**
	 * Sends the playlist id and the caller-supplied credentials, not the singleton's.
	 */
	public static void CopyPlaylist(Context context, OnResultCallback resultHandler, String playlistId, String usrId, String usrToken)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "CopyPlaylist"));
		args.add(new BasicNameValuePair("param1", playlistId));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", usrToken));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	/**
	 * Registers a push registration id for the user, with param2 fixed at "ANDROID" to name the
	 * platform.
	 */
	public static void UpdatePushToken	
	(	
			Context context, 
			OnResultCallback resultHandler, 
			String registeringId, 
			String usrId, 
			String usrToken
	)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(5);
		args.add(new BasicNameValuePair("command", "UpdatePushToken"));
		args.add(new BasicNameValuePair("param1", registeringId));
		args.add(new BasicNameValuePair("param2", "ANDROID"));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", usrToken));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	

	
	/**
	 * Pages through a user's listen history in blocks of 50, uncached.
	 */
	public static void GetListenHistory(Context context, OnResultCallback resultHandler, String usrId, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetListenHistory"));
		args.add(new BasicNameValuePair("param1", usrId));
		args.add(new BasicNameValuePair("param2", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Sends the user id as "userID" with no token and no positional parameters.
	 */
	public static void GetFollowedArtists(Context context, OnResultCallback resultHandler, String usrId)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetFollowedArtists"));
		args.add(new BasicNameValuePair("userID", usrId));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	/**
	 * Same layout as GetFollowedArtists: only "userID", no token.
	 */
	public static void GetFavoriteAlbums(Context context, OnResultCallback resultHandler, String usrId)
	{
				HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
				
				List<NameValuePair> args = new ArrayList<NameValuePair>(4);
				args.add(new BasicNameValuePair("command", "GetFavoriteAlbums"));
				args.add(new BasicNameValuePair("userID", usrId));
				t.initPost(args, resultHandler);
				t.disableCache();
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	/**
	 * param1 takes the album-artist name and param2 the artist name from the Song, so album must
	 * be non-null. After the request starts, an "UnFollowAlbum" event is recorded with the artist
	 * as action and the user id as label.
	 */
	public static void RemoveFavoriteAlbum(Context context, OnResultCallback resultHandler, Song album, String usrId, String token)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "RemoveFavoriteAlbum"));
		args.add(new BasicNameValuePair("param1", album.getAlbumArtistName()));
		args.add(new BasicNameValuePair("param2", album.getArtistName()));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", token));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("UnFollowAlbum")
	    .setAction(album.getArtistName())
	    .setLabel(usrId)
	    .setValue(1)
	    .build());
		
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
	     
	}
	
	/**
	 * Mirror of RemoveFavoriteAlbum with the "AddFavoriteAlbum" command and a "FollowAlbum"
	 * analytics event. The request is started before tracking, so a tracking failure does not stop
	 * it.
	 */
	public static void AddFavoriteAlbum(Context context, OnResultCallback resultHandler, Song album, String usrId, String token)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "AddFavoriteAlbum"));
		args.add(new BasicNameValuePair("param1", album.getAlbumArtistName()));
		args.add(new BasicNameValuePair("param2", album.getArtistName()));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", token));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("FollowAlbum")
	    .setAction(album.getArtistName())
	    .setLabel(usrId)
	    .setValue(1)
	    .build());
	    
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
	     
	}
	
	
	/**
	 * gid goes in param2 next to the artist name. After the request starts, a "FollowArtist" event
	 * is sent and dispatched at once.
	 */
	public static void FollowArtist(Context context, OnResultCallback resultHandler, String artist, String gid, String usrId, String token)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "FollowArtist"));
		args.add(new BasicNameValuePair("param1", artist));
		args.add(new BasicNameValuePair("param2", gid));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", token));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("FollowArtist")
	    .setAction(artist)
	    .setLabel(usrId)
	    .setValue(1)
	    .build());
	    
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
		
	    
	    
		Log.v("Analytics", "Sending FollowArtist with action : " + artist);
	}
	
	/**
	 * The command string begins with a lower-case "u", and the server receives it exactly as
	 * written. No analytics event is recorded here, unlike FollowArtist.
	 */
	public static void UnfollowArtist(Context context, OnResultCallback resultHandler, String artist, String usrId, String token)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "unFollowArtist"));
		args.add(new BasicNameValuePair("param1", artist));
		args.add(new BasicNameValuePair("userID", usrId));
		args.add(new BasicNameValuePair("userToken", token));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Sends user id and provider as param1 and param2, uncached.
	 */
	public static void GetUserFriends(Context context, OnResultCallback resultHandler, String usrid, String provider)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetUserFriends"));
		args.add(new BasicNameValuePair("param1", usrid));
		args.add(new BasicNameValuePair("param2", provider));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fills in id and provider from the User singleton, so a user must be loaded before this
	 * overload is called.
	 */
	public static void GetUserFriends(Context context, OnResultCallback resultHandler)
	{
		User usr = User.getInstance();
		GetUserFriends(context, resultHandler, usr.getId(), usr.getProvider());
	}
	
	/**
	 * Needs a device identifier before it can build the request. If the application has none yet,
	 * it fetches one on a background thread and calls itself again; otherwise it sends the request
	 * straight away. The callback therefore fires after the advertising-id lookup when that lookup
	 * is needed.
	 */
	public static void GetUserBasicInfo(final Context context, final OnResultCallback resultHandler, final String userId)
	{
		String gaid = ((MyApplication) context.getApplicationContext()).getGoogleAnalyticsId();
		
		// Without a known advertising id, look it up off the main thread and call again.
		if (gaid == null)
		{
		    // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread,
		    // so it runs on a new plain Thread.
		    new Thread(new Runnable() {
		        public void run() {
		            try {
		            AdvertisingIdClient.Info adInfo = null;
		          
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
					
		            
		            // A null id is replaced by an empty string, so a non-null value is always
		            // stored before the recursive call.
		            String id = adInfo.getId();
		            
		            if (id == null)
		            	id="";
		            
		            ((MyApplication) context.getApplicationContext()).setGoogleAnalyticsId(id);
		            // Once a non-null id is stored, the next call takes the request branch,
		            // provided the application returns what was stored. The return skips the
		            // fallback below.
		            GetUserBasicInfo(context, resultHandler, userId);
		            return;
		            
		            } catch (IllegalStateException e) {
		              e.printStackTrace();
		            } catch (GooglePlayServicesRepairableException e) {
		              e.printStackTrace();
		            } catch (IOException e) {
		              e.printStackTrace();
		            } catch (GooglePlayServicesNotAvailableException e) {
		              e.printStackTrace();
		            }
		            
		            ((MyApplication) context.getApplicationContext()).setGoogleAnalyticsId("");
		            // Any of the four caught failures stores an empty string and then retries, so
		            // the request is still sent with an empty deviceID instead of being dropped.
		            GetUserBasicInfo(context, resultHandler, userId);
		            
		        }
		    }).start();
		    
		    
		    
		    return;
		}
		  
		
		// The request branch. param1 carries the requested user id, and the current user's token
		// is added as "token" only when a User instance exists and its token is non-null.
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetUserBasicInfo"));
		args.add(new BasicNameValuePair("param1", userId));
		
		if (User.getInstance() != null)
		{
			String token = User.getInstance().getToken();
			if (token != null)
				args.add(new BasicNameValuePair("token", token));
		}
		  		  
		// Reads the stored id again rather than reusing gaid, and sends "" if it is null.
		args.add(new BasicNameValuePair("deviceID", ((MyApplication) context.getApplicationContext()).getGoogleAnalyticsId() == null ? "" : ((MyApplication) context.getApplicationContext()).getGoogleAnalyticsId()));
		  
	    // For example, a device on release 4.4.2 sends "ANDROID 4.4.2".
	    String versionAndroid = "ANDROID " + Build.VERSION.RELEASE;
	    
		args.add(new BasicNameValuePair("os", versionAndroid));
		
		
		t.initPost(args, resultHandler);
		
		t.disableCache();
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	
	
	/**
	 * Sends the "GetUserRecentlyAdded" command in blocks of 50. Like GetUserPlaylistsList, it
	 * disables the cache and calls refreshCache only while a network is connected.
	 */
	public static void GetUserActivity(Context context, OnResultCallback resultHandler, String usrId, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "GetUserRecentlyAdded"));
		args.add(new BasicNameValuePair("param1", usrId));
		args.add(new BasicNameValuePair("param2", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param3", "50"));
		t.initPost(args, resultHandler);
		
		if (isNetworkAvailable(context))
		{
			t.disableCache();
			t.refreshCache();
		}
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * param1 is fixed at "Android" and the user id is taken from usr, which must be non-null. A
	 * "VIPFriendsInvite" event is recorded and dispatched after the request starts.
	 */
	public static void VipFriendsInvite(Context context, OnResultCallback resultHandler,  User usr, String inviteId)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "VIPFriendsInvite"));
		args.add(new BasicNameValuePair("param1", "Android"));
		args.add(new BasicNameValuePair("param2", usr.getId()));
		args.add(new BasicNameValuePair("param3", inviteId));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("VIPFriendsInvite")
	    .setAction("Android")
	    .setLabel(usr.getId())
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending VIPFriendsInvite");
	}
	
	/**
	 * Sends order id, product id and purchase token as param3 to param5, with the user id in
	 * param2 and "Android" in param1. The analytics event uses the order id as action and the user
	 * id as label.
	 */
	public static void VipSubscription(Context context, OnResultCallback resultHandler,  User usr, String orderId, String productId, String purchaseToken)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "VIPSubscription"));
		args.add(new BasicNameValuePair("param1", "Android"));
		args.add(new BasicNameValuePair("param2", usr.getId()));
		args.add(new BasicNameValuePair("param3", orderId));
		args.add(new BasicNameValuePair("param4", productId));
		args.add(new BasicNameValuePair("param5", purchaseToken));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("VIPSubscription")
	    .setAction(orderId)
	    .setLabel(usr.getId())
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending VIPFriendsInvite");
	}
	/**
	 * Identical to VipSubscription apart from the platform value sent in param1.
	 */
	public static void VipSubscriptionAmazon(Context context, OnResultCallback resultHandler,  User usr, String orderId, String productId, String purchaseToken)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "VIPSubscription"));
		args.add(new BasicNameValuePair("param1", "Amazon"));
		args.add(new BasicNameValuePair("param2", usr.getId()));
		args.add(new BasicNameValuePair("param3", orderId));
		args.add(new BasicNameValuePair("param4", productId));
		args.add(new BasicNameValuePair("param5", purchaseToken));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("VIPSubscription")
	    .setAction(orderId)
	    .setLabel(usr.getId())
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending VIPFriendsInvite");
	}
	
	/**
	 * Adds a song to a named playlist at a position. All Song fields are sent apart from the data
	 * URI, which is replaced by an empty string when null so param8 is always present.
	 */
	public static void AddSongToPlaylist(Context context, OnResultCallback resultHandler, Song song, String playlistName, User usr, int position)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(11);
		args.add(new BasicNameValuePair("command", "AddSong"));
		args.add(new BasicNameValuePair("param1", song.getGuid()));
		// The display title is "artist - title", for example "Artist - Song"; the same string
		// becomes the analytics label.
		args.add(new BasicNameValuePair("param2", song.getArtistName() + " - " + song.getTitle()));
		args.add(new BasicNameValuePair("param3", song.getLength()));
		args.add(new BasicNameValuePair("param4", song.getmediaUrl()));
		// The one-argument URLEncoder.encode uses the platform default charset, which is UTF-8 on
		// Android, so "My Mix" becomes "My+Mix".
		args.add(new BasicNameValuePair("param5",URLEncoder.encode(playlistName)));
		args.add(new BasicNameValuePair("param6", String.valueOf(position)));
		args.add(new BasicNameValuePair("param7", song.getSource()));
		
		if (song.getDataURI() == null)
			args.add(new BasicNameValuePair("param8", ""));
		else
			args.add(new BasicNameValuePair("param8", song.getDataURI()));
		
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("PlaylistAddSong")
	    .setAction(playlistName)
	    .setLabel(song.getArtistName() + " - " + song.getTitle() )
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending PlaylistAddSong in with action : " + playlistName);
	}
	
	
	/**
	 * Sends the playlist guid and the new title URL-encoded the same way as in AddSongToPlaylist.
	 * The analytics label gets the unencoded title.
	 */
	public static void RenamePlaylist(Context context, OnResultCallback resultHandler, Playlist playlist, String newPlaylistTitle, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(5);
		args.add(new BasicNameValuePair("command", "RenamePlaylist"));
		args.add(new BasicNameValuePair("param1", playlist.getGuid()));
		args.add(new BasicNameValuePair("param2", URLEncoder.encode(newPlaylistTitle)));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("RenamePlaylist")
	    .setAction(playlist.getGuid())
	    .setLabel(newPlaylistTitle)
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending RenamePlaylist in with action : " + playlist.getGuid());
	}
	
	/**
	 * Identifies the song by its database id, not its guid, and URL-encodes the new title. No
	 * analytics event is recorded.
	 */
	public static void RenameSongInPlaylist(Context context, OnResultCallback resultHandler, Song song, String newSongTitle, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(5);
		args.add(new BasicNameValuePair("command", "RenameSongInPlaylist"));
		args.add(new BasicNameValuePair("param1", song.getDbId()));
		args.add(new BasicNameValuePair("param2", URLEncoder.encode(newSongTitle)));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Removes by the song's database id within the playlist's guid. The analytics block sits in a
	 * try whose catch ignores every exception, so a tracking failure never reaches the caller once
	 * the request is started.
	 */
	public static void RemoveSongInPlaylist(Context context, OnResultCallback resultHandler, Song song, Playlist playlist, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(5);
		args.add(new BasicNameValuePair("command", "RemoveSong"));
		args.add(new BasicNameValuePair("param1", song.getDbId()));
		args.add(new BasicNameValuePair("param2", playlist.getGuid()));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		try
		{
			Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		    tracker.send(new HitBuilders.EventBuilder()
		    .setCategory("PlaylistRemoveSong")
		    .setAction(playlist.getGuid())
		    .setLabel(song.getArtistName() + " - " + song.getTitle())
		    .setValue(1)
		    .build());
		    
		    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
	 
			Log.v("Analytics", "Sending PlaylistRemoveSong in with action : " + playlist.getGuid());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Deletes by playlist guid and records a "PlaylistDelete" event with the title as action and
	 * the guid as label.
	 */
	public static void RemovePlaylist(Context context, OnResultCallback resultHandler, Playlist playlist, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "RemovePlaylist"));
		args.add(new BasicNameValuePair("param1", playlist.getGuid()));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("PlaylistDelete")
	    .setAction(playlist.getTitle())
	    .setLabel(playlist.getGuid())
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		Log.v("Analytics", "Sending PlaylistDelete in with action : " + playlist.getTitle());
	}
	
	
	/**
	 * Replaces the song with database id sOld.getDbId() by the new song. The order differs from
	 * AddSongToPlaylist: here param4 is the media URL and param5 the length, whereas AddSong sends
	 * length in param3 and URL in param4. param6 and param7 are always empty.
	 */
	public static void RecyclePlaylist(Context context, OnResultCallback resultHandler, Song sOld, Song song, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(10);
		args.add(new BasicNameValuePair("command", "ReplaceSong"));
		args.add(new BasicNameValuePair("param1", sOld.getDbId()));
		args.add(new BasicNameValuePair("param2", song.getGuid()));
		args.add(new BasicNameValuePair("param3", song.getArtistName() + " - " + song.getTitle()));
		args.add(new BasicNameValuePair("param4", song.getmediaUrl()));
		args.add(new BasicNameValuePair("param5", song.getLength()));
		args.add(new BasicNameValuePair("param6", ""));
		args.add(new BasicNameValuePair("param7", ""));
		
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	

	/**
	 * Sends the database id to the server while the log line and analytics label show the guid, so
	 * the two identifiers appear in different places.
	 */
	public static void deleteFromListenHistory(Context context, OnResultCallback resultHandler, Song song, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "DeleteFromListenHistory"));
		args.add(new BasicNameValuePair("param1", song.getDbId()));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		Log.v("PARAMS TO REMOVE","DeleteFromListenHistory " + song.getGuid() +" " + usr.getId());

		Tracker tracker = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("SongHistoryDelete")
	    .setAction(song.getTitle())
	    .setLabel(song.getGuid())
	    .setValue(1)
	    .build());
	    GoogleAnalytics.getInstance(context.getApplicationContext()).dispatchLocalHits();
 
		
		
	}
	
	
	/**
	 * GET against the media endpoint with the YouTube id placed in param1 without encoding; ids
	 * must be URL-safe. The task is returned to the caller.
	 */
	public static HandleDataFromUri GetYoutubeAudioUrl(Context context, OnResultCallback resultHandler, String youtubeSong)
	{
		String sub = "?param1=" + youtubeSong + "&command=GetYoutubeAudioUrl";
		
		HandleDataFromUri t = new HandleDataFromUri(context, WEBAPP_ADDR, WEBAPP_PORT);
		t.initGet(sub, resultHandler);
		
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return t;
	}
	
	
	/**
	 * Chat calls carry the current user's id and token as param1 and param2 instead of
	 * "userID"/"userToken", and they read the User singleton, which must be non-null. Messages are
	 * fetched from the given offset, 50 at a time.
	 */
	public static void GetChatMessages(Context context, OnResultCallback resultHandler, String convId, int offset)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(7);
		args.add(new BasicNameValuePair("command", "GetChatMessages"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		args.add(new BasicNameValuePair("param3", convId));
		args.add(new BasicNameValuePair("param4", String.valueOf(offset)));
		args.add(new BasicNameValuePair("param5", String.valueOf(50))); 
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
		
	/**
	 * Sends only the singleton's credentials, uncached.
	 */
	public static void GetChatConversations(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(8);
		args.add(new BasicNameValuePair("command", "GetChatConversations"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		 
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	/**
	 * Same two-credential form as GetChatConversations.
	 */
	public static void ChatConversationGetInvites(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "ChatConversationGetInvites"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	

	/**
	 * Adds the conversation id as param3 after the credentials.
	 */
	public static void ChatConversationInviteAccept(Context context, OnResultCallback resultHandler, String convId)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "ChatConversationInviteAccept"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		args.add(new BasicNameValuePair("param3", convId));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	

	/**
	 * Same layout as ChatConversationInviteAccept; only the command string differs, and it is
	 * spelled exactly as the server expects it here.
	 */
	public static void ChatConversationInviteDenny(Context context, OnResultCallback resultHandler, String convId)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "ChatConversationInviteDenny"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		args.add(new BasicNameValuePair("param3", convId));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Newlines are stripped from the conversation id, so an id read with a trailing line break
	 * still matches. For example, "42\n" is sent as "42". The message text goes through unchanged,
	 * with fixed "text" and "none" in param4 and param5.
	 */
	public static void SendChatMessage(Context context, OnResultCallback resultHandler, String conversationId, String msg)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "SendChatMessage"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		args.add(new BasicNameValuePair("param3", conversationId.replaceAll("\n", "")));
		args.add(new BasicNameValuePair("param4", "text"));
		args.add(new BasicNameValuePair("param5", "none"));
		args.add(new BasicNameValuePair("param6", msg));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	
	
	/**
	 * Sends only the credentials; the result string handed to resultHandler is the only way the
	 * caller learns about the created conversation.
	 */
	public static void CreateChatConversation(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "CreateChatConversation"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	
	/**
	 * Sends the installed versionName and "android". Concatenating with "" turns a null
	 * versionName into the text "null". If the package lookup throws, param1 is left out and only
	 * param2 is sent.
	 */
	public static void CheckAppVersion(Context context, OnResultCallback resultHandler)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(4);
		args.add(new BasicNameValuePair("command", "CheckAppVersion"));
		try
		{
			String versionName = "" + context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			Log.d("checkAppVersion", versionName);
			args.add(new BasicNameValuePair("param1", versionName));	
		}
		catch (Exception e)
		{
			
		}
		
		
		args.add(new BasicNameValuePair("param2", "android"));	
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	
	
	/**
	 * The queue string is URL-encoded as UTF-8 before it becomes a form value. Credentials come
	 * from the User singleton. If encoding throws, param1 is left out.
	 */
	public static void AddSongList(Context context, OnResultCallback resultHandler, String playlistTitle, String queue, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "AddSongList"));
		try
		{
			args.add(new BasicNameValuePair("param1", URLEncoder.encode(queue, "UTF-8")));
		}
		catch (Exception e)
		{}
		args.add(new BasicNameValuePair("param2", playlistTitle));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
		
	
	/**
	 * Remote-control commands share the "REMOTE_CONTROL" command, with the sub-action in param1
	 * and the provider id of the passed user in param2. "userID" and "userToken" come from the
	 * singleton, so the passed user only supplies param2. param2 is added before param1, and list
	 * order follows that.
	 */
	public static void RemoteControlPushQueue(Context context, OnResultCallback resultHandler, String queue, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "REMOTE_CONTROL"));
		args.add(new BasicNameValuePair("param2", user.getProviderID()));
		args.add(new BasicNameValuePair("param1", "PUSHQUEUE"));
		try
		{
			// The queue is URL-encoded as UTF-8 like in AddSongList; if encoding throws, param4 is
			// left out.
			args.add(new BasicNameValuePair("param4", URLEncoder.encode(queue, "UTF-8")));
		}
		catch (Exception e)
		{}
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	/**
	 * Sends the playlist in param4 as given, without the encoding that RemoteControlPushQueue
	 * applies to its queue.
	 */
	public static void RemoteControlPlaylist(Context context, OnResultCallback resultHandler, String playlist, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "REMOTE_CONTROL"));
		args.add(new BasicNameValuePair("param2", user.getProviderID()));
		args.add(new BasicNameValuePair("param1", "REMOTE_CHANGE_PLAYLIST"));
		
		args.add(new BasicNameValuePair("param4", playlist));

		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}

	/**
	 * The search text goes unencoded in param4 under the "SEARCH" sub-action.
	 */
	public static void RemoteControlSearch(Context context, OnResultCallback resultHandler, String query, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "REMOTE_CONTROL"));
		args.add(new BasicNameValuePair("param2", user.getProviderID()));
		args.add(new BasicNameValuePair("param1", "SEARCH"));
		
		args.add(new BasicNameValuePair("param4", query));

		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	
	/**
	 * The caller chooses the sub-action in param1, and no param4 is sent.
	 */
	public static void RemoteControlAction(Context context, OnResultCallback resultHandler, String action, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(5);
		args.add(new BasicNameValuePair("command", "REMOTE_CONTROL"));
		args.add(new BasicNameValuePair("param2", user.getProviderID()));
		args.add(new BasicNameValuePair("param1", action));
		

		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	
	/**
	 * The volume is converted to text by concatenation, so 75 is sent as "75"; no range is checked
	 * here.
	 */
	public static void RemoteControlVolume(Context context, OnResultCallback resultHandler, int volume, User user)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "REMOTE_CONTROL"));
		args.add(new BasicNameValuePair("param2", user.getProviderID()));
		args.add(new BasicNameValuePair("param1", "VOLUME"));
		
		args.add(new BasicNameValuePair("param4", "" + volume));

		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}
	

	/**
	 * Wraps a single user id in a one-element list and delegates to the list overload.
	 */
	public static void ChatConversationInviteUsers(Context context, OnResultCallback resultHandler, String convId, String user)
	{
		ArrayList<String> users = new ArrayList<String>();
		
		users.add(user);
		ChatConversationInviteUsers(context, resultHandler, convId, users);
	}
	
	/**
	 * Joins the user ids into one comma-separated value and sends it with the newline-stripped
	 * conversation id and the singleton's credentials.
	 */
	public static void ChatConversationInviteUsers(Context context, OnResultCallback resultHandler, String convId, ArrayList<String> users)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		User usr = User.getInstance();
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "ChatConversationInviteUsers"));
		args.add(new BasicNameValuePair("param1", usr.getId()));
		args.add(new BasicNameValuePair("param2", usr.getToken()));
		args.add(new BasicNameValuePair("param3", convId.replaceAll("\n", "")));
		
		String usrString = new String(); 
		
		for (String user : users)
		{
			// Each id is prefixed with a comma, so ["a", "b"] gives ",a,b" and an empty list gives
			// an empty string.
			usrString = usrString + "," + user;
		}
		
		args.add(new BasicNameValuePair("param4", usrString));
		
		t.initPost(args, resultHandler);
		t.disableCache();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		

	}

	
	/**
	 * Records a play on the backend with no callback. Only a source equal to "youtube" in any
	 * case, or exactly "web", sends anything; any other source builds no request. param5 is always
	 * "youtube", even for "web" songs.
	 */
	public static void AddView(Context context, Song song, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(10);
		
		String title = song.getArtistName() + " - " + song.getTitle();
		     
		Log.i("ADD VIEW : ", "song GUID = " + song.toString());
		
		// Private mode defaults to false when never saved, and its value selects "1" or "0" for
		// param7.
		Boolean privateMode = context.getSharedPreferences(
				"com.talrator.AndroidApp", Context.MODE_PRIVATE).getBoolean("mode_private", false);
	     
	    // contentEquals is case-sensitive, so "Web" does not match while "YouTube" does. A null
	    // source throws NullPointerException here before anything is sent.
	    if (song.getSource().compareToIgnoreCase("youtube") == 0 ||   song.getSource().contentEquals("web"))
	    {
	    	args.add(new BasicNameValuePair("command", "AddView"));
	    	args.add(new BasicNameValuePair("param1", song.getGuid()));
			args.add(new BasicNameValuePair("param2", song.getLength()));
			args.add(new BasicNameValuePair("param3", title));
			args.add(new BasicNameValuePair("param4", song.getmediaUrl()));
			args.add(new BasicNameValuePair("param5", "youtube"));
			args.add(new BasicNameValuePair("param6", ""));
			
			if (privateMode)
				args.add(new BasicNameValuePair("param7", "1"));
			else
				args.add(new BasicNameValuePair("param7", "0"));
			
			// The user id goes under "UserID" with a capital U, unlike the "userID" used elsewhere
			// in this class.
			args.add(new BasicNameValuePair("UserID", usr.getId()));
			args.add(new BasicNameValuePair("userToken", usr.getToken()));
			
	    	// A null handler is passed, so nothing is called back when the request finishes.
	    	t.initPost(args,null);

	    	t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	
	    }
		
		
	}

	
	
	
	/**
	 * Sends the new order string unchanged, with the playlist id in param2. A null callback is
	 * passed, so the caller gets no result.
	 */
	public static void UpdatePlaylistOrder(Context context, String playlistId, String newOrder, User usr)
	{
		HandleDataFromUri t = new HandleDataFromUri(context, TALRATOR_API, WEBAPP_PORT);
		
		List<NameValuePair> args = new ArrayList<NameValuePair>(6);
		args.add(new BasicNameValuePair("command", "UpdatePlaylistOrder"));
		args.add(new BasicNameValuePair("param1", newOrder));
		args.add(new BasicNameValuePair("param2", playlistId));
		args.add(new BasicNameValuePair("userID", usr.getId()));
		args.add(new BasicNameValuePair("userToken", usr.getToken()));
		t.disableCache();
		t.initPost(args, null);
		
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}


	/**
	 * The single callback for every request. It receives the response body as a string, which the
	 * method names suggest is JSON, and it is the only way results leave these methods. AddView
	 * and UpdatePlaylistOrder pass null in its place.
	 */
	public static interface OnResultCallback
	{
		public abstract void OnResult(String resultJSONString);
	}
	
}
