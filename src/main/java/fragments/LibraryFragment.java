/*
 * Fills one song list from the sources chosen by the "type" argument: the device media store,
 * cloud files, the user's playlists and songs saved for offline use, with ALL combining them.
 * Every source adds into the shared songs list that backs the adapter. The flags
 * trackListHasBeenLoaded, loadedMoreSongs and isLoadingMore, together with resOffset, decide
 * whether loadTrackList refetches, which sources it touches and which page it asks for. Typing in
 * the header filter and scrolling near the end reset or advance the offset and call loadTrackList
 * again. Menu visibility acts as the page-visible signal, which reloads the list or cancels a
 * running device scan.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;
import api.NetworkHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Song;

import utils.ActivityCanPlay;
import utils.AutoCompleteSpinner;
import utils.OnPlaylistOptClicked;
import utils.User;
import utils.Utils;

/**
 * In this fragment, we want to load the songs from the sources selected by "type" :
 * device, cloud, offline songs and the user's playlists.
 */
public class LibraryFragment extends Fragment {

    private ArrayList<Song> songs = new ArrayList<Song>();
    private ListView listView;
    private SongListArrayAdapter songAdapter;
    private ActivityCanPlay activityCommunicator;
    private ProgressBar listDialog;
    private TextView listStatus;
    /**
     * Set at the end of onCreateView, so a visibility change before then does not reload.
     */
    private boolean viewHasBeenCreated = false;
    /**
     * When true, loadTrackList skips the LOCAL, CLOUD and ALL fetches. OFFLINE ignores it and
     * reloads every time.
     */
    private boolean trackListHasBeenLoaded = false;
    /**
     * In ALL mode, true once the device and offline songs were added for the current filter text.
     * Later pages then fetch only remote sources.
     */
    private boolean loadedMoreSongs = false;
    /**
     * True while a scroll-triggered page is pending. MListHandler clears it on a reply that is
     * null or has songs.
     */
    private boolean isLoadingMore = false;
    /**
     * Start index sent with cloud and playlist requests. It grows by OFFSET_SIZE + 1 per scroll
     * page.
     */
    private int resOffset = 0;
    private static final int OFFSET_SIZE = 10;
    private int type;
    private CharSequence inputText = "";
    private LinearLayout header;
    private String userId;
    private boolean bottomPadding;

    public static final int PLAYLISTS = 0;
    public static final int LOCAL = 1;
    public static final int CLOUD = 2;
    public static final int OFFLINE = 3;
    public static final int ALL = 4;


    /**
     * Copies the application's flag for whether the bottom bar is showing.
     */
    private void setBottomPadding() {
        if (((MyApplication) getActivity().getApplication()).getShowingBottomBar()) {
            bottomPadding = true;
        } else {
            bottomPadding = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We check if the padding has to be changed
        setBottomPadding();
    }


    private getLocalSongs localSongsAsync;

    private void setupFilter() {
        // The header holds the search field and is added above the list, so item positions must
        // later be shifted by the header count.
        header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_browse_list_header, null);

        // Hide IntelliMix
        RelativeLayout smartMix = (RelativeLayout) header.findViewById(R.id.startIntelliMix);
        if (smartMix != null) {
            smartMix.setVisibility(View.GONE);
        }
        listView.addHeaderView(header);
        AutoCompleteSpinner inputSearch = (AutoCompleteSpinner) header.findViewById(R.id.autocompletetextview);

        inputSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.v("textedit", "has focus");
                    // While typing, the bottom bar is hidden and the list loses its bottom
                    // padding. Losing focus brings the bar back with 100 pixels of bottom padding.
                    activityCommunicator.hideBottomBar();
                    listView.setPadding(0, 0, 0, 0);
                } else {
                    Log.v("textedit", "has not focus");
                    activityCommunicator.showBottomBar();
                    listView.setPadding(0, 0, 0, 100);
                }
            }
        });

        inputSearch.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_search_gris), null, null, null);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each keystroke clears the loaded flag so loadTrackList does not skip, and starts
                // from an empty list at offset 0. The new text is sent as the cloud query and also
                // applied as the adapter filter.
                inputText = cs;
                resOffset = 0;
                songs.clear();
                loadedMoreSongs = false;
                trackListHasBeenLoaded = false;
                loadTrackList(true);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Menu visibility is used as the page-visible signal. Becoming visible reloads only once
        // the view exists, and hiding cancels a running device scan. A scan cancelled before it
        // delivered its songs leaves the list to be loaded again from the start.
        if (visible && viewHasBeenCreated) {
            loadTrackList(true);
        } else if (!visible) {
            if (localSongsAsync != null && localSongsAsync.getStatus() != AsyncTask.Status.FINISHED) {
                localSongsAsync.cancel(true);
                resOffset = 0;
                songs.clear();
                songAdapter.notifyDataSetChanged();
                loadedMoreSongs = false;
                trackListHasBeenLoaded = false;
            }
        }
        // On each visibility change a LOCAL list switches the adapter to its LOCAL type, replacing
        // the NORMAL_NO_PLANE type set in onCreateView.
        if (type == LibraryFragment.LOCAL) {
            songAdapter.setType(SongListArrayAdapter.LOCAL);
        }
    }


    private void setupScroll() {

        Log.v("SETUP SCROLL", "SETUP SCROLL");
        // A list not yet marked loaded starts empty before the scroll listener is installed.
        if (!trackListHasBeenLoaded) {
            songs.clear();
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int lastInScreen = firstVisibleItem + visibleItemCount;
                // This fires only when the visible end is exactly three rows short of the total.
                // For example, first 0 plus 7 visible equals 10 minus 3, which moves resOffset
                // from 0 to 11 and forces a refetch.
                if ((!(isLoadingMore)) && (lastInScreen == totalItemCount - 3)) {
                    resOffset += OFFSET_SIZE + 1;
                    isLoadingMore = true;
                    trackListHasBeenLoaded = false;
                    loadTrackList(true);
                }
            }
        });
    }

    /*
     * Instantiates the UI elements and sets up the list listeners depending on the type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listDialog = (ProgressBar) view.findViewById(R.id.loading_list);
        listDialog.bringToFront();
        localSongsAsync = null;
        listStatus = (TextView) view.findViewById(R.id.status_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // setupFilter adds a header for ALL and CLOUD, so the header count is subtracted
                // before the position is used with the adapter's songs.
                pos -= listView.getHeaderViewsCount();
                songAdapter.setClicked(pos);
                songAdapter.notifyDataSetChanged();
                bottomPadding = true;
                activityCommunicator.tellActivityToPlayMusic(songAdapter.getSongs(), pos);
            }

        });
        Utils.setBottomPadding(getActivity().getApplication(), listView);


        // Only ALL and CLOUD get the search header and scroll paging. LOCAL gets its status text
        // in loadTrackList, not here.
        type = getArguments().getInt("type");
        songAdapter = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, songs);
        if (type == LOCAL) {
            songAdapter.setType(SongListArrayAdapter.NORMAL_NO_PLANE);
        }
        if ((type == ALL) || (type == CLOUD)) {
            setupFilter();
            setupScroll();
        }

        switch (type) {

            case CLOUD:
                listStatus.setText(getActivity().getApplicationContext().getString(R.string.lib_no_cloud));
                break;
            case OFFLINE:
                listStatus.setText(getActivity().getApplicationContext().getString(R.string.lib_no_offline));
                break;
        }
        listView.setAdapter(songAdapter);
        listView.setDividerHeight(0);
        // The first load runs before viewHasBeenCreated is set, so a visibility change during
        // creation cannot start a second load.
        loadTrackList(false);

        viewHasBeenCreated = true;
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityCommunicator = (ActivityCanPlay) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void weDontReload() {
        // When a reload is skipped, an empty CLOUD or OFFLINE list shows its status text. LOCAL
        // and ALL never show it here.
        if (((type == CLOUD) || (type == OFFLINE)) && (songs.size() == 0)) {
            listStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This function loads differents lists of songs depending on the type argument.
     */
    private void loadTrackList(boolean visible) {
        // The user id is read again on each load, so signing in or out takes effect on the next
        // load.
        userId = User.getInstance().getId();

        if ((trackListHasBeenLoaded == true) && (type == LOCAL || type == CLOUD || type == ALL)) {
            weDontReload();
        } else {
            if (listDialog != null) {
                listDialog.setVisibility(View.VISIBLE);
                listStatus.setVisibility(View.GONE);
            }
            // The flag is set before any async request is sent, so a repeated call while requests
            // are pending skips the fetch.
            trackListHasBeenLoaded = true;
            switch (type) {

                case LOCAL:
                    songs.clear();
                    localSongsAsync = new getLocalSongs();
                    listStatus.setText(getActivity().getApplicationContext().getString(R.string.lib_no_local));
                    localSongsAsync.execute(false);
                    break;

                case CLOUD:
                    if (userId != null) {
                        // A signed-out user gets no cloud request. The spinner is hidden and the
                        // list is shown as it is.
                        ApiManager.GetCloudFiles(getActivity(), new ApiResults.ManageCloudFiles(new MListHandler(false)), userId, resOffset, OFFSET_SIZE, inputText.toString());
                    } else {
                        listDialog.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
                case OFFLINE:
                    songs.clear();
                    getOfflineSongs(false);
                    break;
                case ALL:
                    // Remote sources are fetched only when signed in and online. Device and
                    // offline songs are added only on the first ALL load of a filter text, so later
                    // pages refetch only remote data.
                    if (userId != null && NetworkHelper.isInternetAvailable(getActivity())) {
                        ApiManager.GetUserPlaylistsList(getActivity(), new GetSongsFromPlaylists(), userId);
                        try {
                            ApiManager.GetCloudFiles(getActivity(), new ApiResults.ManageCloudFiles(new MListHandler(true)), userId, resOffset, OFFSET_SIZE, inputText.toString());
                        } catch (Exception e) {

                        }
                    }
                    // Device and offline songs are added once per filter text. The text watcher
                    // and the hide-time cancel clear loadedMoreSongs, so they are added again
                    // after either.
                    if (loadedMoreSongs == false) {
                        Log.v("get Local songs", "get local songs");
                        localSongsAsync = new getLocalSongs();
                        localSongsAsync.execute(true);
                        getOfflineSongs(true);

                    }
                    loadedMoreSongs = true;
                    break;
            }
        }
    }

    /**
     * Receives the user's playlist list as JSON and asks for each playlist's songs at the current
     * resOffset, OFFSET_SIZE at a time. Each reply is appended through an appending MListHandler,
     * and any parse failure is only logged.
     */
    private class GetSongsFromPlaylists implements ApiManager.OnResultCallback {
        @Override
        public void OnResult(String json) {
            try {
                JsonArray jPlaylists;
                jPlaylists = ApiResults.getTable(json);

                // A reply that yields no playlist array only hides the spinner.
                if (jPlaylists == null) {
                    listDialog.setVisibility(View.GONE);
                } else {
                    for (JsonElement p : jPlaylists) {
                        String plId = p.getAsJsonObject().get("playlistID").getAsString();
                        Log.v("OFFSET", "off" + resOffset);
                        ApiManager.GetPlaylistById(getActivity(), new ApiResults.ManagePlaylists(new MListHandler(true)), User.getInstance(), plId, resOffset, OFFSET_SIZE);
                        Log.v("getting playlist : ", " id = " + plId);
                    }
                }
            } catch (Exception e) {
                Log.e("JSON PARSING ERROR : ", "", e);
            }
        }
    }

    private class MListHandler implements ApiResults.SongListHandler {
        /**
         * True for sources that are merged with others, as in ALL mode. A null reply then hides
         * the empty-status text instead of showing it, because other sources may still fill the
         * list.
         */
        private boolean append;

        public MListHandler(boolean appendToList) {
            append = appendToList;
        }

        @Override
        public void updateList(ArrayList<Song> list) {

            // This is cleared on every reply that adds songs or is null, so the next scroll can page
            // again; an empty page leaves it set, so the list pages no further.
            if (list == null || !list.isEmpty())
                isLoadingMore = false;
            if (list != null) {
                Log.v("lib fragment", "la liste est pas nulle");
                songs.addAll(list);
                listStatus.setVisibility(View.GONE);
            } else {
                if (append == true) {
                    Log.v("lib fragment", "la liste est nulle mais on s'en fou");
                    listStatus.setVisibility(View.GONE);
                } else {
                    Log.v("lib fragment", "la liste est nulle et on le dit");
                    listStatus.setVisibility(View.VISIBLE);
                }
            }
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
            listDialog.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The current search text is applied again after each reply, so newly added songs
            // respect the filter.
            songAdapter.getFilter().filter(inputText);
        }
    }

    /**
     * Adds every stored song with a non-null offlineDataURI that
     * OnPlaylistOptClicked.isSongOffline accepts. Database errors and a NullPointerException are
     * only logged, and the adapter refresh and spinner hide run either way.
     */
    private void getOfflineSongs(boolean fromAll) {
        try {
            DatabaseHelper helper = DatabaseManager.getInstance(getActivity().getApplicationContext()).getHelper();
            Dao<Song, String> dao = helper.getSongDao();

            try {
                // Generate the songs from sqlite
                List<Song> songsoffline = dao.queryBuilder().where().isNotNull("offlineDataURI").query();
                for (Song s : songsoffline) {
                    if (OnPlaylistOptClicked.isSongOffline(s)) {
                        songs.add(s);
                    }
                }
                // If no offline songs
                if (songs.size() == 0) {
                    if (fromAll != true) {
                        listStatus.setText(getActivity().getApplicationContext().getString(R.string.lib_no_offline));
                        listStatus.setVisibility(View.VISIBLE);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        songAdapter.notifyDataSetChanged();
        listDialog.setVisibility(View.GONE);
    }

    /**
     * Scans the device media store for audio files and builds Song objects from each file's
     * metadata. onPreExecute opens the cursor on the UI thread, doInBackground walks it, and
     * onPostExecute adds the result through the adapter and closes the cursor.
     */
    private class getLocalSongs extends AsyncTask<Boolean, Void, ArrayList<Song>> {

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Cursor musiccursor;
        int music_column_index;

        int count;

        @Override
        protected ArrayList<Song> doInBackground(Boolean... params) {
            // A garbage collection is requested before the scan starts.
            System.gc();

            ArrayList<Song> songsToAdd = new ArrayList<Song>();

            try {
                // A file setDataSource cannot read is skipped. Any other runtime failure ends the
                // whole scan. The songs collected so far are still returned.
                while (musiccursor != null && !musiccursor.isAfterLast()) {
                    music_column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    String filename = musiccursor.getString(music_column_index);

                    try {
                        mmr.setDataSource(filename);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        musiccursor.moveToNext();
                        continue;
                    }

                    String song_title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (song_title == null) {
                        // With no title tag, the file path without its extension is used as the
                        // title.
                        song_title = Utils.removeExtension(filename);
                    }

                    String song_artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (song_artist == null) {
                        song_artist = "";
                    }

                    // Get the album artwork
                    music_column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

                    Song song = new Song();
                    song.setTitle(song_title);
                    song.setArtistName(song_artist);
                    song.setDataURI(filename);
                    song.setSource("local");

                    music_column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                    String albumId = musiccursor.getString(music_column_index);

                    // Album art is looked up by album id with one query per song. A found art path
                    // becomes a file URI in the song's media URL.
                    Cursor cursor = getActivity().managedQuery(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.Albums._ID,
                                    MediaStore.Audio.Albums.ALBUM_ART},
                            MediaStore.Audio.Albums._ID + "=?",
                            new String[]{String.valueOf(albumId)},
                            null);

                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        if (path != null) {
                            song.setmediaUrl("file:///" + path);
                        }
                    }
                    getActivity().stopManagingCursor(cursor);
                    cursor.close();

                    songsToAdd.add(song);

                    musiccursor.moveToNext();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            return songsToAdd;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            String[] proj = {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.SIZE};
            ContentResolver contentResolver = LibraryFragment.this.getActivity().getContentResolver();

            // The cursor is moved to its first row here, so the background loop starts at the
            // first track. A null cursor makes the loop return an empty list.
            musiccursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
            if (musiccursor != null) {
                musiccursor.moveToFirst();
            }

        }

        @Override
        protected void onPostExecute(ArrayList<Song> songsToAdd) {

            // The songs are added through the adapter, not straight into songs, and the cursor is
            // released only on this path.
            if (songsToAdd != null) {
                try {
                    songAdapter.addAll(songsToAdd);
                    songAdapter.notifyDataSetChanged();
                    listDialog.setVisibility(View.GONE);
                    if (musiccursor != null && getActivity() != null) {
                        getActivity().stopManagingCursor(musiccursor);
                    }
                    if (musiccursor != null) {
                        musiccursor.close();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
