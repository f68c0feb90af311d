/*
 * Caches API responses in a local database table through the ORMLite Cache DAO, and keeps the last
 * play queue in SharedPreferences. Request keys are built from an address and its parameters, cut
 * at "&userToken=" and quote-doubled in both addToCache and checkCache, so a stored entry is found
 * again whatever token the request carried. checkCache uses the entry's age in seconds to decide
 * whether it is served or deleted, while removeFiveMinutesCache applies a five-minute limit. The
 * queue methods are static and need no instance.
 */
package CacheManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import api.ApiManager;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.Cache;
import model.Song;

import org.apache.http.NameValuePair;

public class CacheManager {

	private Context context;
	private static CacheManager cache = null;
	
	private CacheManager(Context mcontext) {
		this.context = mcontext;
	}

	/**
	 * Only the context passed on the first call is kept; later calls return the same instance and
	 * ignore their context.
	 */
	public static CacheManager getInstance(Context mcontext) {
		if (cache == null)
			cache = new CacheManager(mcontext);
		return cache;
	}


	/**
	 * Builds "addr?" followed by each pair's toString() and a trailing "&". If pairs print as
	 * name=value, addr "songs" with q=abc and userToken=t gives "songs?q=abc&userToken=t&", which
	 * the token stripping then turns into "songs?q=abc". An empty list gives "songs?".
	 */
	private String createCacheString(String addr, List<NameValuePair> params) {
		String cache=addr+"?";
		Iterator<NameValuePair> iterator = params.iterator();
		while (iterator.hasNext()) {
			cache+=iterator.next().toString()+"&";
		}
		return cache;
	}

	/**
	 * Deletes the first matching row once it is more than 300 seconds old, then calls the helper's
	 * clearCache. Every path returns null, so callers use it only for this side effect.
	 */
	public String removeFiveMinutesCache(String key) {

		DatabaseHelper databaseHelper = DatabaseManager.getInstance(context).getHelper();
		Dao<Cache, String> cacheDao=databaseHelper.getCacheDao();

		List<Cache> list = null;
		try {
			// Quote-doubled exactly as addToCache stores keys, otherwise a key containing ' would
			// not match its row.
			list = cacheDao.queryForEq("key", key.replace("'", "''"));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (list != null){
			for (int i = 0; i < list.size(); ++i) {
				if (list.get(i) == null)
					continue;

				// Each pass examines the first row of the list, not row i.
				Cache cache=list.get(0);

				Long now=System.currentTimeMillis()/1000;

				String response= list.get(0).getCachedResponse();
				Log.v("CACHE HAS MORE THAN 5 MINUTES", "CACHES HAS "+(now-cache.getTime())+" secondes");
				if (now-cache.getTime()>300) {
					try {
						Log.v("CACHE HAS MORE THAN 5 MINUTES", "DELETING...");
						cacheDao.delete(cache);
						DatabaseHelper databaseHelper2 = DatabaseManager.getInstance(context).getHelper();
						databaseHelper2.clearCache();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
					}
					return null;
				}
			}
		}	
		return null;
	}	

	//	CHECK INTO CACHE IF  API REQUEST HAS BEEN MADE
	public String checkCache(String key) {
		// Returns the cached response, or null when there is no row, when the row was just deleted
		// as stale, or when it contains "audio: ''". A SQLException or IllegalStateException
		// during the query leaves list null and so also gives null.
		Log.d("cache", key);
		DatabaseHelper databaseHelper = DatabaseManager.getInstance(context).getHelper();
		Dao<Cache, String> cacheDao=databaseHelper.getCacheDao();

		List<Cache> list = null;
		try {
			if(key.contains("&userToken=")){
				
				key=key.substring(0, key.indexOf("&userToken="));
				
			}
			Log.d("new key to search", key);

			list = cacheDao.queryForEq("key", key.replace("'", "''"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			/* We do nothing here ... We cache at our own risks */
		}
		if (list != null)
			for (int i = list.size(); i > 0; --i) {
				Log.d("cache found for", "for "+list.size());
				// The loop only skips null rows. The first non-null one ends it, and the row
				// judged and returned is the first of the list.
				if (list.get(i-1) == null)
					continue;

				Cache cache=list.get(0);

				Long now=System.currentTimeMillis()/1000;

				String response= list.get(0).getCachedResponse();
				// Ages are in seconds, and stale rows are dropped only while the network is
				// available, so offline the old response is still served. YouTube-download keys
				// expire after 6 hours (21600). Other keys expire after 24 hours (86400) unless
				// they contain "Playlist". Example: a plain key 30000 s old while online is past 6
				// h but under 24 h, so it is still returned.
				if (now-cache.getTime()>21600 && ApiManager.isNetworkAvailable(context)) {
					if (key.contains("fromYoutubeDL") || key.contains("youtubedljavacache")){
						try {
							Log.v("CACHE IS TOO OLD: ", "key = " + key);
							cacheDao.delete(cache);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						return null;
					}else if(now-cache.getTime()>86400 && !key.contains("Playlist")){
						try {
							Log.v("CACHE IS TOO OLD: ", "key = " + key);
							cacheDao.delete(cache);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						return null;
					}
				}
				// A response with an empty audio field counts as a miss, but the row is kept.
				if (response.contains("audio: ''"))
					return null;

				Log.d("key contains", "playlist in the request ? "+key.contains("Playlist") );

				return list.get(0).getCachedResponse();		
			}
		return null;
	}

	//	CHECK INTO CACHE IF  API REQUEST HAS BEEN MADE
	public String checkCache(String addr,List<NameValuePair> params) {		

		// Any exception while building the key or looking it up, for example from a null params
		// list, yields null.
		try {

			String key=createCacheString(addr, params);

			return checkCache(key);
		} catch (Exception e) {
			return null;
		}		
	}

	//	STORE API RESPONSE INTO CACHE
	public void addToCache(String key, String res) {

		// Strips the user token the same way checkCache does, so one entry serves requests made
		// with any token.
		try {
			if(key.contains("&userToken=")){
				key=key.substring(0, key.indexOf("&userToken="));

			}
			Log.d("new key to add", key);

			// Seconds, matching the ages computed in checkCache and removeFiveMinutesCache.
			Long cacheTime=System.currentTimeMillis()/1000;

			DatabaseHelper databaseHelper = DatabaseManager.getInstance(context).getHelper();
			Dao<Cache, String> cacheDao=databaseHelper.getCacheDao();

			// createOrUpdate updates the row with a matching id or inserts a new one. The time is
			// set to now, so rewriting an entry restarts its age.
			Cache cache=new Cache(key.replace("'", "''"), cacheTime, res);

			try {
				cacheDao.createOrUpdate(cache);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Failures are only printed, and the caller is not told that nothing was stored.
			e.printStackTrace();
		}

	}

	//	STORE API RESPONSE INTO CACHE
	public void addToCache(String addr,
			List<NameValuePair> params, String res) {
		String key = createCacheString(addr, params);
		addToCache(key, res);
	}


	public static void saveLastQueuePos(
			Context context, int nowPlayingPos) {
		// All three writers use this file name, so readers must use it too.
		SharedPreferences prefs = context
				.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("lastqueuepos", nowPlayingPos);
		edit.apply();
	}

	public static void saveLastQueuePlayingPos(
			Context context, int playingPos) {
		SharedPreferences prefs = context
				.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("lastqueueplayingpos", playingPos);
		edit.apply();
	}

	public static void saveLastQueue(
			Context context, 
			ArrayList<Song> songs, 
			int nowPlayingPos,
			int playingPosition) {

		// Both positions are written with apply, which returns before the data reaches disk. The
		// song list below uses commit, which writes synchronously.
		saveLastQueuePos(context, nowPlayingPos);
		saveLastQueuePlayingPos(context, playingPosition);

		SharedPreferences mPrefs = context
				.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		// The whole queue is stored as one Gson JSON string under "lastqueue".
		ed.putString("lastqueue", (new Gson()).toJson
				(songs));
		ed.commit();
	}

}
