/*
 * Shows the artists a user follows, as Song rows drawn in ARTIST mode, and opens a search for the
 * tapped artist. One request fills the list through MListHandler; there is no paging. The status
 * text is visible only after a null result.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talrator.AndroidApp.SearchResultsActivity;

import java.util.ArrayList;

import model.Song;

import utils.Utils;

public class FriendsFollowingFragment extends Fragment {

	private ArrayList<Song> songList = new ArrayList<Song>();
	private SongListArrayAdapter songAdapter;
	private ListView mListView;
	private TextView listStatus;
	private String usrId;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		usrId = getArguments().getString("userId");
	    
	    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
      		  MyApplication.TrackerName.APP_TRACKER); // Get tracker.
      
	    mTracker.send(new HitBuilders.EventBuilder().setCategory("UserProfile").setAction("user_followed").setLabel(usrId).setValue(1).build());
	
	    GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		Log.v("Analytics","Sending UserProfile in with action : user_followed");
		
		View rootView = inflater.inflate(R.layout.fragment_friends, container,
				false);
		mListView = (ListView) rootView.findViewById(android.R.id.list);

		listStatus = (TextView) rootView.findViewById(R.id.status_list);
		
		// Text is set here; MListHandler decides whether it shows.
		listStatus.setText(getActivity().getApplicationContext().getString(R.string.no_artist_following));
		
		songList = new ArrayList<Song>();
		
		mListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// No header is added, so pos is already the index into songList.
				pos = pos - mListView.getHeaderViewsCount();
				songAdapter.setClicked(pos);
				songAdapter.notifyDataSetChanged();
				
				// Only the artist name is read from the row.
				Song s = songList.get(pos);

				Intent newIntent = new Intent(getActivity(),
						SearchResultsActivity.class);
				// Opens the search screen for that artist with foundArtist true and playMusic
				// false.
				newIntent.putExtra("toSearch",
						s.getArtistName());
				newIntent.putExtra("foundArtist", true);
				newIntent.putExtra("playMusic", false);
				startActivity(newIntent);

			}
		});

		songAdapter = new SongListArrayAdapter(getActivity(),
		android.R.layout.simple_list_item_1, songList);
		songAdapter.setType(SongListArrayAdapter.ARTIST);
		
		mListView.setAdapter(songAdapter);
		Utils.setBottomPadding(getActivity().getApplication(), mListView);
		
		songAdapter.showSource(false);
		
		ApiManager.GetFollowedArtists(getActivity(),
          	new ApiResults.ManageFollowed( new MListHandler()), usrId);
		
		return rootView;
	}
	
	
	
	private class MListHandler implements ApiResults.SongListHandler {
	
		@Override
		public void updateList(ArrayList<Song> result){
	
			// Cleared first so a result replaces the list; a null result leaves it empty with the
			// status text shown.
			songList.clear();
	
			if (result == null){
				listStatus.setVisibility(View.VISIBLE);
			}else{
				//display in mListView :
				songList.addAll(result);
				listStatus.setVisibility(View.GONE);
			}

			if (songAdapter != null)	
				songAdapter.notifyDataSetChanged();
				
		}
	}
}
