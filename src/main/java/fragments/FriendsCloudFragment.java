/*
 * Lists a user's cloud files as songs, loading 50 more each time the list nears its end, and asks
 * the host activity to play the tapped one. Both the first load and later pages go through
 * AddToList, which only appends to songList, the list the adapter wraps. The status text stays
 * visible only after a null result.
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
import android.widget.ListView;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Song;

import utils.ActivityCanPlay;
import utils.Utils;

public class FriendsCloudFragment extends Fragment{
	
	private boolean loadingMoreSongs;
	private ArrayList<Song> songList = new ArrayList<Song>();
	private int resOffset;
	private SongListArrayAdapter songAdapter;
	private ListView mListView;
	private TextView listStatus;
	private String usrId;
	
	private ActivityCanPlay activityCommunicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		usrId = getArguments().getString("userId");
	    
	    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
      		  MyApplication.TrackerName.APP_TRACKER); // Get tracker.
      
	    mTracker.send(new HitBuilders.EventBuilder().setCategory("UserProfile").setAction("user_cloud").setLabel(usrId).setValue(1).build());
	
	    GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		Log.v("Analytics","Sending UserProfile in with action : user_cloud");
		
		View rootView = inflater.inflate(R.layout.fragment_friends,
				container, false);
		
		listStatus = (TextView) rootView.findViewById(R.id.status_list);
		
		// Text is set up front; AddToList only toggles its visibility.
		listStatus.setText(getActivity().getApplicationContext().getString(R.string.no_files_cloud));
		
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		
		songList = new ArrayList<Song>();
		loadingMoreSongs = false;
		resOffset = 0;
		
		mListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// No header view is added here, so the count is 0 and pos is unchanged.
				pos = pos - mListView.getHeaderViewsCount();
				songAdapter.setClicked(pos);
				songAdapter.notifyDataSetChanged();
				activityCommunicator.tellActivityToPlayMusic(songList,pos);

			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	         
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // Fires from three rows before the end (a fling can pass that row) on a list longer
                // than the screen, with one request at a time. Requests ask for 50 items from
                // offsets 0, 51, 102, and so on.
                if(!loadingMoreSongs && lastItem >= totalItemCount-3 && visibleItemCount < totalItemCount)
                {
                    resOffset = resOffset + 51;
                    loadingMoreSongs = true;
                    ApiManager.GetCloudFiles(getActivity(),
         	                new ApiResults.ManageCloudFiles( new AddToList()), usrId , resOffset, 50, "");
                }
            }
        });
		
		
		songAdapter = new SongListArrayAdapter(getActivity(),
		android.R.layout.simple_list_item_1, songList);
		
		mListView.setAdapter(songAdapter);
		Utils.setBottomPadding(getActivity().getApplication(), mListView);
		
		// Unlike the other list fragments, rows here show each song's source.
		songAdapter.showSource(true);
		
		// First page: offset 0, at most 50 items.
		ApiManager.GetCloudFiles(getActivity(),
                new ApiResults.ManageCloudFiles( new AddToList()), usrId , 0, 50, "");
		
		return rootView;
		
	}



	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    activityCommunicator = (ActivityCanPlay) getActivity();
	}





	private class AddToList implements ApiResults.SongListHandler {
	
		@Override
		public void updateList(ArrayList<Song> result){
			// On null, loadingMoreSongs stays true, so after a scroll request paging stops until
			// the view is made again.
			if (result == null){
	            //empty (display noFiles)
				listStatus.setVisibility(View.VISIBLE);
			}else{
	            //display in mListView :
	            songList.addAll(result);
	            listStatus.setVisibility(View.GONE);
	            // An empty page also leaves the flag set, ending paging.
	            if (!result.isEmpty()){
		            loadingMoreSongs = false;
	            }
	            if (songAdapter != null)
	            	songAdapter.notifyDataSetChanged();
			}
		}
	
	}

}
