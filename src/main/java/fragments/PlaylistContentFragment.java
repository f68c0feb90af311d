/*
 * Shows one playlist's songs in a drag-sort list, loads them from the API in pages, and lets the
 * playlist's owner reorder and remove songs. onCreateView reads the Playlist and an optional
 * userId from the arguments, decides whether the viewer owns the playlist, wires up the list
 * controls, then requests the first page of 50 songs. Each page arrives through MListHandler,
 * which appends it to the shared songs list and allows scroll paging again. A drop moves the song
 * in both the adapter and songs, then updateApi sends the full order, while a removal calls the
 * API and drops the row at once. Tapping a song hands the songs list and index to the hosting
 * activity, which must implement ActivityCanPlay.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import model.Playlist;
import model.Song;

import utils.ActivityCanPlay;
import utils.User;
import utils.Utils;

public class PlaylistContentFragment extends Fragment {

	public static final int PLAYLISTS = 0;
	public static final int LOCAL = 1;
	public static final int CLOUD = 2;
	public static final int OFFLINE = 3;
	
	private ProgressBar listDialog;
	private TextView listStatus;
	private DragSortListView listView;
	private SongListArrayAdapter songAdapter;
    private String userId;
    private View headerView;
    private TextView plTitleTV;
    private TextView plBack;
    private TextView plDone;
    private String plTitle;
    /**
     * True when the viewer is not the owner: onCreateView sets it to true unless the user is
     * connected and the playlist guid contains their id. It turns off drag and remove and allows
     * the copy button.
     */
    private boolean otherUser;
    /**
     * Guid of the shown playlist, used by the paging, reorder, copy and remote-control calls;
     * onCreateView sets it before any of them can run.
     */
    private String playlistID;

    /* ///////////// DRAG DROP STUFF //////////////////////////////// */

    public int dragStartMode = 0;
    public boolean removeEnabled = true;
    public int removeMode = 0;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    private DragSortController mController;

    private DragSortListView.RemoveListener onRemove = 
        	new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
            	// Takes the song at the removed row and asks the API to delete it from the
            	// playlist that s.getPlaylistForOpt() returns.
            	Song s = songAdapter.getItem(which);
            	//call api for removing it
            	ApiManager.RemoveSongInPlaylist( 	getActivity(), 
            										new ApiManager.OnResultCallback() {
					@Override
					public void OnResult(String json) {
						if(json != null)
						{
							// The reply may arrive after the fragment has left its activity, when
							// getActivity() would give nothing to build a toast from, so nothing
							// is shown then.
							if(!isAdded())
								return;
							
							String pl_str = getActivity()
							.getResources()
							.getString(R.string.deleted_song);
							
							Toast.makeText(	PlaylistContentFragment.this.getActivity(),
											pl_str,
											Toast.LENGTH_SHORT	)
										.show();
						}
						
					}
           		}, s, s.getPlaylistForOpt(), User.getInstance());
            	// The row is removed right away without waiting for the API reply, so it stays
            	// gone from the list even if the call fails.
            	songAdapter.remove(s);
            	
            }
        };
        
        private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping a row back onto its own position changes nothing, so no API call is
                    // made.
                    if (from != to) {
                    	
                    	Log.v("RE_ORDER: ","drop from : " + from + " to : " + to);
                    	// The song moves in both the adapter and songs because updateApi builds
                    	// the order from songs alone. Example: dragging row 0 of [A,B,C] to 2
                    	// gives [B,C,A].
                    	Song sFrom = songAdapter.getItem(from);
                    	songAdapter.remove(sFrom);
                    	songAdapter.insert(sFrom, to);
                    	
                    	songs.remove(sFrom);
                    	songs.add(to, sFrom);
                    	
                    	updateApi();
                    }
                }
        };
    
    // sends the new order as "index:dbId" pairs separated by ';'
    private void updateApi()
    {
    	// Example: songs with dbIds 7, 9 and 4 give "0:7;1:9;2:4" once the trailing ';' is cut.
    	// Every loaded song is sent, not only the moved one.
    	String msg = new String();
    	for(int i = 0 ; i < songs.size() ; i ++)
    	{
    		Song s = songs.get(i);
    		msg += i + ":" + s.getDbId() + ";";
    	}
    	// The guard keeps an empty list from reaching substring(0, -1), which would throw; an
    	// empty list sends an empty string.
    	if(songs.size() > 0)
    		msg = msg.substring(0, msg.length()-1);

    	ApiManager.UpdatePlaylistOrder(	 this.getActivity(), 
    			playlistID, 
    			msg, 
    			User.getInstance()
    		);
    	
    	Log.v("Send to API : ",msg);
    }

    /**
     * Builds the drag-sort controller for the list.
     */
    public DragSortController buildController(DragSortListView dslv) {
        // The remove, sort and drag-mode settings come from the public fields, so they must be
        // changed before onCreateView calls this.
        DragSortController controller = new DragSortController(dslv);
        // choose which xml of the song to use as drag handle
        controller.setDragHandleId(R.id.drag_handle);
        // choose which element of xml of the song to use as remove title
        controller.setClickRemoveId(R.id.list_row_delete);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }
    
    /* ///////////////////////////////////////////////////////////// */
    
    // infinitly load more songs
    private ArrayList<Song> songs = new ArrayList<Song>();
    /**
     * True while a page request is pending, or after a page came back empty; the scroll listener
     * sends no request while it is set.
     */
    private boolean loadingMoreSongs = false;
    /**
     * Offset passed to the next page request; onCreateView resets it to 0 and the scroll listener
     * raises it before each call.
     */
    private int resOffset = 0;
    
	// interface that send the command to activity to play music
	private ActivityCanPlay activityCommunicator;
	
	public static PlaylistContentFragment newInstance() {
		return new PlaylistContentFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 }
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting activity does not implement
		// ActivityCanPlay, so a wrong host fails at attach and not on the first tap.
		activityCommunicator = (ActivityCanPlay) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle extras = getArguments();
		// The arguments must hold a Playlist under "playlist", which PlaylistFragment puts there
		// before opening this fragment.
		Playlist pl = (Playlist)extras.get("playlist");
		userId = extras.getString("userId");
		if(userId == null)
			userId = User.getInstance().getId();
		
		// Ownership test: a connected user whose id appears inside the playlist guid owns it, and
		// a disconnected user is always treated as another user.
		if( User.getInstance().isConnected() && pl.getGuid().contains(User.getInstance().getId()))
			otherUser = false;
		else otherUser = true;
		
        View view = inflater.inflate(R.layout.fragment_playlist_content, container, false);
        listView = (DragSortListView)view.findViewById(android.R.id.list);
        
        /* ///////// START DRAG DROP STUFF //////////////////// */
        if(!otherUser)
        {
	        // Drag and remove are wired only for the owner. The controller serves as both
	        // float-view manager and touch listener, so drags start from the row's drag handle.
	        mController = buildController(listView);
	        listView.setFloatViewManager(mController);
	        listView.setOnTouchListener(mController);
	        listView.setDragEnabled(dragEnabled);
	        listView.setDropListener(onDrop);
	        listView.setRemoveListener(onRemove);
        }
        else
        	listView.setDragEnabled(false);
        /* ////////// END DRAG DROP STUFF ///////////////////////// */
        
        listDialog = (ProgressBar)view.findViewById(R.id.loading_playlist);
        listStatus = (TextView)view.findViewById(R.id.status_playlist);
        listStatus.setVisibility(View.GONE);
        
        listDialog.bringToFront();
        
        headerView = view.findViewById(R.id.playlist_header);
        plTitleTV = (TextView)headerView.findViewById(R.id.pl_title);
        plBack = (TextView)headerView.findViewById(R.id.pl_back_btn);
        plBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
       	});
        
        listView.setOnItemClickListener(new OnPlayMusicClickedListener());
        // prepare list
        listView.setAdapter(songAdapter);
        
        plTitleTV = (TextView)headerView.findViewById(R.id.pl_title);
        
        plDone = (TextView)headerView.findViewById(R.id.pl_reorder_done);
        plDone.setOnClickListener(new OnReorderFinished());
        
		// update header view
		plTitleTV.setText(plTitle);
		headerView.setVisibility(View.VISIBLE);
		plBack.setVisibility(View.VISIBLE);
		plTitleTV.setVisibility(View.VISIBLE);
        
        listView.setDividerHeight(0);
		// Adjust hidden view size when setBottomView
		Utils.setBottomPadding(getActivity().getApplication(), listView);
		
		// *************************************************************************************
    	// infinite scrolling
    	// *************************************************************************************
        
        // The first page is requested below; no scroll asks for more before it arrives.
        loadingMoreSongs = true;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    		
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			
    		}
    		
    		@Override
    		public void onScroll(
    				AbsListView view, 
    				int firstVisibleItem,
    				int visibleItemCount, 
    				int totalItemCount
    			) {
    			// listen for reaching the bottom of the song list
    			// if we were not in the 'load more' mode, reaching the end will start it
    			int lastItem = firstVisibleItem + visibleItemCount;
    			// Fires once the last visible row is three rows or fewer before the end, so a fling
    			// past that row still loads. Example: total 50, first visible 40, 7 visible gives
    			// 47 >= 47.
    			if(!loadingMoreSongs && lastItem >= totalItemCount-3)
    			{
    				// we are now loading more songs, increasing the API offset,
    				// this boolean prevents from reaching this code twice
    				resOffset += 51;
    				loadingMoreSongs = true;

    				// do the API call with new offset parameter
    				try {
						// Requests 50 songs from the raised offset. The reply goes to a new
						// MListHandler, which appends it to the same songs list.
						ApiManager.GetPlaylistById(	getActivity(),
								new ApiResults.ManagePlaylists(new MListHandler()), User.getInstance(), playlistID, resOffset, 50);
					} catch (UnsupportedEncodingException e) {
						// On this path loadingMoreSongs stays true, so later scrolls send no more
						// page requests.
						String default_error = getResources().getString(R.string.default_error);
	        			Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
    			}
    		}
    	});
        
        // The adapter is built over the songs list that MListHandler fills, and it also receives
        // the Playlist.
        songAdapter = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, songs, pl);
    	songAdapter.setOnReorderChangedListener(new SongListArrayAdapter.OnReorderChangedListener() {
			
			@Override
			public void OnReorderChanged(boolean reordering) {
				// While the adapter is in reorder mode, the title is swapped for the Done button,
				// whose OnReorderFinished listener turns that mode off.
				if(reordering)
				{
        			plTitleTV.setVisibility(View.GONE);
        			plDone.setVisibility(View.VISIBLE);
				}
				else
				{
        			plTitleTV.setVisibility(View.VISIBLE);
        			plDone.setVisibility(View.GONE);
				}
			}
		});
        if(otherUser)
            songAdapter.insideOtherPlaylist();
        
        // prepare list
        listView.setAdapter(songAdapter);
        
        // update header view
		plTitle = pl.getTitle();
		plTitleTV.setText(plTitle);
		headerView.setVisibility(View.VISIBLE);
		plBack.setVisibility(View.VISIBLE);
		plTitleTV.setVisibility(View.VISIBLE);
        
        // Starting again from offset 0 with an empty songs list makes a recreated view reload the
        // playlist instead of adding to earlier rows.
        resOffset = 0;
        songs.clear();
		playlistID = pl.getGuid();

    // Send Google Analytics
    Tracker t = ((MyApplication)getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
    // The analytics event uses the playlist title as its action and the guid as its label.
    t.send(new HitBuilders.EventBuilder()
        .setCategory("PlayListOpen")
        .setAction(plTitle)
        .setLabel(pl.getGuid())
        .setValue(1)
        .build());
    Log.v("Analytics", "Sending PlaylistOpen with label :" + pl.getGuid() );
        
        RelativeLayout buttonCopy = (RelativeLayout) view.findViewById(R.id.copyToMyPlaylists);

        // Copying is offered only to a connected user viewing someone else's playlist.
        if(!otherUser || !User.getInstance().isConnected())
            buttonCopy.setVisibility(View.GONE);

        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.d("Copy yo playlist", "copy to playlist");
                ApiManager.CopyPlaylist(PlaylistContentFragment.this.getActivity(), new ApiManager.OnResultCallback() {
                    @Override
                    public void OnResult(String json)
                    {
                        // Nothing is shown once detached; a null result is a failed copy.
                        if(!isAdded())
                            return;
                        Toast.makeText(PlaylistContentFragment.this.getActivity(), PlaylistContentFragment.this.getString(json != null ? R.string.playlist_copied : R.string.default_error), Toast.LENGTH_SHORT).show();
                    }
                }, PlaylistContentFragment.this.playlistID, User.getInstance().getId(), User.getInstance().getToken());
            }
        });

        try {
        	// First page: offset 0, 50 songs. loadingMoreSongs stays true until this page arrives
        	// with at least one song.
        	ApiManager.GetPlaylistById(	getActivity(),
    					new ApiResults.ManagePlaylists(new MListHandler()), User.getInstance(), playlistID, 0, 50);

            // In remote mode the playlist is also sent to the remote-control endpoint, and its
            // reply is ignored.
            if(((MyApplication) getActivity().getApplication()).isInRemoteMode())
            {
                ApiManager.RemoteControlPlaylist(getActivity(), new ApiManager.OnResultCallback()
                {
                    @Override
                    public void OnResult(String json)
                    {

                    }
                }, playlistID, User.getInstance());
            }
		} catch (UnsupportedEncodingException e) {
			String default_error = getResources().getString(R.string.default_error);
			Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
        
		return view;
	}
	
	private class OnReorderFinished implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			songAdapter.showReorder(false);
		}
		
	}
	
	private class OnPlayMusicClickedListener implements AdapterView.OnItemClickListener 
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    	// List positions count header views, so they are subtracted to index into songs; a tap
	    	// on a header gives a negative index and is ignored.
	    	int i = pos - listView.getHeaderViewsCount();
			// do this only if it's not a header
			if(i >= 0) {
    			songAdapter.setClicked(i);
    			songAdapter.notifyDataSetChanged();
                // The activity gets the whole loaded list and the start index, not just the tapped
                // song.
                activityCommunicator.tellActivityToPlayMusicFromPlaylist(songs, i, playlistID);
    		}
		}
	}
	
	/**
	 * Class responsable for updating our listview on API call result
	 */
    
    public class MListHandler implements ApiResults.SongListHandler
    {
		/**
		 * Each page is appended. Only a non-empty page clears loadingMoreSongs, so a null or empty
		 * page ends paging for this view. Example: pages of 50, 50 and 0 songs leave 100 rows and
		 * no further requests.
		 */
		public void updateList(	ArrayList<Song> list )
		{
			if( list != null )
				songs.addAll(list);
			if(list != null && !list.isEmpty())
				loadingMoreSongs = false;
			
			if(songAdapter != null)
				songAdapter.notifyDataSetChanged();
						
			// The spinner is hidden and the list shown on every reply, including a null or empty
			// one.
			listDialog.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
    
}
