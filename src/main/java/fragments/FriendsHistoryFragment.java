/*
 * Shows a user's listening history as a paged song list, for the user id taken from the fragment
 * arguments. onCreateView sends an analytics event, wires the list and requests the first page at
 * offset 0, and MListHandler replaces the shared songList with that reply. Scrolling near the end
 * moves resOffset forward and requests another page, which AddToList appends. The loadingMoreSongs
 * flag lets only one scroll-triggered request run at a time. A click hands the whole songList and
 * the clicked position to the host activity.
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
import android.widget.ProgressBar;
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
import utils.User;
import utils.Utils;

public class FriendsHistoryFragment extends Fragment {

    private String usrId;
    private ListView mListView;
    private TextView listStatus;
    private ArrayList<Song> songList = new ArrayList<Song>();
    private SongListArrayAdapter songAdapter;
    /**
     * True while a scroll-triggered page request is pending. The scroll listener sets it, and only
     * AddToList clears it.
     */
    private boolean loadingMoreSongs;
    /**
     * Offset sent with each scroll-triggered request. It starts at 0 and grows by 51 per page.
     */
    private int resOffset;
    private ActivityCanPlay activityCommunicator;
    private ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment created without arguments fails here with a NullPointerException.
        usrId = getArguments().getString("userId");

        // Analytics
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("UserProfile").setAction("user_history").setLabel(usrId).setValue(1L).build());
        // Pending analytics hits are sent now, not at the next periodic dispatch.
        GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
        Log.v("Analytics", "Sending UserProfile in with action : user_history");

        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        listStatus = (TextView) view.findViewById(R.id.status_list);
        listStatus.setText(getActivity().getApplicationContext().getString(R.string.no_history));
        spinner = (ProgressBar) view.findViewById(R.id.fragment_friends_progressBar);
        spinner.setVisibility(View.VISIBLE);

        // Paging state is reset on each view creation, so a recreated view starts again from the
        // first page.
        songList = new ArrayList<Song>();
        resOffset = 0;
        loadingMoreSongs = false;

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // List positions include header views, so they are subtracted to get an index into
                // songList.
                pos -= mListView.getHeaderViewsCount();
                songAdapter.setClicked(pos);
                songAdapter.notifyDataSetChanged();
                activityCommunicator.tellActivityToPlayMusic(songList, pos);
            }

        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // More is requested once the visible end is within three rows of the last row (a
                // fling can pass that row), on a list longer than the screen. For example, first
                // 40 plus 8 visible gives 48, which fires when the total is 51.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((!(loadingMoreSongs)) && (lastInScreen >= totalItemCount - 3) && (visibleItemCount < totalItemCount)) {
                    // The offset moves 51 ahead per request, so the second page asks for offset 51
                    // and the third for 102.
                    resOffset += 51;
                    loadingMoreSongs = true;
                    ApiManager.GetListenHistory(getActivity(), new ApiResults.ManageHistory(getActivity(), new AddToList(), usrId, resOffset), usrId, resOffset);
                }
            }

        });

        songAdapter = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, songList);
        try {
            // Viewing your own history puts the adapter in its history mode. A null id on either
            // side throws, is caught, and leaves the default mode.
            if (usrId.contentEquals(User.getInstance().getId())) {
                songAdapter.isHistory();
            }
        } catch (NullPointerException e) {

        }

        Utils.setBottomPadding(getActivity().getApplication(), mListView);
        mListView.setAdapter(songAdapter);
        songAdapter.showSource(false);

        // The first page goes to MListHandler, which replaces the list. Later pages go to
        // AddToList, which appends.
        ApiManager.GetListenHistory(getActivity(), new ApiResults.ManageHistory(getActivity(), new MListHandler(), usrId, 0), usrId, 0);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement ActivityCanPlay fails here with a ClassCastException.
        activityCommunicator = (ActivityCanPlay) getActivity();
    }


    private class MListHandler implements ApiResults.SongListHandler {

        @Override
        public void updateList(ArrayList<Song> list) {

            // A null reply leaves the list empty and shows the no-history status text set in
            // onCreateView.
            songList.clear();
            if (list != null) {
                songList.addAll(list);
                listStatus.setVisibility(View.GONE);
            } else {
                listStatus.setVisibility(View.VISIBLE);
            }
            spinner.setVisibility(View.GONE);
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
            Log.v("update list", "update list");
        }
    }


    private class AddToList implements ApiResults.SongListHandler {

        @Override
        public void updateList(ArrayList<Song> list) {
            if (list != null) {
                songList.addAll(list);
            }
            // Only a non-empty page clears the loading flag. A null or empty page leaves it set,
            // so scrolling requests no more pages.
            if (list != null && (!(list.isEmpty()))) {
                loadingMoreSongs = false;
            }
            if (list != null && songAdapter!=null) {
                songAdapter.notifyDataSetChanged();
            }
            spinner.setVisibility(View.GONE);
            Log.v("update list", "add list");
        }
    }

}
