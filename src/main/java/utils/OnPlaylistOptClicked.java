/*
 * Handles a tap on a playlist's options button with a four-choice dialog: rename, delete, share,
 * or download for offline. Rename and delete call the API and, on a non-null response, update the
 * shared playlist list at pos and refresh the adapter. The offline download is limited to VIP
 * users. It makes sure the playlist is stored locally, fetches its songs from the API, and
 * DownloadList starts each download and links the song to the playlist in one database batch.
 */
package utils;

import adapters.PlaylistArrayAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.DownloadFileFromLink;
import api.NetworkHelper;

import com.j256.ormlite.dao.Dao;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SettingsActivity;

import db.DatabaseHelper;
import db.DatabaseManager;
import db.SaveSongToDB;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import model.Playlist;
import model.Song;
import model.SongToPlaylist;

public class OnPlaylistOptClicked implements View.OnClickListener {
	private Context context;
    private Playlist playlist;
    /**
     * Index of this playlist in playlists; rename and delete write to this slot, so it must still
     * match when the API responds.
     */
    private int pos;
    private ArrayList<Playlist> playlists;
    private PlaylistArrayAdapter plAdapter;
    private static String LOG = "DOWNLOAD PLAYLIST";
    
    
	public OnPlaylistOptClicked(Context c, Playlist playlist, int pos, ArrayList<Playlist> playlistArray, PlaylistArrayAdapter adapter) {
		this.context = c;
		this.playlist = playlist;
		this.pos = pos;
		this.playlists = playlistArray;
		this.plAdapter = adapter;
	}
	
	private String strFromContext(int id) {
		return this.context.getResources().getString(id);
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strFromContext(R.string.playlist_options_title));
		// The order of these labels must match the case numbers in the switch below.
		CharSequence[] options = {
				strFromContext(R.string.playlist_rename),
				strFromContext(R.string.playlist_delete),
				strFromContext(R.string.playlist_share),
				strFromContext(R.string.playlist_go_offline)
		};
		builder.setItems(options, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            	   Log.v("PLAYLIST = ", playlist.toString());
		            	   switch (which)
		            	   {
		            	   case 0:
		            		   renamePlaylist();
		            		   break;
		            	   case 1:
		            		   deletePlaylist();
		            		   break;
		            	   case 2:
		            		   sharePlaylist(playlist.getGuid());
		            		   break;
		            	   case 3:
		            		   downloadPlaylist();
		            		   break;
		            	   default:
		            		   break;
		            	   }
		            	  dialog.dismiss();
		              }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void downloadPlaylist() {
		context.getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
		// Non-VIP users only get the premium prompt; nothing is stored or downloaded.
		final boolean isUserVIP = User.getInstance().isUserVip();
		if (isUserVIP == false) {
			SettingsActivity.becomePremiumPopup(context);
		}
		else {
			DatabaseHelper DBhelper = DatabaseManager.getInstance(context).getHelper();
			Log.d(LOG, "Got DbHelper");
			final Dao<Playlist, String> playlistDao = DBhelper.getPlaylistDao();
			Playlist pl;
			try {
				Log.d(LOG, "doing queryForId");
				// Both branches fetch the same song range; they differ only in whether the
				// playlist row is created locally first.
				pl = playlistDao.queryForId(playlist.getGuid());
				if (pl != null) {
					String adding_songs = context.getResources().getString(R.string.playlist_adding_songs);
					Toast.makeText(context, adding_songs, Toast.LENGTH_SHORT).show();
					Log.d(LOG, "Adding nnon sync songs to playlist");
					ApiManager.GetPlaylistById(context, new ApiResults.ManagePlaylists(
							new DownloadList(context, playlist)),
							User.getInstance(),
							playlist.getGuid(),
							0,
							1000);
				}
				else {
					String pl_str = context.getResources().getString(R.string.playlist_making1);
					String pl_str2 = context.getResources().getString(R.string.playlist_making2);
					Toast.makeText(this.context, pl_str + " " + playlist.getTitle() + " " + pl_str2, Toast.LENGTH_SHORT).show();
					// The row is stored before the songs are fetched, so the local playlist exists
					// when DownloadList inserts its links.
					playlistDao.create(playlist);
					ApiManager.GetPlaylistById(context, new ApiResults.ManagePlaylists(
							new DownloadList(context, playlist)),
							User.getInstance(),
							playlist.getGuid(),
							0,
							1000);
				}
			} catch (SQLException e) {
				// A database error is only logged; the user sees no message.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(context, "An error occured. Cannot get playlist now.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A song counts as offline only if its file exists and is larger than 102400 bytes (100 KiB).
	 * A 50000-byte partial file returns false. A true result also records the file path as the
	 * song's offline URI.
	 */
	public static boolean isSongOffline(Song s) {
        File file = DownloadFileFromLink.getPathFile(s.getFileName());
        if (file != null && file.exists() && file.length() > 102400) {
        	s.setOfflineDataURI(file.getAbsolutePath());
            return true;
        }
        else {
            return false;
        }
    }
	
	private void renamePlaylist() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(strFromContext(R.string.playlist_rename_title));
		alert.setMessage(strFromContext(R.string.playlist_rename_playlist));
		final EditText input = new EditText(context);
		input.setText(playlist.getTitle());
		input.setSelection(input.length());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			input.getText().toString();
			
			ApiManager.RenamePlaylist(
					context,
					new ApiManager.OnResultCallback() {
						@Override
						public void OnResult(String json) {
							// A null response is treated as failure: the title, list and adapter
							// stay unchanged and no toast is shown.
							if (json != null)
							{
								String pl_str = context.getResources().getString(R.string.playlist_renamed);
								Toast.makeText(context, pl_str, Toast.LENGTH_SHORT).show();
								// The new title is read from the field again when the response
								// arrives, not when Ok was pressed.
								playlist.setTitle(input.getText().toString());
								playlists.set(pos, playlist);
								plAdapter.notifyDataSetChanged();
							}
						}
					},
					playlist,
					input.getText().toString(),
					User.getInstance()
			);
			}
		});

		alert.setNegativeButton(strFromContext(R.string.button_cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}
	
	private void deletePlaylist() {
		ApiManager.RemovePlaylist(
				context,
				new ApiManager.OnResultCallback() {
					@Override
					public void OnResult(String json) {
						if (json != null)
						{
							Log.v("Playlist deleted ?", json);
							String pl_str = context.getResources().getString(R.string.playlist_deleted);
							Toast.makeText(context, pl_str, Toast.LENGTH_SHORT).show();
							// Guards the removal in case the list shrank since this listener was
							// made and pos no longer points inside it.
							if (playlists.size() > 0 && pos < playlists.size()) {
								playlists.remove(pos);
								plAdapter.notifyDataSetChanged();
							}
						}
					}
				},
				this.playlist,
				User.getInstance()
			);
	}
	
	private void sharePlaylist(String playlistId)
    {
        // Shares a plain-text message with the playlist title and a link ending in the playlist
        // id, through whatever app the user picks for ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String yzLink = "www.tunesite.example/?";
        yzLink += "id=";
        yzLink += playlistId;
        sendIntent.putExtra(Intent.EXTRA_TEXT, "#nowplaying [" + this.playlist.getTitle() + "] on TUNESITE.example.\n\nPlay now: " + yzLink);
        sendIntent.setType("text/plain");
		context.startActivity(sendIntent);
    }
	
	/**
	 * Receives the fetched song list and turns it into offline downloads plus song-to-playlist
	 * links.
	 */
	private class DownloadList implements ApiResults.SongListHandler {
    	private Context context;
    	private Playlist playlist;
    	
    	public DownloadList(Context c, Playlist pl) {
    		context = c;
    		playlist = pl;
    	}
    	/**
    	 * For each song: stop if storage is short, start its download, and record the link only if
    	 * the download call returned true.
    	 */
    	private void doInserts(Dao<SongToPlaylist, String> songToPlayListDao, ArrayList<Song> list) {
    		SongToPlaylist link;
    		
    		String pl_str = context.getResources().getString(R.string.playlist_download);
    		Toast.makeText(context, pl_str, Toast.LENGTH_SHORT).show();
    		for(Song s: list) {
    			Log.v("link finder", "doInserts " + s.getTitle());
    			// break, not continue: once space runs out, every remaining song in the list is
    			// skipped.
    			if (DownloadFileFromLink.enoughSpace(context) == false) {
    				Toast.makeText(context, context.getResources().getString(R.string.limit_cache), Toast.LENGTH_SHORT).show();
    				break;
    			}
    			// The result is only logged, but the call also sets the offline URI on songs
    			// already on disk.
    			if (isSongOffline(s)) {
    				Log.v("link finder", "Song already exists");
    				Log.v("Song already exists", "Song already exists");
                }
    			else {
    				Log.v("link finder", "Song does not already exists");
    				Log.v("Song already exists", "Song does not already exists");
    			}
                final String uri = s.getDataURI();
                // Songs without a data URI go through the NetworkHelper overload that takes only
                // the song; songs with one download it directly, silently.
                if (uri == null || uri.isEmpty() == true) {
                	Log.v("link finder", "call download link and is it false ?");
                	if (NetworkHelper.DownloadLink(context, s, true) == false) {
                		Log.v("link finder", "doInserts uri is empty");
                		continue;
                	}
                } else {
                	Log.v("link finder", "call download link and is it true ?");
                	if (NetworkHelper.DownloadLink(new SaveSongToDB(context, s, true), context, uri, s.getFileName(), s) == false) {
                		Log.v("link finder", "doInserts uri is not empty");
                		continue;
                	}
                }
    			
                // The link is written only after the download was accepted; an SQL error here is
                // logged and the loop goes on with the next song.
                link = new SongToPlaylist(playlist, s);
                try {
					songToPlayListDao.createOrUpdate(link);
				} catch (SQLException e) {
					e.printStackTrace();
				}
    		}
    	}
		@Override
		public void updateList(final ArrayList<Song> list) {
			if (list != null) {
				final Dao<SongToPlaylist, String> songToPlayListDao;
				DatabaseHelper DBhelper = DatabaseManager.getInstance(context).getHelper();
				songToPlayListDao = DBhelper.getSongToPlaylistDao();
				
				try {
					Log.d(LOG, "CALL BATCH");
					songToPlayListDao.callBatchTasks(new Callable<Void>() {
					  @Override
					  public Void call() throws Exception {
						  doInserts(songToPlayListDao, list);
					    return null;
					  }
					});
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, context.getResources().getString(R.string.default_error), Toast.LENGTH_SHORT).show();
				}
				Log.d(LOG, "DONE");
			}
			
			
		}
    }
}
