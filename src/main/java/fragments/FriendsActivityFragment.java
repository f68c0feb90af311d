/*
 * Shows a user's profile header above their played-song history, loads more history as the list
 * nears its end, and asks the host activity to play what is tapped. onCreateView resolves the user
 * id, sends an analytics event, builds the list and its header, then starts two requests: basic
 * info, which UpdateUserProfile writes into the header, and the first history page, which
 * MListHandler puts into songList. Later pages come from the scroll listener through AddToList,
 * which appends. All handlers change the one songList the adapter wraps and then notify it. The
 * header's play button fetches the first page again and plays it shuffled through
 * PlayFriendsHistory.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talrator.AndroidApp.FriendsActivity;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import model.Song;

import utils.ActivityCanPlay;
import utils.User;
import utils.Utils;

public class FriendsActivityFragment extends Fragment {

	/**
	 * True while a scroll-triggered page request is pending; onScroll starts no new request until
	 * AddToList clears it.
	 */
	private boolean loadingMoreSongs;
	/**
	 * Backing list of songAdapter; handlers change its contents in place, because a new list
	 * object would not reach the adapter.
	 */
	private ArrayList<Song> songList = new ArrayList<Song>();
	/**
	 * Offset of the last requested history page: 0 for the first load, then 51, 102 and so on
	 * after each scroll request.
	 */
	private int resOffset;
	private SongListArrayAdapter songAdapter;
	private ListView mListView;
	private ProgressBar spinner;
	private LinearLayout userHolder;
	private TextView userName;
	private TextView nbSongsPlayed;
	private ImageView userImg;
	private ImageView userVip;
	private String usrId;
	
	/**
	 * Host activity, cast in onAttach; receives the list and the index to play.
	 */
	private ActivityCanPlay activityCommunicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		usrId = getArguments().getString("userId");
	    
	    // With no "userId" argument the logged-in user's id is used, and Crashlytics records both
	    // the absence and the identity used instead.
	    if (usrId == null){
			Crashlytics.log(Log.ERROR,"FriendsActivityFragment : l83","usrId == null !");
			
			User usr = User.getInstance();
			
			Crashlytics.log(Log.ERROR,"FriendsActivityFragment : l83","from User.getInstance : usrName = " + usr.getFirstName() + " " + usr.getLastName() + " provider : " + usr.getProvider() + " usr.getId : " + usr.getId());
			
			usrId = usr.getId();
		}
	    
	    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
      		  MyApplication.TrackerName.APP_TRACKER); // Get tracker.
      
	    mTracker.send(new HitBuilders.EventBuilder().setCategory("UserProfile").setAction("user_activity").setLabel(usrId).setValue(1).build());
	
	    // Sends queued hits now rather than waiting for the next scheduled dispatch.
	    GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		Log.v("Analytics","Sending UserProfile in with action : user_activity");
		
		View rootView = inflater.inflate(R.layout.fragment_friends,
				container, false);

		mListView = (ListView) rootView.findViewById(android.R.id.list);

		spinner = (ProgressBar) rootView.findViewById(R.id.fragment_friends_progressBar);
        spinner.setVisibility(View.VISIBLE);
        
		songList = new ArrayList<Song>();
		resOffset = 0;
		loadingMoreSongs = false;
		
    	songAdapter = new SongListArrayAdapter(getActivity(),
    			android.R.layout.simple_list_item_1, songList);
    	
    	mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// Positions include the header row: with one header, a tap on the first
						// song gives 1, which becomes index 0.
						pos = pos - mListView.getHeaderViewsCount();
						// The header row itself is no song.
						if (pos < 0)
							return;
						songAdapter.setClicked(pos);
						songAdapter.notifyDataSetChanged();
						Log.v("song","songlist "+songList.size() + " pos : "+pos);
						// Hands over the whole shared list with the tapped index, not the single
						// song.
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
                
                // The next page is requested once the last visible row is within three of
                // totalItemCount (a fling can pass that row), on a list longer than the screen;
                // totalItemCount includes the header. loadingMoreSongs keeps
                // this to one request at a time. AddToList clears it only after a non-empty page,
                // so a null or empty page stops further paging until the view is made again.
                if(!loadingMoreSongs && lastItem >= totalItemCount-3 && visibleItemCount < totalItemCount)
                {
                    resOffset = resOffset + 51;
                    loadingMoreSongs = true;
                    ApiManager.GetUserActivity(getActivity(), 
        	    	        new ApiResults.ManageHistory(getActivity(), new AddToList(),usrId,resOffset),
        	    	        usrId,resOffset);
                    
                }
            }
        });
		
		userHolder = (LinearLayout) inflater.inflate(
				R.layout.activity_friends_header, null);

		userImg = (ImageView) userHolder.findViewById(R.id.profile_picture);
		userVip = (ImageView) userHolder.findViewById(R.id.header_profile_vip);
		userName = (TextView) userHolder.findViewById(R.id.user_name);
		nbSongsPlayed = (TextView)userHolder.findViewById(R.id.nb_songs_played);

		// Casts the host to FriendsActivity, so this fragment only works inside that activity.
		nbSongsPlayed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((FriendsActivity)getActivity())
				.updatePos(5);
			}
		});
		
		RelativeLayout playBtn = (RelativeLayout) userHolder.findViewById(R.id.play_friend_btn);

		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


				// Uses its own handler, so the displayed list and paging state are left as they
				// are.
				ApiManager.GetUserActivity(getActivity(), 
		    	        new ApiResults.ManageHistory(getActivity(), new PlayFriendsHistory(),usrId,0),
		    	        usrId,0);

			}
		});
		
		mListView.addHeaderView(userHolder);
		mListView.setAdapter(songAdapter);
		Utils.setBottomPadding(getActivity().getApplication(), mListView);

		ApiManager.GetUserBasicInfo(getActivity(),
    	        new UpdateUserProfile(), usrId);
		
		songAdapter.showSource(false);
		
  		// First page at offset 0; MListHandler replaces the list and hides the spinner.
  		ApiManager.GetUserActivity(getActivity(), 
    	        new ApiResults.ManageHistory(getActivity(), new MListHandler(),usrId,0),
    	        usrId,0);
	    
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Throws ClassCastException if the host does not implement ActivityCanPlay.
	    activityCommunicator = (ActivityCanPlay) getActivity();
	}

	

	/**
	 * Shuffles the fetched first page and plays it from index 0; a null result does nothing.
	 */
	private class PlayFriendsHistory implements ApiResults.SongListHandler{
		@Override
		public void updateList(ArrayList<Song> result){

			long seed = System.nanoTime();
			if (result != null){
    			Collections.shuffle(result, new Random(seed));
    			activityCommunicator.tellActivityToPlayMusic(result,0);
			}
		}
	}

	
	/**
	 * Handles the first page: the list ends up empty on a null result, and the spinner is hidden
	 * either way.
	 */
	private class MListHandler implements ApiResults.SongListHandler {
	
	
		
		@Override
		public void updateList(ArrayList<Song> result){
	
			// Clearing first keeps a repeated first-page result from doubling the rows.
			songList.clear();
	
			if (result != null){
				//display in mListView :
				songList.addAll(result);
			}
			spinner.setVisibility(View.GONE);
			
			if (songAdapter != null)	
				songAdapter.notifyDataSetChanged();
				
			Log.v("update list","update list");
			
		}
	}
	
	/**
	 * Appends a scroll-loaded page; only a non-empty page re-enables paging.
	 */
	private class AddToList implements ApiResults.SongListHandler {
	
	
		
		@Override
		public void updateList(ArrayList<Song> result){
	
			if (result != null){
				//display in mListView :
				songList.addAll(result);
			}
	
			if (result != null && !result.isEmpty()){
				loadingMoreSongs = false;
			}
	
			if (result != null && songAdapter != null)	
				songAdapter.notifyDataSetChanged();
	
			spinner.setVisibility(View.GONE);

			Log.v("update list","add list");
			
		}
	}

	/**
	 * Fills the header from the first row of the basic-info table. Only NullPointerException, for
	 * example from an absent field, and IndexOutOfBoundsException, from an empty table, are
	 * caught. Fields set before the failure keep their new values.
	 */
	private class UpdateUserProfile implements ApiManager.OnResultCallback {

		@Override
		public void OnResult(String httpResponse){
			
			try{
			
				int nbListens;
				JsonArray userTable = ApiResults.getTable(httpResponse);
				ImageLoader imageLoader = ImageLoader.getInstance();
				
				JsonObject userObject = userTable.get(0).getAsJsonObject();

				userName.setText(userObject.get("name").getAsString());
				nbListens = userObject.get("nbListens").getAsInt();
				
				// Hidden first so the badge shows only when the VIP_UNTIL check passes.
				userVip.setVisibility(View.GONE);

				if(User.isAVipDate(userObject.get("VIP_UNTIL").getAsString())){
					userVip.setVisibility(View.VISIBLE);
				}

				// Groups digits with the locale's separator, for example 12345 becomes "12,345" in
				// an English locale.
				String formatted = String.format("%,d", nbListens);

				nbSongsPlayed.setText(formatted);

				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(250))
				.build();
				try{
					// The width suffix is added only when the provider equals "facebook", ignoring
					// case.
					if (userObject.get("provider").getAsString().compareToIgnoreCase("facebook") == 0 ){
						imageLoader.displayImage(userObject.get("img").getAsString()+"&width=240", userImg,options);
					}else{
						imageLoader.displayImage(userObject.get("img").getAsString(), userImg,options);
					}
				}catch(java.lang.IllegalStateException e){
				}
				
				ImageView userBackground = (ImageView) userHolder.findViewById(R.id.friend_background);

				// An IllegalStateException from the picture load is swallowed above, so the
				// background still loads here, with the same suffix as the picture.
				new Utils.SetBitmapBackground(getActivity(), userBackground).execute(userObject.get("img").getAsString()
						+ (userObject.get("provider").getAsString().compareToIgnoreCase("facebook") == 0 ? "&width=240" : ""));	
				
			}catch(NullPointerException | IndexOutOfBoundsException e){
				e.printStackTrace();
			}
			
		}
	}

	
	
	
}
