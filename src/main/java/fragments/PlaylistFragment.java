/*
 * Lists one user's playlists fetched from the API and opens a PlaylistContentFragment for the
 * tapped one. onCreateView reads userId (falling back to the signed-in user) and otherUser from
 * the arguments, sets up the list and the import button, and starts the first fetch.
 * setMenuVisibility fetches again each time the page becomes visible once the view exists.
 * UpdatePlaylists parses the reply and replaces the contents of the shared playlists list that the
 * adapter shows. openedContent is set when a playlist is opened, and PlaylistFragmentManager reads
 * and resets it.
 */
package fragments;

import adapters.PlaylistArrayAdapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;
import java.util.Arrays;

import model.Playlist;

import utils.ImportPlaylist;
import utils.User;
import utils.Utils;

public class PlaylistFragment extends Fragment {

	public static final int PLAYLISTS = 0;
	public static final int LOCAL = 1;
	public static final int CLOUD = 2;
	public static final int OFFLINE = 3;
	
	private ProgressBar listDialog;
	private TextView listStatus;
	private ListView listView;
	private PlaylistArrayAdapter plAdapter;
    private String userId;

    /**
     * Guards setMenuVisibility, which can be called before onCreateView, when listDialog is still
     * null and getPlaylists would throw.
     */
    private boolean viewHasBeenCreated = false;
    private int plPosition;

	public boolean openedContent = false;

	private boolean otherUser;
    
    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle extras = getArguments();
        userId = extras.getString("userId");
        if(userId == null)
        	userId = User.getInstance().getId();
        // Here otherUser only decides the analytics event and the import button;
        // PlaylistContentFragment works out ownership for itself.
        otherUser = extras.getBoolean("otherUser", false);
        
        if(otherUser)
        {
            Tracker t = ((MyApplication)getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                .setCategory("UserProfile")
                .setAction("user_playlist")
                .setLabel(userId)
                .setValue(1)
                .build());
            GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
            Log.v("Analytics", "Sending UserProfile in with action : user_playlist label : " + userId );
        }
        
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        listView = (ListView)view.findViewById(android.R.id.list);
        
        
        listDialog = (ProgressBar)view.findViewById(R.id.loading_playlist);
        listStatus = (TextView)view.findViewById(R.id.status_playlist);
        listStatus.setVisibility(View.GONE);
        
        listDialog.bringToFront();
        
        plAdapter = new PlaylistArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, playlists);
        
        View importButton = view.findViewById(R.id.import_playlist);
        // The import button is made visible only for the user's own playlists; otherwise it keeps
        // the visibility set by the layout.
        if(!otherUser)
        	importButton.setVisibility(View.VISIBLE);
        importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importPlaylist();
			}
		});

        // List On Click
        listView.setOnItemClickListener( new OnPlaylistClickedListener());
        
        // Initialize LIST ADAPTER
        listView.setAdapter(plAdapter);
        listView.setDividerHeight(0);
		
		// Adjust hidden view size when setBottomView
		Utils.setBottomPadding(getActivity().getApplication(), listView);

        getPlaylists(false);

        viewHasBeenCreated = true;
        plPosition = 0;
        
		return view;
	}

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);

        if (visible && this.viewHasBeenCreated)
        {
            this.getPlaylists(true);
        }
    }

    private void getPlaylists(boolean visible)
    {
        // userId is null only when no argument was given and the signed-in user has no id; the
        // status text is then shown and no request is made.
        if(this.userId != null)
        {
            this.listDialog.setVisibility(View.VISIBLE);
            ApiManager.GetUserPlaylistsList( this.getActivity(), new UpdatePlaylists(), this.userId );
        } else
        {
            this.listDialog.setVisibility(View.GONE);
            this.listStatus.setVisibility(View.VISIBLE);
        }
    }
	
	public void importPlaylist()
	{
		ImportPlaylist dialog = new ImportPlaylist();
		dialog.setCallback(new ImportPlaylist.ImportedPlaylist() {
			@Override
			public void importedPlaylist() {
				// After an import finishes, the list is fetched again so the new playlist appears.
				getPlaylists(true);
			}
		});
		dialog.show(getActivity().getFragmentManager(), "Import");
	}
	
	private class OnPlaylistClickedListener implements AdapterView.OnItemClickListener 
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
	    	plPosition = pos;
	    	
	        // replace fragment
	    	Fragment f = PlaylistContentFragment.newInstance();
	    	
	    	// get passed arguments
	    	Bundle args = getArguments();
	    	// add playlist
	    	Playlist pl = playlists.get(pos - listView.getHeaderViewsCount());
	    	
	    	// Header views are subtracted so the index matches playlists. The fragment's own
	    	// arguments bundle is reused, so userId and otherUser pass through and "playlist" is
	    	// overwritten on each tap.
	    	args.putSerializable("playlist", pl);
	    	    	
	        // set Fragmentclass Arguments
	        f.setArguments(args);
	        
	        FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        // Added to the back stack so that Back, which the content header's back button
	        // triggers with onBackPressed, returns to this list.
	        transaction.addToBackStack("PlaylistContentFragment");
	        transaction.replace(R.id.details, f, "PlaylistContentFragment");
			// commit() can throw IllegalStateException after the activity has saved its state. Any
			// exception is ignored here, and openedContent is still set.
			try {
		        transaction.commit();
			}
	        catch (Exception e) {
			}

	        // PlaylistFragmentManager reads this flag through isOpenedContent.
	        openedContent = true;
	        
		}
	}
	

	/**
	 * Class responsable for updating our listview on API call result
	 */
	private class UpdatePlaylists implements ApiManager.OnResultCallback	{
		public void OnResult( String json )
		{
            Log.v("PlayListResult", "@");

			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			try
			{
				JsonArray jPlaylists = ApiResults.getTable( json );
				// A null table shows the status text in place of the spinner and keeps the
				// previous list unchanged.
				if(jPlaylists == null)
				{
					listDialog.setVisibility(View.GONE);
					listStatus.setVisibility(View.VISIBLE);
					return;
				}
				else listStatus.setVisibility(View.GONE);

                Playlist[] parsed = gson.fromJson( jPlaylists, Playlist[].class);
                // The list is replaced rather than appended to, so repeated fetches from
                // setMenuVisibility do not duplicate rows.
                playlists.clear();
                playlists.addAll( Arrays.asList(parsed) );
			}
			catch(Exception e)
			{
				// The error toast is shown only while the fragment is attached; the spinner is
				// still hidden below in either case.
				if(isAdded())
				{
	    			String default_error = getResources().getString(R.string.default_error);
	    			Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();				
					Log.e("JSON PARSING ERROR : ", "", e);
				}
			}
			
			if(plAdapter != null)
				plAdapter.notifyDataSetChanged();
						
			listDialog.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
}
