/*
 * Shows an artist page as a list in one of two modes chosen by the fragment arguments: OVERALL
 * requests the artist's info and top tracks, SIMILAR requests similar artists. The requests start
 * in onCreateView and are answered asynchronously by inner handler classes that fill the shared
 * songs list the adapter displays, then hide the progress bar. In OVERALL mode ManageArtist fills
 * a header view with the portrait, play count and play, follow and share buttons, and puts it
 * above the list. A row click either hands the list and position to the host activity for
 * playback, or restarts the activity on the chosen similar artist.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import model.Song;

import utils.ActivityCanPlay;
import utils.User;
import utils.Utils;
import utils.YZConfig;

public class ArtistFragment extends Fragment {
    /**
     * Values of the fragmentType argument; any other value issues no request, so the progress bar
     * stays visible and the list stays empty.
     */
    public static final int OVERALL = 0;
    public static final int SIMILAR = 1;
    private static final String TAG = "ARTIST FRAGMENT :";
    private int type;
    private SongListArrayAdapter songAdapter;
    private ListView listView;
    private ProgressBar listDialog;
    private LinearLayout artistHolder;
    private ImageView artistImg;
    private String artistImgUrl;
    private ActivityCanPlay activityCommunicator;
    private String toSearch;
    /**
     * When true, the first top track starts playing once loaded; MListHandler clears it after
     * doing so, so later result updates do not start playback again.
     */
    private boolean playMusic;
    /**
     * Artist id taken from the info result and sent along with follow requests.
     */
    private String gid;
    /**
     * Backing list shared by the adapter and every result handler; it is changed in place and
     * never reassigned, so the adapter keeps showing its current contents.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private String artistName;
    /**
     * Follow state shown by the header icon; set from the followed-artists result and toggled
     * locally on click without waiting for the server.
     */
    private boolean artistIsFollowed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "OnCreateView");
        // Arguments must be set; missing keys give 0, null and false, so an absent fragmentType
        // behaves as OVERALL.
        Bundle args = getArguments();
        type = args.getInt("fragmentType");
        toSearch = args.getString("toSearch");
        playMusic = args.getBoolean("playMusic");

        String action = "artist_overall";
        if (type == SIMILAR)
            action = "artist_similar";
        // Analytics
        Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        // One event per view creation, labelled with the searched artist, with the action telling
        // the two modes apart.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ArtistPage")
                .setAction(action)
                .setLabel(toSearch)
                .setValue(1)
                .build());

        GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();

        Log.v("Analytics", "Sending ArtistPage in with label :" + toSearch + " and action : " + action);
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listDialog = (ProgressBar) view.findViewById(R.id.loading_list);
        // Raises the spinner above its siblings so it stays visible over the list while loading.
        listDialog.bringToFront();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Header views occupy list positions, so subtracting them gives an index into
                // songs; with the artist header added, position 1 maps to songs index 0.
                pos -= listView.getHeaderViewsCount();
                // The header row itself is no song.
                if (pos < 0)
                    return;
                if (type == SIMILAR) {
                    // Reopen the activity on the clicked similar artist
                    songAdapter.notifyDataSetChanged();
                    Song s = songs.get(pos);
                    // The current activity's own intent is reused with a new toSearch and
                    // playMusic false, then the activity is finished and started again with
                    // transition animations suppressed on both sides.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("toSearch", s.getArtistName());
                    intent.putExtra("playMusic", false);
                    songs.clear();
                    getActivity().overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                    startActivity(intent);
                } else {
                    // Marks the row as playing before passing the whole list and the index to the
                    // host, which plays from that position.
                    songAdapter.setClicked(pos);
                    songAdapter.notifyDataSetChanged();
                    Log.v(TAG, "clicked play");
                    activityCommunicator.tellActivityToPlayMusic(songs, pos);
                }
            }
        });
        // Inflated now but only added to the list once artist info arrives in ManageArtist.
        artistHolder = (LinearLayout)
                getActivity().getLayoutInflater().inflate(R.layout.activity_search_artist_header, null);
        artistImg = (ImageView) artistHolder.findViewById(R.id.artistImg);
        songAdapter = new SongListArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, songs);

        listView.setAdapter(songAdapter);
        listView.setDividerHeight(0);
        listDialog.setVisibility(View.VISIBLE);
        // Two independent requests; their results may arrive in either order, since the header and
        // the tracks fill separate parts of the list.
        if (type == OVERALL) {
            ApiManager.getArtistInfo(getActivity(), new ManageArtist(), toSearch);
            ApiManager.getTopTracksByArtist(getActivity(), new ApiResults.ManageSongTracks(new MListHandler()), toSearch);
        } else if (type == SIMILAR) {
            // The adapter shows artist rows rather than songs for similar artists.
            songAdapter.setType(SongListArrayAdapter.ARTIST);
            ApiManager.GetSimilarsByArtist(getActivity(), new ManageArtistList(), toSearch);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ActivityCanPlay, or this cast throws ClassCastException.
        activityCommunicator = (ActivityCanPlay) getActivity();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the playing highlight; callable only after onCreateView, where songAdapter is
     * created.
     */
    public void resetList() {
        songAdapter.setClicked(-1);
        songAdapter.notifyDataSetChanged();
    }

    // UI
    private void setupFollowingImage() {
        ImageView followArtist = (ImageView) artistHolder.findViewById(R.id.follow);
        if (artistIsFollowed)
            followArtist.setBackgroundResource(R.drawable.followed);
        else
            followArtist.setBackgroundResource(R.drawable.thumbsup);
    }

    private void setupHeader(String playcount) {
        //header image
        ImageLoader loader = ImageLoader.getInstance();
        // Initialises the shared image loader on first use, since displayImage needs a configured
        // loader.
        if (!loader.isInited())
            YZConfig.initImgLoader(getActivity());
        // Rounds the portrait with a corner radius of 250 pixels.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(250))
                .build();

        loader.displayImage(artistImgUrl, artistImg, options);

        ImageView artistBackground = (ImageView) artistHolder.findViewById(R.id.artist_layout_img);
        // The header background is loaded from the same URL by a separate asynchronous task.
        new Utils.SetBitmapBackground(getActivity(), artistBackground).execute(artistImgUrl);

        TextView nbTimesPlayed = (TextView) artistHolder.findViewById(R.id.nb_songs_played);
        // A non-numeric play count throws NumberFormatException here, which the catch in
        // ManageArtist absorbs, so the header is never added.
        int timesPlayed = Integer.parseInt(playcount);
        // Four display bands: 999 shows as 999, 12345 as 12,345 in an English locale, 123456 as
        // 123 k, and 2500000 as 2 M, because integer division truncates.
        if (timesPlayed < 1000) {
            nbTimesPlayed.setText(String.valueOf(timesPlayed));
        } else if (timesPlayed < 50000) {
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            String formattedString = formatter.format(timesPlayed);
            nbTimesPlayed.setText(formattedString);
        } else if (timesPlayed < 1000000) {
            timesPlayed = timesPlayed / 1000;
            nbTimesPlayed.setText(String.valueOf(timesPlayed) + " k");
        } else {
            timesPlayed = timesPlayed / 1000000;
            nbTimesPlayed.setText(String.valueOf(timesPlayed) + " M");
        }

        ImageView playArtist = (ImageView) artistHolder.findViewById(R.id.play_artist_btn);
        playArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playing = getResources().getString(R.string.playing);
                Toast.makeText(getActivity(), playing + " " + artistName,
                        Toast.LENGTH_SHORT).show();
                // Fetches the top tracks again by the name from the info result, routing them to
                // RandomizeAndPlay instead of into the list.
                ApiManager.getTopTracksByArtist(getActivity(), new ApiResults.ManageSongTracks(new RandomizeAndPlay()), artistName);
            }
        });

        ImageView followArtist = (ImageView) artistHolder.findViewById(R.id.follow);
        // Reset before the asynchronous followed-artists check, which can only switch it on.
        artistIsFollowed = false;
        User usr = User.getInstance();
        // Only a connected user's followed list is fetched; otherwise the icon keeps its layout
        // default until first clicked.
        if (usr.isConnected())
            ApiManager.GetFollowedArtists(getActivity().getApplicationContext(), new ApiResults.ManageFollowed(new FollowedHandler()), usr.getId());

        followArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User usr = User.getInstance();
                if (!usr.isConnected()) {
                    String user_feature = getResources().getString(R.string.user_feature);
                    Toast.makeText(getActivity(), user_feature,
                            Toast.LENGTH_LONG).show();
                } else {
                    // State and icon flip immediately; the API callback is null, so the request's
                    // outcome is never checked.
                    if (artistIsFollowed) {
                        ApiManager.UnfollowArtist(getActivity(), null, artistName, usr.getId(), usr.getToken());
                        artistIsFollowed = false;
                    } else {
                        ApiManager.FollowArtist(getActivity(), null, artistName, gid, usr.getId(), usr.getToken());
                        artistIsFollowed = true;
                    }
                    setupFollowingImage();
                }
            }
        });

        ImageView shareArtist = (ImageView) artistHolder.findViewById(R.id.share);
        shareArtist.setOnClickListener(new ShareArtist());
    }

    // Marks the artist as followed if it is in the user's followed list
    private class FollowedHandler implements ApiResults.SongListHandler {
        @Override
        public void updateList(ArrayList<Song> list) {
            if (list != null)
                for (Song s : list)
                    if (artistName.contentEquals(s.getArtistName())) {
                        artistIsFollowed = true;
                        setupFollowingImage();
                    }
        }
    }

    private class ShareArtist implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String yzLink = "http://musicsite.example/?artist=";
            // Spaces in the name become underscores in the shared link, so "Some Artist" becomes
            // "Some_Artist".
            yzLink += artistName.replace(' ', '_');
            sendIntent.putExtra(Intent.EXTRA_TEXT, yzLink);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    private class RandomizeAndPlay implements ApiResults.SongListHandler {
        @Override
        public void updateList(ArrayList<Song> list) {
            // Shuffles the freshly fetched list, not songs, with a time-seeded Random so each
            // press gives a different order, then plays from its first track.
            long seed = System.nanoTime();
            if (list != null) {
                Collections.shuffle(list, new Random(seed));
                activityCommunicator.tellActivityToPlayMusic(list, 0);
            } else if (isAdded()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.default_internet_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // API result handlers
    private class ManageArtist implements ApiManager.OnResultCallback {
        @Override
        public void OnResult(String json) {
            // Only a result with exactly one artist row builds the header; zero or several rows, a
            // missing field or any parse error leave the page without one.
            if (json != null) {
                try {
                    JsonArray results = ApiResults.getTable(json);
                    if (results != null && results.size() == 1) {
                        JsonObject artist = results.get(0).getAsJsonObject();
                        artistImgUrl = artist.get("imgUrl").getAsString();
                        artistName = artist.get("NAME").getAsString();
                        gid = artist.get("GID").getAsString();
                        setupHeader(artist.get("playcount").getAsString());
                        // The adapter is detached before addHeaderView because older ListView
                        // versions reject adding a header while an adapter is set, and setting it
                        // again makes the list wrap the adapter to include the header.
                        listView.setAdapter(null);
                        listView.addHeaderView(artistHolder);
                        listView.setAdapter(songAdapter);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private class ManageArtistList implements ApiManager.OnResultCallback {
        @Override
        public void OnResult(String json) {
            try {
                // A null or non-array table throws here and falls through to the error toast
                // below.
                JsonElement jArtists = ApiResults.getTable(json);
                JsonArray artists = jArtists.getAsJsonArray();
                // Replaces any earlier entries; each similar artist becomes a Song holding only
                // its name and image URL, which the ARTIST-mode adapter displays.
                songs.clear();
                for (JsonElement a : artists) {
                    JsonObject artist = a.getAsJsonObject();
                    String similarName = artist.get("artistName").getAsString();
                    String url = artist.get("artistImage300").getAsString();
                    Song s = new Song();
                    s.setArtistName(similarName);
                    s.setmediaUrl(url);
                    songs.add(s);
                }
                songAdapter.notifyDataSetChanged();
                listDialog.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // On error the spinner is left showing and only the toast appears, and only while
                // the fragment is attached.
                if (isAdded()) {
                    String default_error = getResources().getString(R.string.default_error);
                    Toast.makeText(getActivity(), default_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class MListHandler implements ApiResults.SongListHandler {

        @Override
        public void updateList(ArrayList<Song> list) {
            if (list != null) {
                // Appends rather than replaces, so results accumulate if this handler runs more
                // than once.
                songs.addAll(list);
            }
            // With no tracks the list stays empty, yet the spinner is still hidden below.
            if (songAdapter != null && !songs.isEmpty()) {
                songAdapter.notifyDataSetChanged();
                if (playMusic) {
                    Log.v("ARTIST FRAGMENT", "play Music ?");
                    // The first row is highlighted to match the track handed to the host for
                    // playback.
                    songAdapter.setClicked(0);
                    songAdapter.notifyDataSetChanged();
                    activityCommunicator.tellActivityToPlayMusic(songs, 0);
                    playMusic = false;
                }
            }
            listDialog.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
