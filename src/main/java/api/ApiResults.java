/*
 * Turns JSON response strings from several music and social services into lists of Song objects
 * and hands each list to a callback handler. Each nested class implements
 * ApiManager.OnResultCallback. Its OnResult receives the raw string, parses it with Gson, copies
 * per-service keys onto Song setters and then calls SongListHandler.updateList, or the paging
 * YoutubeSongListHandler. getTable is the shared helper for responses wrapped as an object holding
 * a "Table" array. Failure handling differs by class: some pass a null list, others only log.
 * Every class keeps its handler from construction and builds a new list on each call.
 */
package api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import model.Playlist;
import model.Song;
import model.TalratorMedia;

import utils.Utils;

public class ApiResults {

	/**
	 * Type codes for ManageSongTracks; NORMAL, MIXEDAUDIO, YOUTUBE and MOOD each select a parser.
	 */
	public static final int NORMAL = 0;
	public static final int MIXEDAUDIO = 1;
	public static final int YOUTUBE = 2;
	public static final int MOOD = 3;
	public static final int EXFM = 4;

	/**
	 * Get the results data table in a JSON Array.
	 * 
	 * @param back The returned JSON string.
	 * @return JsonArray
	 */
	public static JsonArray getTable(String back) {
		// Returns null when back is null, when the parsed root is not a JSON object, or when the
		// object has no "Table" key. For example, {"Table":[{"a":1}]} yields a one-element array,
		// while [1,2] yields null.
		JsonArray jTable = null;
		if (back != null) {
			try {
				JsonParser p = new JsonParser();
				JsonElement el = p.parse(back);
				JsonObject jObj;
				try {
					// A top-level array or primitive makes getAsJsonObject throw, and returning
					// here keeps that case out of the syntax fallback below.
					jObj = el.getAsJsonObject();
				} catch (Exception e) {
					return jTable;
				}
				if (jObj.has("Table")) {
					el = jObj.get("Table");
					// In this first pass a "Table" value that is not an array makes getAsJsonArray
					// throw IllegalStateException, which the catch below does not handle, so it
					// reaches the caller.
					jTable = el.getAsJsonArray();
				}
			} catch (JsonSyntaxException e) {
				// Runs only after a JsonSyntaxException and rereads the same text through a
				// lenient JsonReader. Here a non-object root or a non-array Table yields null, but
				// a second syntax error still propagates.
				try {
					JsonParser p = new JsonParser();
					JsonReader reader = new JsonReader(new StringReader(back));
					reader.setLenient(true);
					JsonElement el = p.parse(reader);
					JsonObject jObj = el.getAsJsonObject();
					if (jObj.has("Table")) {
						el = jObj.get("Table");
						if (el.isJsonArray())
							jTable = el.getAsJsonArray();
					}

				} catch (IllegalStateException e1) {
				}
			}
		}
		return jTable;
	}

	public static class ManageWebMP3 implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		/**
		 * Reassigned on every OnResult call, and that same instance is what the handler receives.
		 */
		private ArrayList<Song> list;

		public ManageWebMP3(SongListHandler handler) {
			this.handler = handler;
		}
		@Override
		public void OnResult(String back) {
			if(back != null){
				// The first character of the response is dropped before parsing, so an empty
				// string throws here and the handler is told null. Nothing is reported when the
				// table is missing or empty.
				try {
				JsonArray jTable = getTable(back.substring(1));
				if(jTable == null)
					return;
				if(jTable.size() > 0){
					list = new ArrayList<Song>();
					for (int i = 0; i < jTable.size(); i++) {
						JsonObject jSong = jTable.get(i).getAsJsonObject();
						Song s = new Song();
						s.setArtistName(jSong.get("ArtistName").getAsString());
						// The one-argument URLDecoder.decode uses the platform default charset and
						// turns both %XX escapes and "+" into characters, so "My%20Song+2" becomes
						// "My Song 2".
						s.setTitle(URLDecoder.decode(jSong.get("songTitle").getAsString()));
						s.setDataURI(jSong.get("mediaUrl").getAsString());
						s.setSource("webmp3");
						list.add(s);
					}
					handler.updateList(list);
				}
				} catch (Exception e) {
					Log.e("JSON PARSING ERROR : ", "", e);
					handler.updateList(null);
				}
			}
		}

	}

	public static class ManageSoundcloud implements ApiManager.OnResultCallback {

		private ArrayList<Song> list;
		private SongListHandler handler;

		public ManageSoundcloud(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			// A null response returns without notifying the handler.
			if (back != null) {
				JsonArray jTable;
				try {
					JsonParser p = new JsonParser();
					JsonElement el = p.parse(back);
					// This service answers with a bare JSON array rather than a Table wrapper, so
					// getTable is not used. A non-array root throws, and the handler gets null.
					jTable = el.getAsJsonArray();
					list = new ArrayList<Song>();
					for (int i = 0; i < jTable.size(); i++) {
						JsonObject jSong = jTable.get(i).getAsJsonObject();
						Song song = new Song();
						String fullTitle = jSong.get("title").getAsString();
						// Title and artist both come from the one "title" string, split by Utils.
						// "title" and "id" are required, and a row lacking either throws and
						// discards the whole batch.
						song.setTitle(Utils.GetSongTitleFromString(fullTitle));
						JsonElement url;
						// artwork_url and stream_url are optional and may be JSON null. Either one
						// missing just leaves the matching Song field unset.
						if (jSong.has("artwork_url")) {
							url = jSong.get("artwork_url");
							if (!url.isJsonNull()) {
								song.setmediaUrl(url.getAsString());
							}
						}
						song.setSource("soundcloud");
						if (jSong.has("stream_url") && !jSong.get("stream_url").isJsonNull()) {
							song.setDataURI(jSong.get("stream_url").getAsString());
						}
						song.setArtistName(Utils.GetArtistNameFromString(fullTitle));
						song.setGuid(jSong.get("id").getAsString());
						list.add(song);
					}
					handler.updateList(list);
				} catch (Exception e) {
					Log.e("JSON PARSING ERROR : ", "", e);
					handler.updateList(null);
					return;
				}
			}
		}

	}

	public static class ManageYoutube implements ApiManager.OnResultCallback {

		private ArrayList<Song> list;
		private SongListHandler handler;
		private YoutubeSongListHandler youtubeHandler;
		/**
		 * Not reset between calls, so a response without the key passes on the token left by an
		 * earlier response on the same instance.
		 */
		private String nextPageToken;

		/**
		 * Only one of handler and youtubeHandler is set, depending on which constructor ran.
		 * OnResult checks youtubeHandler first to choose which callback to use.
		 */
		public ManageYoutube(SongListHandler handler) {
			this.handler = handler;
		}

		public ManageYoutube(YoutubeSongListHandler handler) {
			this.youtubeHandler = handler;
		}

		@Override
		public void OnResult(String back) {
			// A null response makes the parse throw, so it is reported like any other failure: a
			// null list, plus a null token for the paging handler.
			try {
				JsonParser p = new JsonParser();
				JsonElement el = p.parse(back);
				JsonObject jObj = el.getAsJsonObject();
				// Get the token for next page
				try {
					nextPageToken = jObj.get("nextPageToken").getAsString();
				} catch (Exception e) {
					// Do nothing, just not available
				}
				// Get songs
				el = jObj.get("items");
				JsonArray jSongs = el.getAsJsonArray();
				list = new ArrayList<>();
				for (int i = 0; i < jSongs.size(); i++) {
					JsonObject jSong = jSongs.get(i).getAsJsonObject();
					// Remove the extra text from the title
					String fullTitle = jSong.get("snippet").getAsJsonObject().get("title").getAsString();
					Song song = new Song();
					song.setTitle(Utils.GetSongTitleFromString(fullTitle));
					song.setArtistName(Utils.GetArtistNameFromString(fullTitle));
					song.convertLength();
					song.setSource("Youtube");
					// The full path snippet.thumbnails.high.url and id.videoId must exist. One
					// missing level throws, and the handler gets null instead of a partial list.
					song.setmediaUrl(jSong.get("snippet").getAsJsonObject().get("thumbnails").getAsJsonObject().get("high").getAsJsonObject().get("url").getAsString());
					song.setGuid(jSong.get("id").getAsJsonObject().get("videoId").getAsString());
					list.add(song);
				}
				if (youtubeHandler != null)
					youtubeHandler.updateList(list, nextPageToken);
				else
					handler.updateList(list);
			} catch (Exception e) {
				if (youtubeHandler != null)
					youtubeHandler.updateList(null, null);
				else
					handler.updateList(null);
				Log.e("SONGS = ", "Stack : ", e);
			}
		}

	}

	public static class ManageHistory implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;
		private Context context;
		private String usrId;
		private int resOffset;

		public ManageHistory(Context ctx, SongListHandler handler, String usrId, int offset) {
			this.handler = handler;
			this.context = ctx;
			this.usrId = usrId;
			this.resOffset = offset;
		}

		@Override
		public void OnResult(String back) {
			JsonArray jTable;
			try {
				// getTable returns null for a null or non-Table response, and that is reported as
				// null. An empty table gives an empty list.
				jTable = getTable(back);
				if (jTable == null) {
					handler.updateList(null);
				} else {
					list = new ArrayList<>();
					for (int i = 0; i < jTable.size(); i++) {
						JsonObject jSong = jTable.get(i).getAsJsonObject();
						Song song = new Song();
						song.setmediaUrl(jSong.get("imgUrl").getAsString());
						song.setSource(jSong.get("dataSource").getAsString());
						song.setLength(jSong.get("duration").getAsString());
						song.setDbId(jSong.get("id").getAsString());
						// An empty mediaUrl makes videoID the guid and leaves the data URI unset.
						// Otherwise mediaUrl becomes the data URI and the guid stays unset.
						if (jSong.get("mediaUrl").getAsString().isEmpty())
							song.setGuid(jSong.get("videoID").getAsString());
						else
							song.setDataURI(jSong.get("mediaUrl").getAsString());
						String title = jSong.get("title").getAsString();
						song.setTitle(Utils.GetSongTitleFromString(title));
						song.setArtistName(Utils.GetArtistNameFromString(title));
						list.add(song);
					}
					handler.updateList(list);
				}
			} catch (Exception e) {
				Log.e("JSON PARSING ERROR : ", "", e);
				handler.updateList(null);
				return;
			}

		}

	}

	public static class ManageSongTracks implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;
		/**
		 * Stays NORMAL when the one-argument constructor is used.
		 */
		private int type = NORMAL;

		public ManageSongTracks(SongListHandler handler) {
			this.handler = handler;
		}

		public ManageSongTracks(SongListHandler handler, int type) {
			this.handler = handler;
			this.type = type;
		}

		@Override
		public void OnResult(String back) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			JsonArray jTable;

			if (back == null)
				handler.updateList(null);
			else {
				try {
					// getTable may return null here. The parseExFM and parseYoutube loops then
					// throw on size(), and the handler gets null.
					jTable = getTable(back);
					list = new ArrayList<>();
					// NORMAL lets Gson map Song fields straight from the table, while MIXEDAUDIO
					// goes to parseExFM. Any other type, including EXFM, reports an empty list.
					if (type == NORMAL) {
						list.addAll(Arrays.asList(gson.fromJson(jTable, Song[].class)));
						for (Song s : list) {
							s.convertLength();
						}
					} else if (type == MIXEDAUDIO) {
						parseExFM(jTable);
					} else if (type == YOUTUBE || type == MOOD) {
						parseYoutube(jTable);
					}
					handler.updateList(list);
				} catch (Exception e) {
					Log.e("JSON PARSING ERROR : ", "", e);
					handler.updateList(null);
					return;
				}
			}
		}

		/**
		 * Appends to the list field that OnResult has just created, so it must only run after that
		 * assignment. The keys filename, iconUrl, dataSource and mediaUrl are all required.
		 */
		private void parseExFM(JsonArray jSongs) {
			for (int i = 0; i < jSongs.size(); i++) {
				JsonObject jSong = jSongs.get(i).getAsJsonObject();
				Song song = new Song();
				song.setmediaUrl(jSong.get("iconUrl").getAsString());
				song.setSource(jSong.get("dataSource").getAsString());
				song.setDataURI(jSong.get("mediaUrl").getAsString());
				String fullTitle = jSong.get("filename").getAsString();
				song.setTitle(Utils.GetSongTitleFromString(fullTitle));
				song.setArtistName(Utils.GetArtistNameFromString(fullTitle));
				list.add(song);
			}
		}

		/**
		 * Handles both YOUTUBE and MOOD, reading duration and imgUrl for each. MOOD takes
		 * dataSource and fullTitle from the row. YOUTUBE fixes the source to "YOUTUBE", marks the
		 * item as VIDEO and reads "title".
		 */
		private void parseYoutube(JsonArray jSongs) {
			for (int i = 0; i < jSongs.size(); i++) {
				JsonObject jSong = jSongs.get(i).getAsJsonObject();
				Song song = new Song();
				song.setLength(jSong.get("duration").getAsString());
				song.setmediaUrl(jSong.get("imgUrl").getAsString());
				String title = null;
				if (type == MOOD) {
					song.setSource(jSong.get("dataSource").getAsString());
					title = jSong.get("fullTitle").getAsString();
				} else if (type == YOUTUBE) {
					song.setSource("YOUTUBE");
					song.setType(TalratorMedia.MediaType.VIDEO);
					title = jSong.get("title").getAsString();
					song.setLength(jSong.get("duration").getAsString());
				}
				// videoID is optional here; without it the guid stays unset.
				if (jSong.has("videoID"))
					song.setGuid(jSong.get("videoID").getAsString());

				song.setTitle(Utils.GetSongTitleFromString(title));
				song.setArtistName(Utils.GetArtistNameFromString(title));
				list.add(song);
			}
		}

	}

	public static class SearchPlaylists implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public SearchPlaylists(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonParser p;
			JsonElement el;
			JsonArray jTable;
			try {
				// A null response or the exact text {} returns without calling the handler. Parse
				// errors are also only logged, so the handler hears nothing on failure.
				if (back == null || back.contentEquals("{}"))
					return;
				p = new JsonParser();
				el = p.parse(back);
				// Unlike getTable, a missing Table key throws here and is caught below.
				jTable = el.getAsJsonObject().get("Table").getAsJsonArray();
				list = new ArrayList<>();
				for (int i = 0; i < jTable.size(); i++) {
					JsonObject jSong = jTable.get(i).getAsJsonObject();
					Song song = new Song();
					// The guid set here is overwritten further down by the URL-decoded videoID, so
					// the final guid is that decoded value. For example, "abc%2D1" becomes
					// "abc-1".
					song.setGuid(jSong.get("videoID").getAsString());
					song.setSource(jSong.get("dataSource").getAsString());
					// An empty mediaUrl leaves the data URI unset. Otherwise the mediaUrl, decoded
					// as UTF-8, becomes the data URI.
					if (jSong.get("mediaUrl").getAsString().isEmpty())
						song.setGuid(URLDecoder.decode(jSong.get("videoID").getAsString(), "UTF-8"));
					else
						song.setDataURI(URLDecoder.decode(jSong.get("mediaUrl").getAsString(), "UTF-8"));
					// This response spells the image key "imgurl" in lower case, unlike the
					// "imgUrl" read by the other parsers.
					song.setmediaUrl(jSong.get("imgurl").getAsString());
					song.setLength(jSong.get("duration").getAsString());
					song.setGuid(URLDecoder.decode(jSong.get("videoID").getAsString(), "UTF-8"));
					String title = jSong.get("title").getAsString();
					song.setTitle(Utils.GetSongTitleFromString(title));
					song.setArtistName(Utils.GetArtistNameFromString(title));
					list.add(song);
				}
				handler.updateList(list);
			} catch (Exception e) {
				Log.e("JSON PARSING ERROR : ", "", e);
				return;
			}

		}

	}

	public static class ManagePlaylists implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public ManagePlaylists(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonParser p;
			JsonElement el;
			JsonArray jTable;
			try {
				p = new JsonParser();
				el = p.parse(back);
				// The response is a bare array, not a Table wrapper. A null response or a
				// non-array root throws and is only logged, so the handler is not called.
				jTable = el.getAsJsonArray();
				list = new ArrayList<>();
				for (int i = 0; i < jTable.size(); i++) {
					JsonObject jSong = jTable.get(i).getAsJsonObject();
					Song song = new Song();
					song.setGuid(jSong.get("videoID").getAsString());
					// "dbid" and "videoID" are required here, and one row missing either aborts
					// the whole list.
					song.setDbId(jSong.get("dbid").getAsString());
					song.setmediaUrl(jSong.get("imgUrl").getAsString());
					song.setSource(jSong.get("dataSource").getAsString());
					song.setLength(jSong.get("duration").getAsString());
					if (jSong.get("mediaUrl").getAsString().isEmpty())
						song.setGuid(URLDecoder.decode(jSong.get("videoID").getAsString(), "UTF-8"));
					else
						song.setDataURI(URLDecoder.decode(jSong.get("mediaUrl").getAsString(), "UTF-8"));
					String title = jSong.get("title").getAsString();
					song.setTitle(Utils.GetSongTitleFromString(title));
					song.setArtistName(Utils.GetArtistNameFromString(title));
					list.add(song);
				}
				handler.updateList(list);
			} catch (Exception e) {
				Log.e("JSON PARSING ERROR : ", "", e);
				return;
			}

		}

	}

	public static class ManageCloudFiles implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public ManageCloudFiles(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonArray jTable;
			try {
				jTable = getTable(back);
				// A missing table is reported as null. Any later exception, including one from the
				// filename fallback, is only logged, and the handler is not called.
				if (jTable == null)
					handler.updateList(null);
				else {
					list = new ArrayList<>();
					for (int i = 0; i < jTable.size(); i++) {
						JsonObject jSong = jTable.get(i).getAsJsonObject();
						Song song = new Song();
						song.setGuid(jSong.get("sourceID").getAsString());
						song.setmediaUrl(jSong.get("iconUrl").getAsString());
						song.setSource(jSong.get("dataSource").getAsString());
						song.setDataURI(jSong.get("mediaUrl").getAsString());
						// Any failure reading songTitle or Artist switches both fields to the
						// filename split, even when the title was already set.
						try {
							song.setTitle(jSong.get("songTitle").getAsString());
							song.setArtistName(jSong.get("Artist").getAsString());

						} catch (Exception e) {
							// Fall back to "Artist - Title" from the file name
							String filename = jSong.get("filename").getAsString();
							// For "Artist - Title", indexOf("-") is 7, so the title is
							// substring(8) trimmed to "Title" and the artist is substring(0, 6),
							// "Artist". With no dash, indexOf is -1, the title becomes the whole
							// name and substring(0, -2) throws, which drops the whole batch.
							song.setTitle(filename.substring(filename.indexOf("-") + 1).trim());
							song.setArtistName(filename.substring(0, filename.indexOf("-") - 1).trim());
						}
						list.add(song);
					}
					handler.updateList(list);
				}
			} catch (Exception e) {
				Log.e("JSON PARSING ERROR : ", "", e);
			}

		}

	}

	public static class ManageConcertDetails implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public ManageConcertDetails(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonArray jTable;
			try {
				// Concert rows travel in Song objects: venue as title, price and currency as
				// artist name, event date as source and affiliate link as data URI. A null table
				// sends no callback.
				jTable = getTable(back);
				if (jTable != null) {
					list = new ArrayList<>();
					for (int i = 0; i < jTable.size(); i++) {
						JsonObject jSong = jTable.get(i).getAsJsonObject();
						Song song = new Song();
						song.setTitle(jSong.get("venueName").getAsString());
						// Joined with one space, so a price "25" and currency "EUR" give "25 EUR".
						song.setArtistName(jSong.get("price").getAsString() + " " + jSong.get("currency").getAsString());
						song.setSource(jSong.get("eventDate").getAsString());
						song.setDataURI(jSong.get("affiliateLink").getAsString());
						list.add(song);
					}
					handler.updateList(list);
				}
			} catch (Exception e) {
				Log.e("JSON PARSING ERROR : ", "", e);
			}

		}
	}

	public static class ManageFollowed implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public ManageFollowed(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonArray jTable;
			try {
				// A null table makes jTable.size() throw, so a missing table is reported as null
				// like any parse error.
				jTable = getTable(back);
				list = new ArrayList<>();
				for (int i = 0; i < jTable.size(); i++) {
					JsonObject jSong = jTable.get(i).getAsJsonObject();
					Song song = new Song();
					song.setmediaUrl(jSong.get("imgUrl").getAsString());
					song.setArtistName(jSong.get("artistName").getAsString());
					list.add(song);
				}
				handler.updateList(list);
			} catch (Exception e) {
				handler.updateList(null);
				e.printStackTrace();
			}
		}
	}

	public static class ManageFriends implements ApiManager.OnResultCallback {

		private SongListHandler handler;
		private ArrayList<Song> list;

		public ManageFriends(SongListHandler handler) {
			this.handler = handler;
		}

		@Override
		public void OnResult(String back) {
			JsonArray jTable;
			try {
				// As with followed artists, a null table throws on size() and the handler receives
				// null.
				jTable = getTable(back);
				list = new ArrayList<>();
				for (int i = 0; i < jTable.size(); i++) {
					JsonObject jSong = jTable.get(i).getAsJsonObject();
					Song song = new Song();
					song.setArtistName(jSong.get("facebookName").getAsString());
					// The comparison ignores case, so "Facebook" also matches and gets
					// "&width=100" appended to the picture URL. Other providers keep the URL as
					// sent.
					if (jSong.get("principalProvider").getAsString().compareToIgnoreCase("facebook") == 0) {
						song.setmediaUrl(jSong.get("facebookPicture").getAsString() + "&width=" + 100);
					} else {
						song.setmediaUrl(jSong.get("facebookPicture").getAsString());
					}
					song.setGuid(jSong.get("id").getAsString());
					song.setSource(jSong.get("principalProvider").getAsString());
					list.add(song);

				}
				handler.updateList(list);
			} catch (Exception e) {
				handler.updateList(null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delegate interface for handling the returning list of songs.
	 */
	public interface SongListHandler {
		/**
		 * For the classes that report failures, a null list means the response could not be used,
		 * and an empty list means a valid response with no rows. Several classes only log on error
		 * and never call this.
		 */
		public void updateList(ArrayList<Song> list);
	}

	/**
	 * Delegate interface for handling the paging Youtube results.
	 */
	public interface YoutubeSongListHandler {
		/**
		 * ManageYoutube passes null for both arguments on failure. On success the token can still
		 * be null when no response to that instance has carried one.
		 */
		public void updateList(ArrayList<Song> list, String nextPageToken);
	}

	/**
	 * Delegate interface for handling the returning list of playlists.
	 */
	public interface PlaylistListHandler {
		public void updateList(ArrayList<Playlist> list);
	}
}
