/*
 * Builds and runs the options menu for one song in a list, opened when the song's options control
 * is clicked. onClick either builds a label list or uses one given through setOptions, shows it in
 * an AlertDialog, and picks the action by comparing the chosen label with localized strings, so
 * the labels also act as action keys. All actions share the song, its index in songsArray, and the
 * adapter showing that list; the playlist, history and recycle actions change songsArray and
 * refresh the adapter. Server work goes through ApiManager with callbacks that show toasts or
 * further dialogs. The flags set by inHistory, artistOpt and setOptions must be set before the
 * first click to change the menu and the share and recycle behaviour.
 */
package utils;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.NetworkHelper;

import com.facebook.widget.FacebookDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;
import com.talrator.AndroidApp.MainActivity;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SearchActivity;
import com.talrator.AndroidApp.SettingsActivity;

import db.DatabaseManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Playlist;
import model.Song;

import player.PlayerHelper;

public class OnSongOptClicked implements View.OnClickListener {

	private Context context;
	private Song song;
	/**
	 * Index of song in songsArray; play uses it as the start index, and the remove and recycle
	 * actions use it to change the list.
	 */
	private int pos;
	/**
	 * Stays null until setOptions or the first click; once onClick builds it, the array is kept,
	 * so later clicks show the same labels even if login state or the song's playlist has changed.
	 */
	private CharSequence[] options;
	private SongListArrayAdapter adapter;
	private ArrayList<Song> songsArray;
	private ProgressDialog progress;
	/**
	 * Refilled by ShowPlaylists each time the list arrives; the chooser dialog reads it back with
	 * which - 1.
	 */
	private ArrayList<Playlist> playlists;
	private boolean artistOpt;
	private boolean inHistory;
	private boolean fromPlayer;
	/**
	 * Used only by recycleSongFromPlayer; recycleSong builds its own callback instead.
	 */
	private RecycledSong callback;

	/**
	 * Every flag starts false and options stays null, so the first click builds the default menu.
	 */
	public OnSongOptClicked(Context c, Song s, int pos,
			ArrayList<Song> songsArray, SongListArrayAdapter adapter) {
		context = c;
		song = s;
		this.pos = pos;
		this.songsArray = songsArray;
		this.adapter = adapter;
		artistOpt = false;
		inHistory = false;
		fromPlayer = false;
	}

	/**
	 * Must be set before a recycle from the player menu, since recycleSongFromPlayer passes this
	 * callback on as it is.
	 */
	public void setCallback(RecycledSong callback) {
		this.callback = callback;
	}

	/**
	 * Adds the delete-from-history item; it has to be called before the first click because the
	 * built menu is kept.
	 */
	public void inHistory() {
		inHistory = true;
	}

	/**
	 * Makes both share actions send an artist link built from the artist name instead of a link
	 * for the song, e.g. "Daft Punk" gives "artist=Daft_Punk".
	 */
	public void artistOpt() {
		artistOpt = true;
	}

	/**
	 * Prefers the album artist name and falls back to the artist name when it is null or empty;
	 * the same name goes to the ManageArtist result handler and to the request.
	 */
	private void openFicheArtist() {
		Log.v("ficheartiste", "trying to open " + song.getAlbumArtistName());
		if (song.getAlbumArtistName() != null
				&& !song.getAlbumArtistName().isEmpty()) {
			ApiManager.getArtistInfo(context, new SearchActivity.ManageArtist(context, song
					.getAlbumArtistName()), song.getAlbumArtistName());
		} else {
			ApiManager.getArtistInfo(context, new SearchActivity.ManageArtist(context, song
					.getArtistName()), song.getArtistName());
		}
	}

	/**
	 * Replaces the default menu and sends recycle through recycleSongFromPlayer. Only labels equal
	 * to the matching R.string texts trigger an action; any other label just closes the dialog.
	 */
	public void setOptions(CharSequence[] opt) {
		options = opt;
		fromPlayer = true;
	}

	private String strFromContext(int id) {
		return context.getResources().getString(id);
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strFromContext(R.string.song_options_title));
		// The default menu is built only when no list was given.
		if (options == null) {
			List<String> listItems = new ArrayList<String>();
			listItems.add(strFromContext(R.string.song_options_artist_info));
			listItems.add(strFromContext(R.string.song_options_add_to_playlist));
			// The recycle, rename, delete and reorder entries need the song to be in a playlist, a
			// connected user, and a DB id other than "-1"; a song with no playlist only logs.
			if (song.getPlaylistForOpt() == null) {
				Log.v("rien", "rien");
			} else if (User.getInstance().isConnected() && !song.getDbId().equals("-1")) {
				listItems
						.add(strFromContext(R.string.song_options_recycle));
				listItems
						.add(strFromContext(R.string.song_options_rename_from_playlist));
				listItems
						.add(strFromContext(R.string.song_options_delete_from_playlist));
				listItems
						.add(strFromContext(R.string.song_options_reorder_in_playlist));
			}
			listItems
					.add(strFromContext(R.string.song_options_add_to_queue));
			listItems.add(strFromContext(R.string.song_options_share));
			listItems
					.add(strFromContext(R.string.song_options_share_facebook));
			listItems.add(strFromContext(R.string.song_options_play));
			if (inHistory) {
				listItems
						.add(strFromContext(R.string.song_options_delete_from_history));
			}
			options = listItems.toArray(new CharSequence[listItems.size()]);
		}
		// The action is chosen by string equality, not by index, so label order doesn't matter,
		// but the strings must match the resource texts exactly.
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (options[which]
						.equals(strFromContext(R.string.song_options_artist_info))) {
					openFicheArtist();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_share_facebook))) {

					// Maps the source to a link parameter: youtube gives sid, exfm gives scid with
					// an EXFM_ prefix, soundcloud gives scid, and the three drive sources give
					// fsid. Sources are compared ignoring case, so "SoundCloud" with guid 123
					// gives "scid=123". A null or unknown source searches YouTube for "artist
					// title" and shares the first hit.
					String src = song.getSource();
					if (artistOpt) {
						shareFacebook("artist="
								+ song.getArtistName().replace(' ', '_'));
						return;
					} else if (src == null) {
						String search = song.getArtistName() + " "
								+ song.getTitle();
						try {
							ApiManager.searchYoutube(context,
									new ApiResults.ManageYoutube(
											new ManageYoutubeShareFacebook()),
									search, "relevance", "1", null);
						} catch (UnsupportedEncodingException e) {
							// If the search text can't be encoded, the trace is printed and
							// nothing is shared.
							e.printStackTrace();
						}
					} else if (src.compareToIgnoreCase("youtube") == 0) {
						shareFacebook("sid=" + song.getGuid());
					} else if (src.compareToIgnoreCase("exfm") == 0) {
						shareFacebook("scid=EXFM_" + song.getGuid());
					} else if (src.compareToIgnoreCase("soundcloud") == 0) {
						shareFacebook("scid=" + song.getGuid());
					} else if (src.compareToIgnoreCase("dropbox") == 0
							|| src.compareToIgnoreCase("googledrive") == 0
							|| src.compareToIgnoreCase("skydrive") == 0) {
						shareFacebook("fsid=" + song.getGuid());
					} else {
						String search = song.getArtistName() + " "
								+ song.getTitle();
						try {
							ApiManager.searchYoutube(context,
									new ApiResults.ManageYoutube(
											new ManageYoutubeShareFacebook()),
									search, "relevance", "1", null);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_share))) {
					// Uses the same source-to-parameter mapping as the Facebook branch, but goes
					// through shareSong's chooser. The artist branch sends one plain-text intent
					// with no chooser.
					String src = song.getSource();
					if (artistOpt) {

						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						String yzLink = "http://music.example/?artist=";
						// Spaces become underscores, so the artist name fits in one query value.
						yzLink += song.getArtistName().replace(' ', '_');
						sendIntent.putExtra(Intent.EXTRA_TEXT, yzLink);
						sendIntent.setType("text/plain");
						context.startActivity(sendIntent);
						return;

					} else if (src == null) {
						String search = song.getArtistName() + " "
								+ song.getTitle();
						try {
							ApiManager.searchYoutube(context,
									new ApiResults.ManageYoutube(
											new ManageYoutubeShare()), search,
									"relevance", "1", null);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (src.compareToIgnoreCase("youtube") == 0) {
						shareSong("sid", song.getGuid());
					} else if (src.compareToIgnoreCase("exfm") == 0) {
						shareSong("scid", "EXFM_" + song.getGuid());
					} else if (src.compareToIgnoreCase("soundcloud") == 0) {
						shareSong("scid", song.getGuid());
					} else if (src.compareToIgnoreCase("dropbox") == 0
							|| src.compareToIgnoreCase("googledrive") == 0
							|| src.compareToIgnoreCase("skydrive") == 0) {
						shareSong("fsid", song.getGuid());
					} else {
						String search = song.getArtistName() + " "
								+ song.getTitle();
						try {
							ApiManager.searchYoutube(context,
									new ApiResults.ManageYoutube(
											new ManageYoutubeShare()), search,
									"relevance", "1", null);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_add_to_queue))) {
					PlayerHelper.addToQueue(context, song);
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_play))) {
					// The context must implement ActivityCanPlay, or the cast throws. The whole
					// list and pos are passed, so playback starts at this song within its list.
					Log.v("onsongopt", "play?");
					((ActivityCanPlay) context).tellActivityToPlayMusic(
							songsArray, pos);
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_add_to_playlist))) {
					addSongToPlaylist();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_rename_from_playlist))) {
					renameSongFromPlaylist();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_delete_from_playlist))) {
					removeSongFromPlaylist();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_delete_from_history))) {
					removeSongFromHistory();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_reorder_in_playlist))) {
					reorderPlaylist();
				} else if (options[which]
						.equals(strFromContext(R.string.song_options_recycle))) {
					// Menus given by setOptions use the stored callback; the default menu builds a
					// callback that writes the result back into songsArray.
					if (fromPlayer)
						recycleSongFromPlayer();
					else
						recycleSong();
				} else if (options[which]
						.equals(strFromContext(R.string.album_go_offline))) {
					// Reachable only from a menu given by setOptions, since the default menu never
					// adds this label.
					downloadAlbum();
				}
				// Reached after every action except the two artist share branches, which return
				// first.
				dialog.dismiss();
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Asks for album details by album artist name and artist name; AlbumDownloader handles the
	 * returned tracks.
	 */
	private void downloadAlbum() {
		Log.d("download album",
				"download album" + song.getAlbumArtistName() + " - "
						+ song.getArtistName());
		ApiManager.GetArtistAlbumDetails(context,
				new ApiResults.ManageSongTracks(new AlbumDownloader()),
				song.getAlbumArtistName(), song.getArtistName());
	}

	/**
	 * Deletes the offline file first and then the row keyed by guid. An SQLException is only
	 * printed, and it skips the adapter refresh.
	 */
	private void removeSongFromOffline(Song song) {

		Dao<Song, String> songDao = DatabaseManager.getInstance(context)
				.getHelper().getSongDao();
		Log.v("REMOVING SONG FROM OFFLINE MODE :", song.getGuid());
		try {
			Log.v("SONG PATH", song.getOfflineDataURI());
			File file = new File(song.getOfflineDataURI());
			file.delete();
			songDao.deleteById(song.getGuid());
			adapter.notifyDataSetChanged();

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	private void reorderPlaylist() {
		adapter.showReorder(true);
	}

	/**
	 * The song and the stored callback go to RecycleDialog, which decides what happens with the
	 * chosen song.
	 */
	private void recycleSongFromPlayer() {
		RecycleDialog dialog = new RecycleDialog();
		dialog.setCallback(callback);
		dialog.setSong(song);
		dialog.show(((Activity) context).getFragmentManager(), "Recycle");
	}

	/**
	 * RecycleDialog lets the user pick a replacement song s, and RecyclePlaylist sends both songs.
	 * A "-1" reply shows the already-exists toast. Any other non-null reply is taken as s's new DB
	 * id, and s replaces the song at pos. A null reply changes nothing.
	 */
	private void recycleSong() {
		RecycleDialog dialog = new RecycleDialog();
		RecycledSong callback = new RecycledSong() {
			public void songSelected(final Song s) {
				ApiManager.RecyclePlaylist(context,
						new ApiManager.OnResultCallback() {
							public void OnResult(String json) {
								if (json != null) {
									if (json.contentEquals("-1")) {
										String pl_str = context
												.getResources()
												.getString(
														R.string.playlist_already_exist);
										Toast.makeText(context, pl_str,
												Toast.LENGTH_SHORT).show();
									} else if (songsArray.size() > pos) {// if not deleted since now
										s.setDbId(json);
										songsArray.set(pos, s);
										adapter.notifyDataSetChanged();

									}
								}
							}
						}, song, s, User.getInstance());
			}
		};

		dialog.setCallback(callback);
		dialog.setSong(song);
		dialog.show(((Activity) context).getFragmentManager(), "Recycle");
	}

	/**
	 * Sends the removal, then removes the song locally at once without waiting for the reply; the
	 * toast appears only for a non-null reply, and a failed request leaves the local removal in
	 * place.
	 */
	private void removeSongFromPlaylist() {
		ApiManager.RemoveSongInPlaylist(context,
				new ApiManager.OnResultCallback() {
					public void OnResult(String json) {
						if (json != null) {
							String pl_str = context.getResources().getString(
									R.string.deleted_song);
							Toast.makeText(context, pl_str, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, song, song.getPlaylistForOpt(), User.getInstance());
		songsArray.remove(pos);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Works like playlist removal: the local list loses the song before the server answers.
	 */
	private void removeSongFromHistory() {
		ApiManager.deleteFromListenHistory(context,
				new ApiManager.OnResultCallback() {
					public void OnResult(String json) {
						if (json != null) {
							String pl_str = context.getResources().getString(
									R.string.deleted_song);
							Toast.makeText(context, pl_str, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, song, User.getInstance());
		songsArray.remove(pos);
		adapter.notifyDataSetChanged();
	}

	private void renameSongFromPlaylist() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(strFromContext(R.string.song_options_rename_song_title));
		alert.setMessage(strFromContext(R.string.song_options_rename_song_message));

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		// Prefilled as "artist - title", the format that the split below expects.
		input.setText(song.getArtistName() + " - " + song.getTitle());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Empty input does nothing. The server request and the local rename run together,
				// so the row shows the new names even if the request fails.
				if (value.length() != 0) {
					ApiManager.RenameSongInPlaylist(context,
							new ApiManager.OnResultCallback() {
								public void OnResult(String json) {
									if (json != null) {
										String pl_str = context
												.getResources()
												.getString(
														R.string.renamed_song);
										Toast.makeText(context, pl_str,
												Toast.LENGTH_SHORT).show();
									}
								}
							}, song, value, User.getInstance());
					// Splits on the first " - ", as prefilled: "Abc - Def" gives artist "Abc" and
					// title "Def", and a dash inside a name stays ("Saint-Germain Rain"). Text with
					// no " - " sets both fields to the same string.
					String[] names = value.split(" - ", 2);
					song.setArtistName(names[0].trim());
					if (names.length > 1) {
						song.setTitle(names[1].trim());
					} else {
						song.setTitle(names[0].trim());
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

		alert.setNegativeButton(strFromContext(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * A dialog that can't be cancelled: the positive button opens MainActivity and the negative
	 * button only closes it.
	 */
	private void needToConnect() {
		AlertDialog.Builder mustLoginDialog = new AlertDialog.Builder(context);
		mustLoginDialog
				.setMessage(
						context.getResources().getString(
								R.string.yz_must_connect))
				.setCancelable(false)
				.setPositiveButton(strFromContext(R.string.button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(context,
										MainActivity.class);
								context.startActivity(intent);
							}
						})
				.setNegativeButton(strFromContext(R.string.button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create().show();
	}

	/**
	 * Needs a logged-in user; the progress dialog stays up until ShowPlaylists receives the reply.
	 */
	private void addSongToPlaylist() {
		if (!User.getInstance().isConnected()) {
			needToConnect();
		} else {
			progress = new ProgressDialog(context);
			progress.show();
			ApiManager.GetUserPlaylistsList(context, new ShowPlaylists(),
					User.getInstance().getId());
		}
	}

	/**
	 * Builds a chooser with "new playlist" at index 0 and the playlist titles after it, so item
	 * which maps to playlists.get(which - 1). For example, three playlists give four items, and
	 * tapping item 2 picks playlists.get(1).
	 */
	private class ShowPlaylists implements ApiManager.OnResultCallback {
		public void OnResult(String json) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			playlists = new ArrayList<Playlist>();
			try {
				// Any IllegalArgumentException from dismissing the progress dialog is ignored, so
				// the reply is still handled.
				progress.dismiss();
			} catch (IllegalArgumentException e) {
			}
			try {
				JsonArray jPlaylists = ApiResults.getTable(json);
				// A null table leaves only the new-playlist item.
				if (jPlaylists != null) {
					playlists.addAll(Arrays.asList(gson.fromJson(jPlaylists,
							Playlist[].class)));
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(strFromContext(R.string.song_options_title));

				CharSequence[] items = new CharSequence[playlists.size() + 1];
				items[0] = strFromContext(R.string.song_options_new_playlist_title);
				for (int i = 0; i < playlists.size(); i++) {
					items[i + 1] = playlists.get(i).getTitle();
				}

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (which == 0) {
								addNewPlaylist();
							} else {
								// The playlist's item count is passed as the position value.
								addSongToPlaylist(
										playlists.get(which - 1).getTitle(),
										playlists.get(which - 1).getNbItems());
							}
						} catch (Exception e) {
						}
						dialog.dismiss();
					}

				});
				AlertDialog dialog = builder.create();
				dialog.show();

			} catch (Exception e) {
				String pl_str = context.getResources().getString(
						R.string.default_error);
				Toast.makeText(context, pl_str, Toast.LENGTH_SHORT).show();
				Log.e("JSON PARSING ERROR : ", "", e);
			}

		}
	}

	/**
	 * The pos parameter hides the field: here it is the playlist position value (the item count,
	 * or 0 for a new playlist). A song with a usable source is added directly. Otherwise YouTube
	 * is searched for "artist - title", and the first hit is added in its place.
	 */
	private void addSongToPlaylist(final String playlistTitle, final int pos) {
		String title = song.getArtistName() + " - " + song.getTitle();
		Log.v("WILL ADD SONG TO PLAYLIST : ", "song = " + song.toString());
		Log.v("WILL ADD SONG TO PLAYLIST : ", "pos = " + String.valueOf(pos));

		// Null, empty, "web" and "local" sources count as unusable. These checks are case
		// sensitive, unlike the share comparisons.
		if (song.getSource() != null && !song.getSource().contentEquals("")
				&& !song.getSource().contentEquals("web")
				&& !song.getSource().contentEquals("local")) {
			ApiManager.AddSongToPlaylist(context,
					new ApiManager.OnResultCallback() {
						public void OnResult(String json) {
							if (json == null) {
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.default_error),
										Toast.LENGTH_SHORT).show();
							} else {
								String pl_str = context.getResources()
										.getString(R.string.playlist_success);
								// "-1" means the song is already in that playlist.
								if (json.contentEquals("-1")) {
									pl_str = context
											.getResources()
											.getString(
													R.string.playlist_already_exist);
								}
								Toast.makeText(context, pl_str,
										Toast.LENGTH_SHORT).show();
								Log.v("ADDED SONG TO PLAYLIST : ",
										"song dataURI : " + song.getDataURI());
							}
						}
					}, song, playlistTitle, User.getInstance(), pos);
		} else {
			// No usable remote source: look the song up on YouTube first
			try {
				// Searches with a null order and one result, while the share searches pass
				// "relevance".
				ApiManager.searchYoutube(context,
						new ApiResults.ManageYoutube(new ApiResults.SongListHandler() {
							public void updateList(ArrayList<Song> list) {
								if (list != null && !list.isEmpty()) {
									Song s = list.get(0);
									// Keeps the original's media URL on the found song when one is
									// set.
									if (song.getmediaUrl() != null)
										s.setmediaUrl(song.getmediaUrl());
									ApiManager
											.AddSongToPlaylist(
													context,
													new ApiManager.OnResultCallback() {
														public void OnResult(
																String json) {
															Log.v("ADDED SONG TO PLAYLIST : ",
																	"json = "
																			+ json);
															// null is a failed request; "-1" a song already there.
															Toast.makeText(
																	context,
																	json == null ? context.getResources().getString(R.string.default_error)
																			: json.contentEquals("-1") ? context.getResources().getString(R.string.playlist_already_exist)
																			: "Added song to playlist",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}, s, playlistTitle,
													User.getInstance(), pos);
								} else {
									// No search results means nothing is added, and an error toast
									// is shown.
									String pl_str = context
											.getResources()
											.getString(
													R.string.playlist_song_error);
									Toast.makeText(context, pl_str,
											Toast.LENGTH_SHORT).show();
								}
							}
						}), title, null, "1", null);
			} catch (UnsupportedEncodingException e1) {
				String pl_str = context.getResources().getString(
						R.string.playlist_song_error);
				Toast.makeText(context, pl_str, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The typed name goes to addSongToPlaylist as the playlist title with position 0; empty input
	 * does nothing.
	 */
	private void addNewPlaylist() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(strFromContext(R.string.song_options_new_playlist_title));
		alert.setMessage(strFromContext(R.string.song_options_new_playlist_message));

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (value.length() != 0) {
					addSongToPlaylist(value, 0);
				}
			}
		});

		alert.setNegativeButton(strFromContext(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Needs an Activity context. When the share dialog can't be presented, nothing happens and no
	 * fallback is shown.
	 */
	private void shareFacebook(String url) {

		if (FacebookDialog
				.canPresentShareDialog(context,
						FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					(Activity) context)
					.setLink("http://music.example/?" + url)
					.build();
			shareDialog.present();
		}

	}

	/**
	 * Builds one identical send intent for each matching text activity except the Facebook app.
	 * Each holds "#nowplaying [title - artist]" and a link ending in param=id, e.g. "scid" and
	 * "EXFM_42" give "?scid=EXFM_42". The first intent becomes the chooser's main intent and the
	 * rest are its initial intents, so at least one non-Facebook target must exist, or remove(0)
	 * throws IndexOutOfBoundsException.
	 */
	private void shareSong(String urlParam, String songId) {
		List<Intent> targets = new ArrayList<Intent>();
		Intent template = new Intent(Intent.ACTION_SEND);
		template.setType("text/plain");
		List<ResolveInfo> resolveInfos = context.getPackageManager()
				.queryIntentActivities(template, 0);
		// Offer every text share target except the Facebook app
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (!resolveInfo.activityInfo.packageName
					.equals("com.facebook.katana")) {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				String yzLink = "http://music.example/?";
				yzLink += urlParam + "=";
				yzLink += songId;
				sendIntent.putExtra(Intent.EXTRA_TEXT, "#nowplaying ["
						+ song.getTitle() + " - " + song.getArtistName()
						+ "] on MUSIC.example.\n\n" + "Play now: " + yzLink);
				targets.add(sendIntent);
			}
		}
		Intent chooser = Intent.createChooser(targets.remove(0),
				context.getString(R.string.song_options_share));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targets.toArray(new Parcelable[] {}));
		context.startActivity(chooser);
	}

	/**
	 * Shares the first search result as a YouTube sid link; a null or empty result shares nothing.
	 */
	private class ManageYoutubeShare implements ApiResults.SongListHandler {

		@Override
		public void updateList(ArrayList<Song> list) {
			if (list != null && !list.isEmpty())
				shareSong("sid", list.get(0).getGuid());
		}
	}

	/**
	 * Same as ManageYoutubeShare, but shares through the Facebook dialog.
	 */
	private class ManageYoutubeShareFacebook implements ApiResults.SongListHandler {

		@Override
		public void updateList(ArrayList<Song> list) {
			if (list != null && !list.isEmpty())
				shareFacebook("sid=" + list.get(0).getGuid());
		}
	}

	/**
	 * A null list does nothing. A user who isn't VIP gets the premium popup and nothing downloads.
	 * A VIP user gets a toast, and then each track not already offline is downloaded.
	 */
	private class AlbumDownloader implements ApiResults.SongListHandler {

		@Override
		public void updateList(ArrayList<Song> list) {
			if (list != null) {
				if (!User.getInstance().isUserVip())
					SettingsActivity.becomePremiumPopup(context);
				else {
					Toast.makeText(context,
							context.getString(R.string.album_download),
							Toast.LENGTH_SHORT).show();
					for (Song s : list) {
						if (!OnPlaylistOptClicked.isSongOffline(s))
							NetworkHelper.DownloadLink(context, s);
					}
				}
			}
		}
	}

}
