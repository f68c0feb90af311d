/*
 * Binds a list of Song objects to list rows showing title, artist, length, source, artwork and
 * per-row controls. Which controls appear depends on the mode set through setType, on reorder
 * mode, on the highlighted position, and on each song's offline and download state. Rows are
 * recycled through a ViewHolder stored as the view tag, and every bind resets the fields that
 * differ between songs. Two lists are kept: savedObjs holds the full list given to the
 * constructor, while objs is what getCount and getView read and is replaced by the filter's
 * results. A local broadcast receiver, registered at construction and removed when the owning
 * activity is destroyed, refreshes every row whenever download status changes.
 */
package adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.NetworkHelper;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SettingsActivity;

import db.DatabaseManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import model.Playlist;
import model.Song;

import utils.OnPlaylistOptClicked;
import utils.OnSongOptClicked;
import utils.User;
import utils.YZConfig;

public class SongListArrayAdapter extends ArrayAdapter<Song> implements Filterable {
	/**
	 * List read by getCount and getView; it starts as the constructor's list and is swapped for
	 * the filtered list by publishResults, so it may become null.
	 */
	private ArrayList<Song> objs;
	/**
	 * Unfiltered source that every filter pass searches, so narrowing or widening a query never
	 * loses songs hidden by an earlier filter.
	 */
	private ArrayList<Song> savedObjs;
	/**
	 * Static, so each constructor overwrites the inflater shared by all instances of this adapter.
	 */
	private static LayoutInflater mInflater = null;
	/**
	 * Position of the highlighted row; -1 matches no position, so no row is highlighted until
	 * setClicked is called.
	 */
	private int clicked;
	private boolean showSource;
	/**
	 * One of the mode constants below; it decides which row controls appear and what the options
	 * menu offers.
	 */
	private int type;
	
	/**
	 * When true, rows show the drag handle and delete icon instead of the plane and options icons.
	 */
	private boolean reorder;
	private OnReorderChangedListener reorderChangedListener;
	
	private ImageView plane;

	/**
	 * Set through insideOtherPlaylist(); while true, getView leaves each song's playlist for
	 * options unchanged.
	 */
	private boolean insideOtherPlaylist;
	private boolean isHistory;
	
	/**
	 * Playlist attached to each bound song for its options menu; null unless the four-argument
	 * constructor is used.
	 */
	private Playlist playlist = null;
	

    /**
     * Mode values for setType; showPlane returns true only for NORMAL, PLAYLIST and values outside
     * this set.
     */
    public final static int NORMAL = 0;
    public final static int NORMAL_NO_PLANE = -1;
    public final static int CONCERT = 1;
    public final static int ARTIST = 2;
    public final static int PLAYLIST = 3;
    public final static int FRIENDS = 4;
    public final static int SIMILAR = 5;
    public final static int ALBUM = 6;
    public final static int LOCAL = 7;
    

	/**
	 * Caches a row's child views so a recycled row is rebound without repeated findViewById
	 * lookups.
	 */
	private static class ViewHolder{
		
		ImageView image;
		TextView title, artistName, length, source;
        ImageView more, plane, reorder, delete, album_favorite;
		Song song;
		ProgressBar downloading;
		
	}


	/**
	 * Starts in NORMAL mode with the source shown, no highlight and no playlist; the context must
	 * be an Activity because handleObserver casts it to one.
	 */
	public SongListArrayAdapter(Context context, int textViewResourceId,
			ArrayList<Song> objects) {
		super(context, textViewResourceId, objects);
		this.objs = objects;
		this.savedObjs = objects;
		this.clicked = -1;
		this.showSource = true;
		this.type=SongListArrayAdapter.NORMAL;
		this.reorder = false;
		this.insideOtherPlaylist=false;
		this.isHistory=false;
		mInflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		handleObserver();
	}
	
	
    /**
     * Same setup as the three-argument constructor, but also keeps the playlist that getView
     * attaches to each song unless insideOtherPlaylist() has been called.
     */
    public SongListArrayAdapter(Context context, int layout, ArrayList<Song> objs, Playlist playlist) {
    	super(context, layout, objs);
        this.objs = objs;
        this.savedObjs = objs;
        clicked = -1;
        showSource = true;
        type=SongListArrayAdapter.NORMAL;
        this.playlist = playlist;
        insideOtherPlaylist=false;
        this.isHistory=false;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        handleObserver();
    }
	

//handling download status observer to get main activity updated
private void handleObserver(){ 
  // Only the in-process broadcast named downloadStatusChanged reaches mMessageReceiver.
  LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
       new IntentFilter("downloadStatusChanged"));      
  // The receiver goes when the screen that made this adapter is destroyed.
  ((Activity) getContext()).getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
    // The callback is registered on the whole application, so it sees every activity's destruction
    // and must ignore all but this adapter's own context.
    public void onActivityDestroyed(Activity activity) {
      if (activity != getContext())
        return;
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
      // Removing the callback once it has run stops the application from holding this adapter
      // after its activity is gone.
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityResumed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  });
}

//policy to decide when to show plane or not
private boolean showPlane() { 
    // For example, ARTIST (2) gives false and PLAYLIST (3) gives true.
    return (type!=SongListArrayAdapter.NORMAL_NO_PLANE && type!=SongListArrayAdapter.FRIENDS && type!=SongListArrayAdapter.ARTIST && type!=SongListArrayAdapter.SIMILAR && type!=SongListArrayAdapter.CONCERT && type!=SongListArrayAdapter.LOCAL && type!=SongListArrayAdapter.ALBUM );
}

		/**
		 * No method clears this flag once it is set.
		 */
		public void insideOtherPlaylist(){
			this.insideOtherPlaylist=true;
		}
		/**
		 * Once set, each options listener built in getView is told it belongs to history.
		 */
		public void isHistory(){
			this.isHistory=true;
		}

		/**
		 * Rebinds one row for objs at position, reusing convertView's holder when one is given.
		 * Control visibility is decided in stages, and later stages override earlier ones: the
		 * mode sets a baseline, reorder mode hides the plane and options icons, and an active
		 * download replaces the plane with the progress bar.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Song song = this.objs.get(position);
			View v = convertView;
			ViewHolder holder = null;



			if (v == null) {
				holder= new ViewHolder();
				v = mInflater.inflate(R.layout.list_row_song, parent, false);
				holder.image = (ImageView)v.findViewById(R.id.list_row_image);
				holder.title = (TextView)v.findViewById(R.id.list_row_title);
				holder.artistName=(TextView)v.findViewById(R.id.list_row_artistName);
				holder.length=(TextView)v.findViewById(R.id.list_row_lenght);
				holder.source=(TextView)v.findViewById(R.id.list_row_source);
				holder.more=(ImageView)v.findViewById(R.id.list_row_more);
				holder.downloading=(ProgressBar)v.findViewById(R.id.downloading_song);
				holder.plane = (ImageView) v.findViewById(R.id.list_row_plane);
				holder.reorder=(ImageView)v.findViewById(R.id.drag_handle);
				holder.delete=(ImageView) v.findViewById(R.id.list_row_delete);
				holder.album_favorite=(ImageView)v.findViewById(R.id.list_row_album_favorite);
					
				v.setTag(holder);
				
			}
			else{
				holder=(ViewHolder)v.getTag();
			
			}
			
			
			// Resetting to the placeholder first keeps a recycled row from showing the previous
			// song's artwork while the new image loads, or when this song has no media URL.
			holder.image.setImageResource(R.drawable.vynil);
			holder.song=song;
			plane=holder.plane;

			if(song.getmediaUrl() != null && song.getmediaUrl().length() > 0){
				ImageLoader imageLoader = ImageLoader.getInstance();
				  // The shared loader is initialised lazily on first use, since displayImage needs
				  // a configured loader.
				  if(!imageLoader.isInited()){
					  YZConfig.initImgLoader(getContext());
				  }
				  if(song.getmediaUrl() != null){
					  imageLoader.displayImage(song.getmediaUrl(), holder.image);
				  }
			}


			
			if (showPlane()) {
			    holder.plane.setVisibility(View.VISIBLE);
                // Offline state is read at bind time, so the icon changes only after the list is
                // refreshed.
                if (OnPlaylistOptClicked.isSongOffline(song)) {
                    holder.plane.setImageResource(R.drawable.ic_action_airplane_mode_on_bleu);
                } else {
                    holder.plane.setImageResource(R.drawable.ic_action_airplane_mode_off);
                }

                holder.plane.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {


                        // The state is checked again on click, so the action matches the song's
                        // state at that moment rather than at bind time.
                        if (OnPlaylistOptClicked.isSongOffline(song)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(v.getContext().getResources().getString(R.string.remove_confirmation));

                            String positive = getContext().getResources().getString(R.string.positive);

                            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    Dao<Song, String> songDao = DatabaseManager
                                            .getInstance(getContext()).getHelper().getSongDao();

                                    Log.v("REMOVING SONG FROM OFFLINE MODE :", song.getGuid());
                                    try {
                                        Log.v("SONG PATH",song.getOfflineDataURI());
                                        // The file is deleted before the database row; an
                                        // SQLException from deleteById skips the refresh and
                                        // success toast and shows the error toast instead.
                                        File fdelete = new File(song.getOfflineDataURI());
                                        fdelete.delete();
                                        songDao.deleteById(song.getGuid());

                                        notifyDataSetChanged();

                                        String deleted_song = getContext().getResources().getString(R.string.deleted_song) + " ";
                                        String deleted_source = " " + getContext().getResources().getString(R.string.deleted_source);
                                        Toast.makeText(getContext(), deleted_song + song.getTitle() + deleted_source, Toast.LENGTH_SHORT).show();

                                    } catch (SQLException e) {
                                        String deleted_song_error = getContext().getResources().getString(R.string.deleted_song_error);
                                        Toast.makeText(getContext(), deleted_song_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }

                                }
                            });
                            builder.setNegativeButton(v.getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            builder.show();


                        } else {

                            getContext().getSharedPreferences("com.talrator.AndroidApp", Context.MODE_PRIVATE);
                            // Downloads are offered only to VIP users; other users get the premium
                            // popup and nothing is downloaded.
                            if (!User.getInstance().isUserVip()) {
                                SettingsActivity.becomePremiumPopup(getContext());
                            } else {
                                // The list is refreshed and the toast shown only when DownloadLink
                                // returns true.
                                Boolean res = NetworkHelper.DownloadLink(getContext(), song);

                                if (res) {
                                    notifyDataSetChanged();
                                    Log.v("Song = ", song.toString());
                                    String adding_song = getContext().getResources().getString(R.string.adding_song) + " ";
                                    String deleted_source = " " + getContext().getResources().getString(R.string.deleted_source);
                                    Toast.makeText(getContext(), adding_song + song.getTitle() + deleted_source, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }


                    }
                });
            }
				
			holder.title.setText(song.getTitle());
			holder.artistName.setText(song.getArtistName());
			holder.length.setText(song.getLength());
			// The source is hidden when showSource is false or the song's source is "web";
			// INVISIBLE keeps its space in the row layout.
			if (showSource && !"web".equals(song.getSource())) {
				holder.source.setVisibility(View.VISIBLE);
				
				// For example, with length "3:25" and source "local" the text is " - local"; with
				// an empty length the source stands alone.
				if (song.getLength() != null && song.getSource() != null && song.getLength().length() > 0)
					holder.source.setText(" - " + song.getSource());
				else
					holder.source.setText( song.getSource());
			}
			else{
				holder.source.setVisibility(View.INVISIBLE);
			}
			
			// Concert and friends lists get no options icon; the reorder branch below repeats the
			// same rule.
			if (type!=SongListArrayAdapter.CONCERT && type != SongListArrayAdapter.FRIENDS)
				holder.more.setVisibility(View.VISIBLE);
			else
				holder.more.setVisibility(View.GONE);
			
			// Attaching the adapter's playlist lets the options menu act on it; inside another
			// playlist, the song's existing playlist is kept.
			if (!insideOtherPlaylist){
				song.setPlaylistForOpt(playlist);
				
			}
			// A new listener is built on every bind so it holds this row's current song and
			// position, not those of the view's previous use.
			OnSongOptClicked optListener = new OnSongOptClicked(getContext(), song,position, objs, this);
			
			if(this.isHistory==true)optListener.inHistory();
			
			holder.more.setOnClickListener(optListener);
			// Artist lists replace the default options with artist info, Facebook share and share,
			// in that order.
			if (type == SongListArrayAdapter.ARTIST) {

				String holder_artist_info = getContext().getResources().getString(R.string.song_options_artist_info);
				String holder_share_facebook = getContext().getResources().getString(R.string.song_options_share_facebook);
				String holder_share = getContext().getResources().getString(R.string.song_options_share);
				optListener.setOptions(new CharSequence[] { holder_artist_info, holder_share_facebook, holder_share });
				optListener.artistOpt();
			}
			
			// Album mode offers two options and shows the favorite toggle, whose icon reflects the
			// user's favorite albums at bind time.
			if ( type == SongListArrayAdapter.ALBUM ) {

				String holder_download = getContext().getString(R.string.album_go_offline); 
				optListener.setOptions(new CharSequence[]{ getContext().getString(R.string.holder_artist_info), holder_download});
				 
				holder.album_favorite.setVisibility(View.VISIBLE);
				
				//title of album shows now artist and artist name is showing the name of album
				holder.title.setText(song.getArtistName());
                holder.artistName.setText(song.getAlbumArtistName());
                
                 //set the favorite if the current album is in user preferred
                if(User.getInstance().isAlbumFavorite(song)){
                    holder.album_favorite.setImageResource(R.drawable.album_favorite); 
                }  
                else{
                    holder.album_favorite.setImageResource(R.drawable.album_non_favorite); 
                }  
                
                // A final copy lets the click listener change this row's icon.
                final ViewHolder albumHolder= holder;
                holder.album_favorite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {  
					    //check if the curent song is in user preferred list then 
					    //replace the favorite icon with non-favorite icon and 
					    //call the method to remove album from the preferred albums
						if(User.getInstance().isAlbumFavorite(song)){
						    albumHolder.album_favorite.setImageResource(R.drawable.album_non_favorite);  
						    User.getInstance().removeFavoriteAlbums(getContext(), song);
					    }
					    //if the album is not in user preferred list then add that album 
					    //to the preferred list and change the icon of the view to 
					  //favorite icon
						else{
							albumHolder.album_favorite.setImageResource(R.drawable.album_favorite);                  
							User.getInstance().addFavoriteAlbums(getContext(), song);
						}
					}
				});
          
			}
			
			
			Resources r = getContext().getResources();
			// The highlighted row inverts its colours to white text and options icon on blue;
			// other rows get the bordered background and grey length.
			if(position==clicked){
				holder.artistName.setTextColor(r.getColor(R.color.white));
	            v.setBackgroundColor(r.getColor( R.color.talrator_blue));
	            holder.more.setImageResource(R.drawable.ic_action_options_white);
				holder.length.setTextColor(r.getColor(R.color.white));
			}
			else{
				holder.artistName.setTextColor(r.getColor(R.color.talrator_blue));
	            v.setBackgroundResource(R.drawable.borderbottom_song);
	            holder.more.setImageResource(R.drawable.ic_action_playlists_options);
				holder.length.setTextColor(r.getColor(R.color.talrator_grey));
			}
			
			// Reorder mode hides the plane and options icons whatever the type.
			if (reorder) {
				holder.reorder.setVisibility(View.VISIBLE);
				holder.plane.setVisibility(View.GONE);
				holder.more.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);

			}
			else {
				holder.reorder.setVisibility(View.GONE);
				// Outside reorder mode, the plane and options icons are restored by the same type
				// rules as above, since a recycled row may have had them hidden.
				if (showPlane()) holder.plane.setVisibility(View.VISIBLE);
				if (type!=SongListArrayAdapter.CONCERT && type != SongListArrayAdapter.FRIENDS)
					holder.more.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
			}

			// Checked last, so an active download always hides the plane, even after the branches
			// above made it visible.
			if(NetworkHelper.isSongDownloading(song)){
			  holder.downloading.setVisibility(View.VISIBLE);
			  holder.plane.setVisibility(View.GONE);
			}
			else{
				// The reorder check keeps this branch from showing the plane again in reorder
				// mode.
				if (showPlane() && !reorder) holder.plane.setVisibility(View.VISIBLE);
                holder.downloading.setVisibility(View.GONE);
			}
			return v;
		}
		
	
	/**
	 * The listener is called without a null check, so setOnReorderChangedListener must be called
	 * before this; the list is then redrawn in the new mode.
	 */
	public void showReorder(boolean enable) {
		reorder = enable;
		reorderChangedListener.OnReorderChanged(reorder);
		this.notifyDataSetChanged();

	}

	/**
	 * Does not refresh the list; a caller changing the highlight must call notifyDataSetChanged
	 * for rows to recolour.
	 */
	public void setClicked(int p){
		clicked=p;
	}
	
	/**
	 * Returns the displayed list, which after filtering is the filtered subset or null, not the
	 * full list.
	 */
	public ArrayList<Song> getSongs() {
		return objs;
	}
	
	/**
	 * Takes effect on rows bound after the next refresh.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	public void showSource(boolean showSource) {
		this.showSource = showSource;
	}
	
	@Override
	public int getCount() {
		// Reports zero when a null-constraint filter pass has left objs null.
		return (objs != null) ? objs.size() : 0;
	}

	@Override
	public Filter getFilter() {
		return myFilter;
	}
	
	/**
	 * By the Filter contract, performFiltering runs on a background thread and publishResults on
	 * the UI thread, which is the only place objs is replaced.
	 */
	private Filter myFilter = new Filter(){

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults filterResults = new FilterResults();
			ArrayList<Song> tempList=new ArrayList<Song>();
			
			//constraint is the result from text
			String filterString = (constraint != null) ? constraint.toString() : null;
	        // A null constraint returns results with null values and count 0, which publishResults
	        // turns into an empty list.
	        if(constraint != null && savedObjs  != null )
	        {
	        	int length = savedObjs.size();
	        	int i=0;
	        	
	        	while(i<length){
	        		Song item = savedObjs.get(i);
	        		// Quoting makes the query a literal, case-insensitive substring matched
	        		// against title or artist; for example, "ab" keeps "Abba" and "Cab" but not
	        		// "Xy", and an empty query keeps every song.
	        		if(Pattern.compile(Pattern.quote(filterString) , Pattern.CASE_INSENSITIVE).matcher(item.getTitle()).find() || Pattern.compile(Pattern.quote(filterString), Pattern.CASE_INSENSITIVE).matcher(item.getArtistName()).find())
	        			
		                tempList.add(item);
	        		i++;

	        	}
	            //following two lines is very important
	            //as publish result can only take FilterResults objects
	        	filterResults.values = tempList;
	        	filterResults.count=tempList.size();
	        }
		
			return filterResults;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// objs now points at the results list, so getSongs returns the filtered songs from
			// here on.
			objs = (ArrayList<Song>) results.values;
	        
	        // refresh the list with filtered data
	        if (results.count > 0) 
	        	notifyDataSetChanged();
	        else 
	        	notifyDataSetInvalidated();

		}
		
	};
	
    /**
     * Lets the host react when reorder mode is switched on or off through showReorder.
     */
    public static interface OnReorderChangedListener {
        public void OnReorderChanged(boolean enabled);
    }
    
    public void setOnReorderChangedListener(OnReorderChangedListener cb) {
    	reorderChangedListener = cb;
    }
    
        
    
    //receiver to handle download status changes.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  // Any downloadStatusChanged broadcast redraws every row, so the progress bars and plane
		  // icons are read again; the message extra is only logged.
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // Get extra data included in the Intent
		    String message = intent.getStringExtra("message");
		    Log.d("receiver", "Got message: " + message);
		    SongListArrayAdapter.this.notifyDataSetChanged();
		  }
		};
}
