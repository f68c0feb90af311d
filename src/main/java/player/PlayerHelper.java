/*
 * Static helpers that connect the UI, the ORMLite database and the bound playback service. The
 * play queue and each carousel are stored as playlists found by title. Their songs are read back
 * in ascending pos order through a raw join on the songtoplaylist link table, and each song is
 * then loaded by id. Play calls go through PlayerService, whose service is null until the binding
 * connects, so each play method shows the default error toast when the service is not available.
 */
package player;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.talrator.AndroidApp.R;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Playlist;
import model.Song;
import model.SongToPlaylist;
import utils.Consts;

public class PlayerHelper {
	
	
	private static final String LOG = "PLAYER HELPER";
	
	/**
	 * Appends a song to the stored queue, creating the queue playlist on first use, and then to
	 * the live player's queue if the service is bound. Database errors are only printed, and the
	 * live queue is still updated.
	 */
	public static void addToQueue(Context context, Song s)
	{
		DatabaseHelper dbh = DatabaseManager.getInstance(context).getHelper();
		Dao<Playlist, String> playlistDAO = dbh.getPlaylistDao();
		Playlist playlist;
		List<Playlist> playlists = new ArrayList<Playlist>();
		try {
			// The queue is the first playlist titled TALRATOR_QUEUE; any later playlists with that
			// title are ignored.
			playlists = playlistDAO.queryForEq("title", Consts.TALRATOR_QUEUE);
		
		if(playlists != null && !playlists.isEmpty()){
			playlist = playlists.get(0);
		}
		else{
			playlist = new Playlist();
			playlist.setTitle(Consts.TALRATOR_QUEUE);
			playlist.generateGuid();
			playlistDAO.create(playlist);
		}
		SongToPlaylist sp = new SongToPlaylist(playlist, s);
		//add the song to the database
		Dao<SongToPlaylist, String> songToPlaylistDAO = dbh.getSongToPlaylistDao();
		// The position is the current number of links for this playlist, so entries are numbered
		// from 0; with 3 songs queued, the new one gets pos 3.
		sp.setPos((int) songToPlaylistDAO.queryBuilder().where().eq("playlist", playlist).countOf());
		songToPlaylistDAO.create(sp);
		playlistDAO.update(playlist);
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Passes the application context, which becomes the binding context if this is the first
		// use of PlayerService.
		PlayAudio audiosrc = PlayerService.getInstance(context.getApplicationContext()).getService();
		if(audiosrc != null){
			audiosrc.addToQueue(s);
		}
	}
	
	/**
	 * Returns the stored queue in pos order, or null when no queue playlist exists; on a database
	 * error it returns whatever songs were loaded before the failure.
	 */
	public static ArrayList<Song> getPlayQueue(Context context)
	{
		DatabaseHelper dbh = DatabaseManager.getInstance(context).getHelper();
		Dao<Playlist, String> playlistDAO = dbh.getPlaylistDao();
		List<Playlist> playlists = new ArrayList<Playlist>();
		
		ArrayList<Song> ret = new ArrayList<Song>();
		
		try {
			playlists = playlistDAO.queryForEq("title", Consts.TALRATOR_QUEUE);
		
			if(playlists != null && !playlists.isEmpty()){
				Playlist playlist = playlists.get(0);
				Dao<Song, String> songDAO = dbh.getSongDao();

				   GenericRawResults<String[]> rawResults =
						   dbh.getSongDao().queryRaw("SELECT song.id FROM song INNER JOIN songtoplaylist WHERE song.id = songtoplaylist.song AND songtoplaylist.playlist = ?" +" ORDER BY pos ASC;", playlist.getGuid());

				   // page through the results
				   List<String[]> results = rawResults.getResults();
				   // Each row holds only song.id, so the inner loop adds one Song per row, looked
				   // up by that id.
				   for (String[] resultArray : results) {
				      for(String s : resultArray){
				    	  Song so = songDAO.queryForId(s);
				    	  ret.add(so);
				      }
				   }
			}
			else
			{
				ret = null;
			}
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Plays the entry at pos of the queue the service already holds.
	 */
	public static void playQueue(Context c, int pos)
	{
		PlayAudio audiosrc = PlayerService.getInstance(c).getService();
		if(audiosrc != null){
			audiosrc.playFromQueue(pos);
		}
		else{
			//ERROR PLAYING TRACK
			String default_error = c.getResources().getString(R.string.default_error);
			Toast.makeText(c,default_error, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Replaces the service queue with songs, starting at pos, and records playlistId in the
	 * service's playlistIdToContinue.
	 */
	public static void playQueueFromPlaylist(Context c, ArrayList<Song> songs, int pos, String playlistId)
	{
		PlayAudio audiosrc = PlayerService.getInstance(c).getService();
		if(audiosrc != null){
			audiosrc.playlistIdToContinue = playlistId;
			audiosrc.playThisQueue(songs, pos);
		}
		else{
			//ERROR PLAYING TRACK
			String default_error = c.getResources().getString(R.string.default_error);
			Toast.makeText(c,default_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Works like playQueueFromPlaylist but clears playlistIdToContinue, so the new queue is linked
	 * to no playlist.
	 */
	public static void playQueue(Context c, ArrayList<Song> songs, int pos)
	{
		PlayAudio audiosrc = PlayerService.getInstance(c).getService();
		if(audiosrc != null){
			Log.d("handle playlist queue", "normal play queue");
			audiosrc.playlistIdToContinue = null;
			audiosrc.playThisQueue(songs, pos);
		}
		else{
			//ERROR PLAYING TRACK
			String default_error = c.getResources().getString(R.string.default_error);
			Toast.makeText(c,default_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Loads the songs of carousel number carouselNb, whose playlist title is CAROUSEL_PLAYLIST
	 * followed by the number, e.g. 2 gives YZ_CAROUSEL_PL_2. Returns null when no such playlist
	 * exists.
	 */
	public static ArrayList<Song> getCarouselSongs(Context context, int carouselNb)
	{
		DatabaseHelper dbh = DatabaseManager.getInstance(context).getHelper();
		Dao<Playlist, String> playlistDAO = dbh.getPlaylistDao();
		List<Playlist> playlists = new ArrayList<Playlist>();
		
		ArrayList<Song> ret = new ArrayList<Song>();
		
		try {
			try{
				// Any query failure is swallowed and leaves playlists empty, so the method logs
				// and returns null.
				playlists = playlistDAO.queryForEq("title", Consts.CAROUSEL_PLAYLIST+carouselNb);
			}catch(Exception ee)
			{
				
			}
		
			if(playlists.isEmpty()){
				Log.e(LOG, "CAROUSEL PLAYLIST DOES NOT EXIST...");
				ret = null;
			}
			else{
				Playlist playlist = playlists.get(0);
				Dao<Song, String> songDAO = dbh.getSongDao();

				   GenericRawResults<String[]> rawResults =
						   dbh.getSongDao().queryRaw("SELECT song.id FROM song INNER JOIN songtoplaylist WHERE song.id = songtoplaylist.song AND songtoplaylist.playlist = ?" +" ORDER BY pos ASC;", playlist.getGuid());

				   // page through the results
				   List<String[]> results = rawResults.getResults();
				   for (String[] resultArray : results) {
				      for(String s : resultArray){
				    	  Song so = songDAO.queryForId(s);
				    	  ret.add(so);
				      }
				   }
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

}
