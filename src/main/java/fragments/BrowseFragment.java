/*
 * Shows a header with a selector and a horizontal artist carousel above a paged song list, all
 * driven by one selected string and by the type passed in the arguments. updateSelection resets
 * the three offsets, clears the carousel and asks ApiManager for the first artist page and the
 * first track page. ManageTopArtists and MListHandler receive the replies and refill topArtists
 * and songs. Scrolling near the end of either list advances its offset and requests the next page;
 * lastOffset and loadingMoreSongs stop pages from being shown twice or requested repeatedly. Song
 * taps and the IntelliMix button hand a song list to the host activity, which is cast to
 * ActivityCanPlay and to BrowseActivity.
 */
package fragments;

import adapters.SongListArrayAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;

import carousel.CarouselScroller;
import carousel.CarouselView;
import carousel.HorizontalListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talrator.AndroidApp.BrowseActivity;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Artist;
import model.Song;

import utils.ActivityCanPlay;
import utils.AutoCompleteSpinner;
import utils.CustomViewPager;
import utils.Utils;

/**
 * Browses top artists and tracks by genre, mood, country or popularity.
 */
public class BrowseFragment extends Fragment {
    private ListView listView;
    /**
     * Backing list for songAdapter, also passed to the activity on play. MListHandler clears and
     * appends in place, so the adapter keeps seeing the same instance.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    /**
     * Artists from every page received for the current selection. reloadTopArtists copies the ones
     * from index lastOffset on into the carousel.
     */
    private List<Artist> topArtists = new ArrayList<Artist>();
    private SongListArrayAdapter songAdapter;
    private AutoCompleteSpinner selector;
    /**
     * Value sent with every artist and track request. It is null until the first updateSelection,
     * and updateSelector then shows entries[0] as the hint.
     */
    private String selected;
    /**
     * One of the four constants below, read from the "type" argument. It chooses the string array,
     * the ApiManager calls and the analytics action.
     */
    private int type;
    private ProgressBar listDialog;
    private ProgressBar carouselDialog;
    /**
     * Entries of the array chosen by type. The Enter-key handler only accepts text that is exactly
     * one of these.
     */
    private String[] entries;
    /**
     * addCarousel returns this same adapter, so topArtistAdapter and carouselAdapter end up as one
     * object.
     */
    private CarouselScroller carouselAdapter;
    private CarouselScroller topArtistAdapter;
    public static final int GENRE = 0, MOODS=1, COUNTRIES=2,POPULAR=3;
    /**
     * Offset sent with the next track request. Zero marks a fresh selection, and MListHandler
     * clears songs only then.
     */
    private int tracksOffset;
    /**
     * Offset sent with the next artist request. ManageTopArtists clears topArtists only when this
     * is zero.
     */
    private int artistOffset;
    /**
     * Count of artists already in the carousel, so reloadTopArtists does not add them again.
     */
    private int lastOffset;
    private Spinner audioVideoSpinner;
    private ActivityCanPlay activityCommunicator;
    private static final String LOG = "BROWSE FRAGMENT :";
    private boolean loadingMoreSongs;
    private HorizontalListView carouselViewPager;
    /**
     * True while the carousel is being dragged, so a tap that ends a drag does not open an artist.
     */
    private boolean isScrolling;
    private ViewGroup carouselHolder;
    /**
     * Kept from onCreateView for addCarousel, which inflates the carousel layout with it.
     */
    private LayoutInflater inflater;
    private RelativeLayout buttonIntelliMix;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        Log.i(LOG, "OnCreateView");
        // The arguments bundle must exist. If "type" is missing, getInt returns 0, which is GENRE.
        type = getArguments().getInt("type");

        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        tracksOffset =0;
        artistOffset = 0;
        // Offsets start at zero on every view creation. A retained topArtists is then added to the
        // new carousel from index 0 by updateSelector.
        lastOffset = 0;
        listDialog =(ProgressBar)view.findViewById(R.id.loading_list);
        listDialog.bringToFront();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // Positions count the header row. With one header, tapping position 1 plays songs
                // index 0.
                int i = pos - listView.getHeaderViewsCount();
                songAdapter.setClicked(i);
                songAdapter.notifyDataSetChanged();
                Log.v("BROWSE FRAGMENT", "clicked play");
                activityCommunicator.tellActivityToPlayMusic(songs, i);
            }
        });

        // The header holds the carousel, selector and IntelliMix button, and is added as a list
        // header so it scrolls with the songs.
        LinearLayout header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_browse_list_header, null);

        carouselHolder = (ViewGroup) header.findViewById(R.id.home_layout);
        // addCarousel sets carouselViewPager, carouselDialog and carouselAdapter, which the
        // listeners below and updateSelection use. It needs carouselHolder assigned first.
        topArtistAdapter = addCarousel(9);        // Carousel Settings
        selector = (AutoCompleteSpinner) header.findViewById(R.id.autocompletetextview);
        // With no input type and no focus, a tap opens the dropdown through the click listener
        // instead of bringing up a keyboard.
        selector.setInputType(InputType.TYPE_NULL);
        audioVideoSpinner = (Spinner) header.findViewById(R.id.audio_video_spinner);
        selector.setFocusable(false);
        selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selector.showDropDown();
                }catch (Exception e){

                }
            }
        });
        // For POPULAR the selector and spinner are hidden. Choices made through the spinner go
        // straight to updateSelection.
        if(type==POPULAR){
            selector.setVisibility(View.GONE);
            audioVideoSpinner.setVisibility(View.GONE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.select_dialog_item, getResources().getStringArray(R.array.popular_array));
            audioVideoSpinner.setAdapter(adapter);
            audioVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateSelection(parent.getItemAtPosition(position).toString());
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // This must run after the selector and carousel exist, since it may call updateSelection,
        // which uses them. songAdapter is only created below, which is why MListHandler checks it
        // for null.
        updateSelector();

        // The header is added before setAdapter, the order older ListView versions require.
        listView.addHeaderView(header);
        songAdapter = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, songs);
        listView.setAdapter(songAdapter);
        listView.setDividerHeight(0);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;

                // Loads the next page once the last visible position is twenty rows or fewer short
                // of the total, header row included, so a fling past that row still loads.
                // loadingMoreSongs blocks further requests until MListHandler.updateList clears
                // it. For example, with the header and 51 songs (total 52), the load starts when
                // lastItem reaches 32.
                if (!loadingMoreSongs && lastItem >= totalItemCount - 20) {
                    tracksOffset += 51;
                    loadingMoreSongs = true;
                    loadTrackList();
                }
            }
        });
        // The host must be a BrowseActivity. Its pager may be null, which the touch listener
        // checks.
        final CustomViewPager paging = ((BrowseActivity) getActivity()).mViewPager;
        isScrolling = false;
        AdapterView.OnItemClickListener myListViewClicked =new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The carousel position indexes carouselAdapter directly, since the carousel has
                // no header.
                if (!isScrolling) {
                    ((CarouselView) carouselAdapter.getItem(position)).goToArtist();
                }
            }
        };

        carouselViewPager.setOnItemClickListener(myListViewClicked);

        carouselViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Paging in the outer pager is switched off while a finger is down on the
                // carousel, so horizontal drags scroll the carousel instead of changing pages. An
                // up or a cancel ends the touch. Returning false leaves the event to the carousel.
                if(paging!=null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        paging.setPagingEnabled(false);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        paging.setPagingEnabled(true);
                    }
                }
                return false;
            }
        });
        carouselViewPager.setOnScrollListener(new HorizontalListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AdapterView<?> view, int status) {
                // isScrolling is set on state 1 and cleared on state 2. Any other state leaves it
                // as it was.
                if (status == 1) {
                    isScrolling = true;
                } else if (status == 2) {
                    isScrolling = false;
                }
            }

            @Override
            public void onScroll(AdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // Requests the next artist page once the carousel is within eight items of the
                // current page's end. For example, with artistOffset 0 it fires at lastItem 42,
                // then records lastOffset 50 (the artists already shown) and moves artistOffset to
                // 51. No in-flight flag is checked here. The popular request takes no offset, so
                // the popular carousel has no further page.
                if (type != POPULAR && (lastItem + 8) >= artistOffset + 50) {
                    lastOffset = topArtists.size();
                    Log.v("LOAD MORE ARTISTS", " offset = " + artistOffset);
                    artistOffset += 51;
                    loadArtistCarousel();

                }
            }
        });

        buttonIntelliMix  = (RelativeLayout)header.findViewById(R.id.startIntelliMix);

        // The mix is built from whatever songs are loaded when the button is tapped.
        buttonIntelliMix.setOnClickListener(new StartIntelliMix());

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ActivityCanPlay, or this cast throws ClassCastException.
        activityCommunicator = (ActivityCanPlay)getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the browseGenre argument while no artists have arrived yet, unless it is the
        // selection already asked for.
        if (topArtists.isEmpty() && getArguments().containsKey("browseGenre")
                && !getArguments().getString("browseGenre").equals(selected)) {
            updateSelection(getArguments().getString("browseGenre"));
        }
    }

    public void resetList() {
        // Clears the marked row by setting the clicked index to -1 and redrawing the list.
        songAdapter.setClicked(-1);
        songAdapter.notifyDataSetChanged();
    }

    private class OnSelectorClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // Hides the keyboard, then uses the text the dropdown choice placed in the selector.
            InputMethodManager in = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(selector.getWindowToken(), 0);
            updateSelection(selector.getText().toString());
        }
    }

    private void updateSelector() {
        entries = null;
        // type must be one of the four constants. Otherwise entries stays null and the lookups
        // below fail.
        switch (type) {
            case GENRE:
                entries = getResources().getStringArray(R.array.genres_array);
                break;
            case MOODS:
                entries = getResources().getStringArray(R.array.moods_array);
                break;
            case COUNTRIES:
                entries = getResources().getStringArray(R.array.countries_array);
                break;
            case POPULAR:
                entries = getResources().getStringArray(R.array.popular_array);
                break;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, entries);



        if (selected == null) {
            selector.setHint(entries[0]);
        } else {
            selector.setHint(selected);
        }
        selector.setAdapter(adapter);
        selector.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter is consumed even when the text matches no entry; in that case the
                // selection is unchanged.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(selector.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    String s = selector.getText().toString();
                    if (Arrays.asList(entries).contains(s)) {
                        updateSelection(s);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        selector.setOnItemClickListener(new OnSelectorClickListener());

        // On the first creation this loads the browseGenre argument or the first entry. When the
        // view is recreated with artists still held, the new carousel is refilled from topArtists
        // without a request.
        if (topArtists.isEmpty()) {
            if (getArguments().containsKey("browseGenre")) {
                updateSelection(getArguments().getString("browseGenre"));
            } else {
                updateSelection(entries[0]);
            }
        } else {
            reloadTopArtists();
        }
    }

    private void updateSelection(String s) {
        // The offsets are reset before the requests are sent, because both reply handlers treat
        // offset zero as a fresh list.
        selected = s;
        selector.setHint(selected);
        // The carousel and list are hidden behind their progress bars until the replies arrive.
        if(carouselDialog!=null) {
            carouselViewPager.setVisibility(View.INVISIBLE);
            carouselDialog.setVisibility(View.VISIBLE);
        }
        if (listDialog != null) {
            listDialog.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
        tracksOffset =0;
        lastOffset = 0;
        artistOffset = 0;
        if (carouselAdapter != null) {
            // Only the carousel pages are cleared here. topArtists is cleared when the first reply
            // comes back.
            carouselAdapter.clear();
        }
        loadArtistCarousel();
        loadTrackList();
    }

    private void loadArtistCarousel() {
        // Used only as the analytics action, so each request kind shows up separately.
        String stringType = "";
        switch (type) {
            case GENRE:
                stringType = "genre";
                ApiManager.getTopArtistsByGenre(getActivity(), new ManageTopArtists(), selected, artistOffset);
                break;
            case MOODS:
                stringType = "moods";
                ApiManager.getArtistsByMood(getActivity(), new ManageTopArtists(), selected, artistOffset);
                break;
            case COUNTRIES:
                stringType = "countries";
                ApiManager.getTopArtistsByCountry(getActivity(),new ManageTopArtists(),selected,artistOffset);
                break;
            case POPULAR:
                stringType = "popular";
                // Only this request takes no offset, so every popular reply starts from the empty
                // offset state.
                ApiManager.getPopularArtists(getActivity(), new ManageTopArtists());
                break;
        }
        // One Browse event is sent per artist request, paging requests included, with the
        // selection as label. dispatchLocalHits asks for queued hits to be sent now.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Browse")
                .setAction(stringType)
                .setLabel(selected)
                .setValue(1)
                .build());

        GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();

        Log.v("Analytics", "Sending Browse with label :" + selected + " and action : " + stringType);
    }

    private void loadTrackList() {
        // Set on every request, first pages included, so the scroll listener waits for this reply
        // before asking again.
        loadingMoreSongs = true;
        Log.i("BROWSE : ", "GOING TO LOAD FOR : " + selected);
        switch (type) {
            case GENRE:
                ApiManager.getTopTracksByGenre(getActivity(), new ApiResults.ManageSongTracks(new MListHandler()),selected, tracksOffset);
                break;
            case MOODS:
                // The mood and popular handlers are built with an extra ApiResults constant; the
                // other two use the one-argument form.
                ApiManager.getTopTracksByMood(getActivity(), new ApiResults.ManageSongTracks(new MListHandler(),ApiResults.MOOD), selected, tracksOffset);
                break;
            case COUNTRIES:
                ApiManager.getTopTracksByCountry(getActivity(),new ApiResults.ManageSongTracks(new MListHandler()),selected,tracksOffset);
                break;
            case POPULAR:
                ApiManager.getPopularTracksYoutube(getActivity(), new ApiResults.ManageSongTracks(new MListHandler(), ApiResults.YOUTUBE), tracksOffset);
                break;

        }
    }

    private class MListHandler implements ApiResults.SongListHandler{

        @Override
        public void updateList(ArrayList<Song> list) {
            // A zero offset means a new selection. For example, after updateSelection the next
            // reply replaces songs, while a reply at offset 51 is appended.
            if(tracksOffset==0) {
                songs.clear();
            }
            // A null page appends nothing but still ends the loading state and reveals the list.
            // An empty page leaves the loading state set, so the list pages no further.
            if(list!=null)
                songs.addAll(list);
            if(songAdapter!=null)
                songAdapter.notifyDataSetChanged();
            loadingMoreSongs = list != null && list.isEmpty();
            // The list is revealed on every reply, whether or not it held songs.
            listDialog.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private class ManageTopArtists implements ApiManager.OnResultCallback {

        @Override
        public void OnResult(String json) {
            // A null reply is ignored, so the carousel progress bar stays visible and the carousel
            // stays hidden.
            if(json !=null) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                JsonParser parser = new JsonParser();
                try {
                    JsonElement jsonElements = parser.parse(json);
                    // The artists come from the "Table" member of the top-level JSON object,
                    // mapped onto Artist.
                    JsonElement jArtists = jsonElements.getAsJsonObject().get("Table");
                    if (artistOffset == 0) {
                        topArtists.clear();
                    }
                    topArtists.addAll(Arrays.asList(gson.fromJson(jArtists, Artist[].class)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reloadTopArtists();
            }
        }
    }

    private void reloadTopArtists() {
        // The progress bar is hidden even when no artists arrived. The carousel then stays
        // invisible, as updateSelection left it.
        if (carouselDialog != null) {
            carouselDialog.setVisibility(View.GONE);
        }
        if(topArtistAdapter != null && !topArtists.isEmpty()) {
            int i = 0;
            for (Artist a : topArtists) {
                // Only artists from index lastOffset on are added to the carousel; entries before
                // that index are taken as already shown.
                if ( i >= lastOffset) {
                    topArtistAdapter.addPage(a.getArtistName(), a.getImgUrl());
                }
                i++;
            }
            // When there are no artists, no pages are added and the carousel keeps its current
            // visibility.
            topArtistAdapter.notifyDataSetChanged();
            if (carouselDialog != null) {
                carouselViewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    private CarouselScroller addCarousel(int carouselType) {

        // The carousel is inflated without a parent and added to carouselHolder below. Its
        // progress bar is then raised over the pager.
        View carouselView = inflater.inflate(R.layout.carousel, null);
        carouselView.setTag("carousel");
        carouselDialog = (ProgressBar)carouselView.findViewById(R.id.loading);
        carouselAdapter = new CarouselScroller(getActivity(),carouselType,0);
        carouselViewPager = (HorizontalListView) carouselView.findViewById(R.id.carousel_pager);
        // The carousel type also becomes the pager view id, 9 for the single carousel made in
        // onCreateView.
        carouselViewPager.setId(carouselType);
        TextView carouselTitle = ((TextView) carouselView.findViewById(R.id.carousel_title));
        carouselTitle.setVisibility(View.GONE) ;
        carouselViewPager.setAdapter(carouselAdapter);
        TextView edit = ((TextView) carouselView.findViewById(R.id.carousel_edit));
        edit.setVisibility(View.GONE);
        carouselHolder.addView(carouselView);
        carouselDialog.bringToFront();

        return carouselAdapter;
    }

    private class StartIntelliMix implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Nothing happens while no songs are loaded. Otherwise Utils.createIntelliMix builds a
            // new list from the current songs, and it plays from index 0.
            if (songs != null && !songs.isEmpty()) {
                ArrayList<Song> mixSongs = Utils.createIntelliMix(songs);
                activityCommunicator.tellActivityToPlayMusic(mixSongs, 0);
            }
        }
    }
}
