/*
 * Shows a user's friends as Song rows drawn in FRIENDS mode, and opens FriendsActivity for the
 * tapped friend. The user id and provider come from the fragment arguments and are both passed to
 * the friends request, whose result MListHandler puts into songList. There is no paging; the
 * status view is shown only when the result is null.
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
import com.talrator.AndroidApp.FriendsActivity;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Song;

import utils.Utils;

public class FriendsFriendsFragment extends Fragment {

	private ArrayList<Song> songList = new ArrayList<Song>();
	private SongListArrayAdapter songAdapter;
	private ListView mListView;
	private TextView listStatus;
	private String usrId;
	private String provider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle extras = getArguments();
		
	    usrId = extras.getString("userId");
	    provider = extras.getString("provider");
	    
	    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
      		  MyApplication.TrackerName.APP_TRACKER); // Get tracker.
      
	    mTracker.send(new HitBuilders.EventBuilder().setCategory("UserProfile").setAction("user_friends").setLabel(usrId).setValue(1).build());
	
	    GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		Log.v("Analytics","Sending UserProfile in with action : user_friends");
		
		View rootView = inflater.inflate(R.layout.fragment_friends, container,
				false);
		mListView = (ListView) rootView.findViewById(android.R.id.list);

		// No text is set on it here, unlike the sibling fragments.
		listStatus = (TextView) rootView.findViewById(R.id.status_list);
		
		songList = new ArrayList<Song>();
		
		mListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// No header is added, so pos stays the index into songList.
				pos = pos - mListView.getHeaderViewsCount();
				songAdapter.setClicked(pos);
				songAdapter.notifyDataSetChanged();
				
				Song s = songList.get(pos);

				Intent newIntent = new Intent(getActivity(),
						FriendsActivity.class);
				// Song fields carry friend data: guid becomes userId, source becomes provider, and
				// the artist name becomes the name.
				newIntent.putExtra("userId",s.getGuid());
				newIntent.putExtra("provider",s.getSource());
				newIntent.putExtra("name", s.getArtistName());
				newIntent.putExtra("activity",R.id.drawer_friends_item);
				
				getActivity().overridePendingTransition(0, 0);
				// If a FriendsActivity is already in the task, the activities above it are closed,
				// so profiles do not pile up on the back stack.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(newIntent);

			}
		});

		songAdapter = new SongListArrayAdapter(getActivity(),
		android.R.layout.simple_list_item_1, songList);
		
		songAdapter.setType(SongListArrayAdapter.FRIENDS);
		
		mListView.setAdapter(songAdapter);
		Utils.setBottomPadding(getActivity().getApplication(), mListView);
		
		songAdapter.showSource(false);

		ApiManager.GetUserFriends(getActivity(),
				new ApiResults.ManageFriends(new MListHandler()),usrId,provider);
		return rootView;
	}
	
	
	
	private class MListHandler implements ApiResults.SongListHandler {
	
		@Override
		public void updateList(ArrayList<Song> result){
	
			// Cleared first so a result replaces the list; a null result leaves it empty with the
			// status shown.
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
