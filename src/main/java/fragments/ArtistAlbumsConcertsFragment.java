/*
 * Shows an artist's albums or concerts in one list and lets the user open an entry to see its
 * tracks or concert details. onCreateView reads the artist name and type from the arguments, sends
 * an analytics event and requests data. ManageAlbums, ManageConcerts or loadFavAlbums fill the
 * shared albums list behind albumsAdapter. OnAlbumClickedListener switches the list to
 * songAdapter, and UpdateSongList fills songs. insideAlbum records which level is showing, and
 * onBackClicked or clickedBack return to the top level. The arguments must hold "toSearch" and
 * "fragmentType" before the view is created, and the host activity must implement ActivityCanPlay.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Song;

import utils.ActivityCanPlay;
import utils.User;

public class ArtistAlbumsConcertsFragment extends Fragment
{
    /**
     * Values of the "fragmentType" argument; they choose the analytics action, the empty-list
     * message, the adapter type and which API request is made.
     */
    public static final int ALBUMS = 0;
    public static final int CONCERTS = 1;

    /**
     * Top-level entries, either albums or concerts, backing albumsAdapter; ManageAlbums,
     * ManageConcerts and loadFavAlbums clear and refill it.
     */
    private ArrayList<Song> albums = new ArrayList<Song>();
    /**
     * Entries of the selected album or concert, backing songAdapter; it is cleared on each entry
     * click and appended to by UpdateSongList.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();

    /**
     * True while one entry's detail list is shown; onCreateView checks it so a recreated view
     * reopens the same level.
     */
    private boolean insideAlbum = false;
    private SongListArrayAdapter songAdapter;

    private View           headerView;
    private TextView       albumTitleTV;
    private String         albumTitle;
    private TextView       albumBack;
    private ListView       listView;
    private TextView       listStatus;
    private ProgressBar    listDialog;
    private SongListArrayAdapter albumsAdapter;
    private ActivityCanPlay activityCommunicator;
    private String artistName;
    private boolean fromLibrary;
    private boolean bottomPadding;
    /**
     * Either ALBUMS or CONCERTS, read from the arguments in onCreateView.
     */
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read once per fragment creation; onCreateView uses it to leave room at the bottom of the
        // list.
        if(((MyApplication)getActivity().getApplication()).getShowingBottomBar())
            bottomPadding = true;
        else
            bottomPadding = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle.
        this.artistName = args.getString("toSearch");
        this.type = args.getInt("fragmentType");

        String action = "artist_albums";

        // Any type other than CONCERTS is logged with the albums action.
        if(type == CONCERTS)
            action = "artist_concerts";

        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
            MyApplication.TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory("ArtistPage")
                                                     .setAction(action)
                                                     .setLabel(artistName)
                                                     .setValue(1L).build());

        // Sends the queued hits now instead of waiting for the next automatic dispatch.
        GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
        Log.v("Analytics", "Sending ArtistPage in with label :" +
                artistName + " and action : " + action);


        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        this.listView   = (ListView)view.findViewById(android.R.id.list);
        this.listDialog = (ProgressBar)view.findViewById(R.id.loading_playlist);
        this.listStatus = (TextView)view.findViewById(R.id.status_playlist);

        // The message matches the type but stays hidden until a load fails or returns no table.
        if(type == CONCERTS)
            this.listStatus.setText(getActivity().getApplicationContext().getResources().getString(R.string.no_concert));
        else
            this.listStatus.setText(getActivity().getApplicationContext().getResources().getString(R.string.no_albums));
        this.listStatus.setVisibility(View.GONE);

        // Keeps the spinner drawn above the list while data loads.
        this.listDialog.bringToFront();

        //Inflates the list
        albumsAdapter     = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, albums);

        // The header carries the detail level's title and back button, and it is added before
        // setAdapter because older platform versions reject headers added after an adapter.
        headerView      = inflater.inflate(R.layout.playlist_header, null);
        albumTitleTV    = (TextView)headerView.findViewById(R.id.pl_title);
        albumBack       = (TextView)headerView.findViewById(R.id.pl_back_btn);
        albumBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackClicked();
            }
        });

        listView.addHeaderView(headerView);



        // Restores the detail level when the view is recreated, reusing songAdapter and albumTitle
        // kept in fields.
        if(insideAlbum)
        {
            listView.setOnItemClickListener(new OnPlayMusicClickedListener());
            listView.setAdapter(songAdapter);

            albumTitleTV = (TextView)headerView.findViewById(R.id.pl_title);
            albumTitleTV.setText(albumTitle);

            headerView.setVisibility(View.VISIBLE);
            albumBack.setVisibility(View.VISIBLE);
            albumTitleTV.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setOnItemClickListener(new OnAlbumClickedListener());

            headerView.setVisibility(View.GONE);
            albumBack.setVisibility(View.GONE);
            albumTitleTV.setVisibility(View.GONE);

            listView.setAdapter(albumsAdapter);
        }

        listView.setDividerHeight(0);

        // The padding is 80 pixels, not density-scaled units.
        if(bottomPadding)
            listView.setPadding(0, 0, 0, 80);

        // The spinner stays visible until a result callback or loadFavAlbums hides it.
        listDialog.setVisibility(View.VISIBLE);



        if(type == ALBUMS)
        {
            albumsAdapter.setType(SongListArrayAdapter.ALBUM);
            fromLibrary = args.getBoolean("fromLibrary");
            // Library mode lists the user's favorite albums from User instead of calling the API,
            // and onResume reloads them.
            if(fromLibrary)
            {
                loadFavAlbums();
            }
            else
            {
                ApiManager.GetArtistAlbumsList(getActivity(), new ManageAlbums(), artistName);
            }

        }
        else if(type == CONCERTS)
        {
            albumsAdapter.setType(SongListArrayAdapter.CONCERT);
            albumsAdapter.showSource(false);
            ApiManager.GetConcertsByArtist(getActivity(), new ManageConcerts(), artistName);
        }





        return view;
    }

    /**
     * Replaces albums with the user's favorite albums and hides the spinner. With no user or no
     * favorites the list stays empty and listStatus stays hidden. albumsAdapter must already
     * exist, so this only works after onCreateView.
     */
    private void loadFavAlbums()
    {
        albums.clear();
        if(listDialog!=null)
            listDialog.setVisibility(View.GONE);


        if(User.getInstance()!=null && User.getInstance().getFavoriteAlbums()!=null )
        {
            for(Song album: User.getInstance().getFavoriteAlbums())
            {
                albums.add(album);
            }
            albumsAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the favorites each time the fragment resumes, so changes made elsewhere show
        // up; fromLibrary stays false until onCreateView reads it.
        if(fromLibrary)
        {
            loadFavAlbums();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ActivityCanPlay.
        activityCommunicator = (ActivityCanPlay)getActivity();
    }

    /**
     * Handles clicks on the detail level: concert rows open their link in another app, and other
     * rows start playback.
     */
    private class OnPlayMusicClickedListener implements android.widget.AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
        {
            //Skip the header rows
            int i = pos - listView.getHeaderViewsCount();
            // A click on the header row is no item.
            if(i < 0) return;

            // For concerts, the row's getDataURI() value is opened with ACTION_VIEW.
            if(type == CONCERTS)
            {
                Song s = songs.get(i);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(s.getDataURI()));
                startActivity(intent);
            }
            else
            {
                // Marks row i in the adapter so it is drawn as the clicked one.
                songAdapter.setClicked(i);
                songAdapter.notifyDataSetChanged();

                // The list is padded the next time the view is created.
                bottomPadding = true;

                // Passes the whole songs list and the index, so the activity gets the clicked
                // track together with the rest of the album.
                activityCommunicator.tellActivityToPlayMusic(songs, i);
            }

        }
    }

    /**
     * Opens the clicked top-level entry: it swaps in a new songAdapter over songs, shows the
     * header and requests the entry's contents.
     */
    private class OnAlbumClickedListener implements android.widget.AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
        {
            // Positions count the header row, so with one header, position 1 maps to albums index
            // 0.
            Song albumClicked  = albums.get(pos - listView.getHeaderViewsCount());

            songAdapter = new SongListArrayAdapter(getActivity(),android.R.layout.simple_list_item_1, songs);
            insideAlbum = true;

            listView.setAdapter(songAdapter);

            // ManageAlbums stores the album name through setArtistName, so this yields the album
            // title; for concerts it yields the artist name.
            albumTitle = albumClicked.getArtistName();
            albumTitleTV.setText(albumTitle);

            headerView.setVisibility(View.VISIBLE);
            albumBack.setVisibility(View.VISIBLE);
            albumTitleTV.setVisibility(View.VISIBLE);

            // Clears the previous entry's items, because UpdateSongList only appends.
            songs.clear();
            if(type == ALBUMS)
            {
                songAdapter.setType(SongListArrayAdapter.NORMAL);
                // The album's mediaUrl, its image URL, goes to UpdateSongList, which copies it
                // onto every track.
                ApiManager.GetArtistAlbumDetails(getActivity(), new ApiResults.ManageSongTracks(new UpdateSongList(albumClicked.getmediaUrl())),
                                                 albumClicked.getAlbumArtistName(), albumTitle);
            }
            else if(type == CONCERTS)
            {
                songAdapter.setType(SongListArrayAdapter.CONCERT);
                // ManageConcerts stores the date in length and the city in title, so the request
                // gets artist, date and city.
                ApiManager.GetConcertDetail(getActivity(), new ApiResults.ManageConcertDetails(new UpdateSongList(albumClicked.getmediaUrl())),
                                            albumClicked.getArtistName(), albumClicked.getLength(), albumClicked.getTitle());
            }

            // From now on, clicks play or open items instead of opening entries.
            listView.setOnItemClickListener(new OnPlayMusicClickedListener());
        }
    }

    /**
     * Receives a parsed detail list, appends it to songs and sets every entry in songs to the same
     * mediaUrl. A null list is ignored.
     */
    public class UpdateSongList implements ApiResults.SongListHandler
    {
        private String mediaUrl;

        public UpdateSongList(String mediaUrl)
        {
            this.mediaUrl = mediaUrl;
        }

        @Override
        public void updateList(ArrayList<Song> list)
        {

            if(list != null)
            {
                songs.addAll(list);

                for(Song s: songs)
                {
                    s.setmediaUrl(mediaUrl);
                }

                if(songAdapter != null)
                    songAdapter.notifyDataSetChanged();

                // Hides the spinner left from the initial load and makes sure the list is visible.
                listDialog.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }


    //------------------------------------------------------------------------
    //                          VIEW CALLBACKS
    //------------------------------------------------------------------------

    private void onBackClicked()
    {
        // albumsAdapter still holds the loaded entries, so going back needs no reload.
        listView.setAdapter(albumsAdapter);
        insideAlbum = false;

        headerView.setVisibility(View.GONE);
        albumBack.setVisibility(View.GONE);
        albumTitleTV.setVisibility(View.GONE);
        listView.setOnItemClickListener(new OnAlbumClickedListener());
    }

    /**
     * For the host's back handling: when a detail list is shown, it returns to the top level and
     * returns true; otherwise it returns false so the host handles back itself.
     */
    public boolean clickedBack()
    {
        boolean backClickHandled = false;

        if(insideAlbum)
        {
            onBackClicked();
            backClickHandled = true;
        }
        return backClickHandled;
    }

    //------------------------------------------------------------------------
    //                          CALLBACKS HANDLER
    //------------------------------------------------------------------------



    private class ManageAlbums implements ApiManager.OnResultCallback
    {
        @Override
        public void OnResult(String jArtistAlbums)
        {

            try
            {
                // Each album object needs albumName, albumImage300, artistName and id; a missing
                // key throws and lands in the catch block. Album name goes into artistName, the
                // album's artist into albumArtistName, the image into mediaUrl and the id into
                // guid.
                JsonElement jTable = ApiResults.getTable(jArtistAlbums);
                JsonArray jAlbums = jTable.getAsJsonArray();

                // Cleared only after the table is read as an array, so a response without a table
                // keeps the old entries.
                albums.clear();

                for(JsonElement aJAlbum:  jAlbums)
                {
                    JsonObject jAlbum = aJAlbum.getAsJsonObject();

                    String albumName = jAlbum.get("albumName").getAsString();
                    String url       = jAlbum.get("albumImage300").getAsString();


                    Song s = new Song();
                    s.setmediaUrl(url);
                    s.setArtistName(albumName);
                    s.setAlbumArtistName(jAlbum.get("artistName").getAsString());
                    s.setGuid(jAlbum.get("id").getAsString());
                    albums.add(s);
                }

                albumsAdapter.notifyDataSetChanged();
                if(listDialog!=null)
                    listDialog.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                // On any parse error the spinner is hidden and the empty message shown, but only
                // while an activity is attached.
                Log.e("exceptionalbum", String.valueOf(e.getMessage()));
                Activity activity = getActivity();
                if(activity != null)
                {
                    listDialog.setVisibility(View.GONE);
                    listStatus.setVisibility(View.VISIBLE);
                }
                Log.e("FICHE ARTIST", "JSON ERROR", e);
            }
        }
    }


    private class ManageConcerts implements ApiManager.OnResultCallback
    {
        @Override
        public void OnResult(String jConcert)
        {
            try
            {
                // A null table means no concerts, and the else branch shows the empty message.
                JsonElement jTable = ApiResults.getTable(jConcert);

                if(jTable != null)
                {
                    JsonArray jConcerts = jTable.getAsJsonArray();
                    albums.clear();

                    for(JsonElement aJConcert: jConcerts)
                    {
                        JsonObject jConc  = aJConcert.getAsJsonObject();
                        // Field mapping: city into title, image into mediaUrl, affiliate link into
                        // source, and event date into length; OnAlbumClickedListener reads these
                        // fields back for the detail request.
                        String     city   = jConc.get("venueCity").getAsString();
                        String     url    = jConc.get("merchant_image_url").getAsString();
                        String     source = jConc.get("affiliateLink").getAsString();
                        String      date  = jConc.get("eventDate").getAsString();

                        Song s = new Song();
                        s.setTitle(city);

                        s.setArtistName(artistName);
                        s.setmediaUrl(url);
                        s.setSource(source);
                        s.setLength(date);
                        albums.add(s);
                    }
                    albumsAdapter.notifyDataSetChanged();
                }
                else
                {
                    listStatus.setVisibility(View.VISIBLE);
                }
                if(listDialog!=null)
                    listDialog.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                // Unlike ManageAlbums, this does not check that an activity is attached before
                // touching the views.
                Log.e("JSON PARSING ERROR : ", "", e);
                listDialog.setVisibility(View.GONE);
                listStatus.setVisibility(View.VISIBLE);
            }
        }
    }
}
