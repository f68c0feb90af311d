/*
 * Shows the results of one search string, passed in the fragment arguments under "toSearch", as a
 * song list with a header of spinners that choose between YouTube video search and audio sources
 * and set the sort order. A source change or a change to a visible sort spinner resets resOffset,
 * nextPageToken and songs, then sends a fresh request through ApiManager. Scrolling near the end
 * requests the next page. Replies reach the inner handlers, which append to songs when resOffset
 * is non-zero and replace it otherwise, then notify the adapter that wraps that same list.
 * loadingMoreSongs keeps the scroll listener and loadMoreAudio from starting another request while
 * one is pending.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrator.AndroidApp.MyApplication;
import com.talrator.AndroidApp.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import model.Song;

import utils.ActivityCanPlay;
import utils.AutoCompleteSpinner;

public class SearchResultFragment extends Fragment {

	private ListView mListView;
	/**
	 * The same list object is handed to the adapter and to the activity for playback, so it is
	 * cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();
	private SongListArrayAdapter songAdapter;
	/**
	 * Sort label taken from the video sort spinner and passed to YouTube searches; null until that
	 * spinner first reports a selection.
	 */
	private String orderBy;
	private AutoCompleteSpinner selector;
	private ActivityCanPlay activityCommunicator;
	private Spinner selectSource;
	private Spinner selectSortVideo;
	private Spinner selectSortAudio;
	private ProgressBar listDialog;
	/**
	 * True after a source other than "Filter" is chosen; decides whether scrolling pages through
	 * loadMoreAudio or through a direct YouTube search.
	 */
	private boolean audioSearch;
	/**
	 * Position in the audio sort spinner, compared with the source constants below; its default 0
	 * means YouTube.
	 */
	private int filterAudio;
	/**
	 * Paging offset; zero means the next reply replaces the list, anything else means it is
	 * appended.
	 */
	private int resOffset;
	/**
	 * Token from the last YouTube reply; null before the first page or when YouTube gave none.
	 */
	private String nextPageToken;
    private String selected;
	private LinearLayout spinners;
	/**
	 * Set while a paged request is pending and cleared by the handlers.
	 */
	private boolean loadingMoreSongs;
	private int lastVisibleItem;
    /**
     * Selects what a row tap does: open the song's data URI in another app when true, or play it
     * through the activity when false.
     */
    private boolean concertDetails;

	/**
	 * Source indexes that match positions in the audio sort spinner and the names toText sends to
	 * analytics.
	 */
	private static final int YOUTUBE  	= 0;
	private static final int SOUNDCLOUD = 1;
	private static final int EXFM  		= 2;
	private static final int WEBMP3  	= 3;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        concertDetails = false;
    }

	/**
	 * Records one Search event with the source as action and the query as label, then asks Google
	 * Analytics to dispatch queued hits at once.
	 */
	private void sendAnalytics(String toSearch, String source) {
		Tracker t = ((MyApplication)getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
	    .setCategory("Search")
	    .setAction(source)
	    .setLabel(toSearch)
	    .setValue(1)
	    .build());
		GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
		Log.v("Analytics", "Sending search with label : "+toSearch+" and action : "+source);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Throws NullPointerException if the fragment was created without arguments.
		final String toSearch = this.getArguments().getString("toSearch");

		// The initial search counts as a YouTube search for analytics.
		sendAnalytics(toSearch, toText(YOUTUBE));

		lastVisibleItem = 0;
		View view = inflater.inflate(R.layout.activity_search_results, container, false);
		loadingMoreSongs = false;
		mListView = (ListView) view.findViewById(android.R.id.list);
		listDialog = (ProgressBar) view.findViewById(R.id.loading_list);
		listDialog.bringToFront();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {

				// The spinner header takes position 0, so with one header a tap at position 1 maps
				// to songs index 0.
				final int i = pos - mListView.getHeaderViewsCount();

                if(concertDetails){
                    Song s = songs.get(i);
                    // Hands the song's data URI to whatever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(s.getDataURI()));
                    startActivity(intent);

                }else {

                    // Marks the tapped row in the adapter before passing the full list and index
                    // to the host activity for playback.
                    songAdapter.setClicked(i);
                    songAdapter.notifyDataSetChanged();

                    activityCommunicator.tellActivityToPlayMusic(songs, i);

                }
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Counts the header row too: with first 40 and 8 visible, lastVisibleItem is 48,
				// which with 50 songs plus the header (total 51) meets the trigger below.
				lastVisibleItem = firstVisibleItem + visibleItemCount;
				if(!loadingMoreSongs){
					// Exact equality fires once as scrolling passes three rows before the end.
					// loadingMoreSongs stops a second request while one is still pending, and
					// YouTube is asked again only while its last reply gave a next page token.
					if(lastVisibleItem == totalItemCount - 3 && (nextPageToken != null || (audioSearch && filterAudio != YOUTUBE))){
						// Any non-zero offset makes the result handlers append the new page
						// instead of clearing the list. SoundCloud, ExFM and WebMP3 also send this offset.
						resOffset+=51;
						Log.v("LOADING MORE FROM SCROLL", "LOADING MORE FROM SCROLL");
						try {
							// The audio path sets loadingMoreSongs inside loadMoreAudio; the video
							// path sets it here before its request goes out.
							if(audioSearch){
								loadMoreAudio(toSearch);
							}else{
								loadingMoreSongs = true;
								Log.v("search youtube", "search 2");
								// Requests 50 more results for the same query and sort, continuing
								// from the stored page token.
								ApiManager.searchYoutube(getActivity(), new ApiResults.ManageYoutube(new MYoutubeListHandler()), toSearch, orderBy,"50", nextPageToken);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// The adapter wraps the songs list itself, so changes to songs appear after
		// notifyDataSetChanged.
		songAdapter = new SongListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, songs);

		// Inflated with no parent because it becomes a list header rather than a child of
		// container.
		spinners = (LinearLayout) inflater.inflate(R.layout.activity_search_results_spinners, null);
		selectSource = (Spinner) spinners.findViewById(R.id.spinnerSource);
		selectSortVideo = (Spinner) spinners.findViewById(R.id.spinnerSortVideo);
		selectSortAudio = (Spinner) spinners.findViewById(R.id.spinnerSortAudio);

		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(spinners);
		mListView.setAdapter(songAdapter);

		LinearLayout spinner_left = (LinearLayout) spinners.findViewById(R.id.layoutSpinnerLeft);
		LinearLayout spinner_right = (LinearLayout) spinners.findViewById(R.id.layoutSpinnerRight);
		// The layouts around each spinner forward taps to it, so taps on the surrounding area open
		// the spinner too.
		spinner_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSource.performClick();
			}
		});
		spinner_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the visible sort spinner gets the click.
				if(selectSortVideo.getVisibility() == View.VISIBLE)
					selectSortVideo.performClick();
				if(selectSortAudio.getVisibility() == View.VISIBLE)
					selectSortAudio.performClick();
			}
		});

		String[] filter = getResources().getStringArray(R.array.spinnerSource);
	    ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(
	      getActivity(), R.layout.artist_spinner_textview, filter);
	    selectSource.setAdapter(filterAdapter);
		String[] audioSort = getResources().getStringArray(R.array.spinnerSortAudio);
        ArrayAdapter<String> audioAdapter = new ArrayAdapter<String>(
          getActivity(), R.layout.artist_spinner_textview, audioSort);
        selectSortAudio.setAdapter(audioAdapter);
		String[] videoSort = getResources().getStringArray(R.array.spinnerSort);
		ArrayAdapter<String> videoAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.artist_spinner_textview, videoSort);
		selectSortVideo.setAdapter(videoAdapter);

	    // Spinners report their initial selection once laid out, so this listener also starts the
	    // first results load.
	    selectSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String selected = (String) parent.getItemAtPosition(pos);
				// The item whose text is "Filter" means video search; any other item switches to
				// audio search with the source held in filterAudio.
				if(selected.contentEquals("Filter")){
					selectSortVideo.setVisibility(View.VISIBLE);
					selectSortAudio.setVisibility(View.INVISIBLE);
					audioSearch = false;
					// Clearing resOffset and nextPageToken makes the request fetch the first page
					// and the handler replace the list rather than append to it.
					resOffset = 0;
					songs.clear();
					nextPageToken = null;
					try {
						listDialog.setVisibility(View.VISIBLE);
						Log.v("search youtube", "search 3");
						ApiManager.searchYoutube(getActivity(), new ApiResults.ManageYoutube(new MYoutubeListHandler()), toSearch, orderBy,"50", nextPageToken);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				}else{
					selectSortVideo.setVisibility(View.INVISIBLE);
					selectSortAudio.setVisibility(View.VISIBLE);
					audioSearch = true;
					resOffset = 0;
					songs.clear();
					nextPageToken = null;
					loadMoreAudio(toSearch);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
	    });
	    selectSortVideo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String selected = (String) parent.getItemAtPosition(pos);
				// orderBy is stored even while this spinner is hidden, so it applies to later
				// video searches.
				orderBy = selected;
				// isShown is false while this spinner is INVISIBLE, so only a visible sort spinner
				// reloads the list.
				if(view.isShown()){
					resOffset = 0;
					songs.clear();
					nextPageToken = null;
					try {
						Log.v("search youtube", "search 4");
						ApiManager.searchYoutube(getActivity(), new ApiResults.ManageYoutube(new MYoutubeListHandler()), toSearch, orderBy,"50", nextPageToken);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
	    });
	    selectSortAudio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
			    if(view.isShown()){
			    	// The selected position becomes the source index, so the spinner's entry order
			    	// must match the constants YOUTUBE through WEBMP3.
			    	filterAudio = pos;
					sendAnalytics(toSearch, toText(filterAudio));
			    	resOffset = 0;
					songs.clear();
					nextPageToken = null;
					loadMoreAudio(toSearch);
			    }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
	    });

		return view;
    }

	/**
	 * Maps a source index to its analytics name; any other value gives an empty string.
	 */
	private String toText(final int filter){

		String s = "";
		switch(filter){
			case YOUTUBE:  	s = "Youtube"; 	break;
			case SOUNDCLOUD:s = "Soundcloud"; 	break;
			case EXFM:  	s = "ExFM"; 	break;
			case WEBMP3:  	s = "WEBMP3"; 	break;
		}
		return s;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	    // Fails with ClassCastException if the host activity does not implement ActivityCanPlay.
	    activityCommunicator = (ActivityCanPlay) getActivity();
	}

	public void resetList(){
		// Passes -1, which no row index takes, as the clicked position, then redraws the rows.
		songAdapter.setClicked(-1);
		songAdapter.notifyDataSetChanged();
	}

	/**
	 * Receives parsed YouTube pages through ApiResults.ManageYoutube and merges them into songs.
	 */
	private class MYoutubeListHandler implements ApiResults.YoutubeSongListHandler{
		/**
		 * When set through setAlbumCover, it replaces the media URL of every song in each received
		 * page.
		 */
		private String cover = null;

		public void setAlbumCover(final String url){
			this.cover = url;
		}

		@Override
		public void updateList(final ArrayList<Song> list, final String nextPageToken) {

			// The token is stored even for a failed result. The next scroll asks YouTube again only
			// while a token is stored.
			SearchResultFragment.this.nextPageToken = nextPageToken;

			// A null list means the request failed: the list is emptied, and a toast is shown only
			// while the fragment is attached, since getResources needs an activity.
			if(list == null){
				songs.clear();
				if(songAdapter != null)
					songAdapter.notifyDataSetChanged();
				if(isAdded()){
					String default_error = getResources().getString(R.string.default_error);
					Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();
				}
			}else{
				// A first page replaces the current songs; a later page, with resOffset above
				// zero, is added after them.
				if(resOffset == 0){
					songs.clear();
				}
				if(cover != null)
					for(Song s : list)
						s.setmediaUrl(cover);
				songs.addAll(list);
				if(songAdapter != null){
					songAdapter.notifyDataSetChanged();
				}
				if(listDialog != null)
					listDialog.setVisibility(View.GONE);
                // Clearing the flag lets the scroll listener and loadMoreAudio start the next
                // request.
                loadingMoreSongs = false;
			}
		}
	}

	/**
	 * Applies the same merge rules as the YouTube handler to SoundCloud and WebMP3 replies, which
	 * carry no page token.
	 */
	private class MListHandler implements ApiResults.SongListHandler{
		private String cover = null;

		public void setAlbumCover(final String url){
			this.cover = url;
		}

		@Override
		public void updateList(final ArrayList<Song> list) {
			
			if(list == null){
				songs.clear();
				if(songAdapter != null)
					songAdapter.notifyDataSetChanged();
				if(isAdded()){
					String default_error = getResources().getString(R.string.default_error);
					Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();
				}
			}else{
				if(resOffset == 0){
					songs.clear();
				}
				if(cover != null)
					for(Song s : list)
						s.setmediaUrl(cover);
				songs.addAll(list);
				if(songAdapter != null){
					songAdapter.notifyDataSetChanged();
				}
				if(listDialog != null)
					listDialog.setVisibility(View.GONE);
                loadingMoreSongs = false;
			}
		}
	}

	/**
	 * Does nothing when toSearch is null or a request is pending. YouTube pages by nextPageToken,
	 * SoundCloud, ExFM and WebMP3 by resOffset.
	 */
	private void loadMoreAudio(final String toSearch){
		if(toSearch!=null){
			Log.v("LOADMOREAUDIO", "filterAudio = "+filterAudio + " toSearch = "+toSearch+" loadingmoresongs : "+loadingMoreSongs);
			if(!loadingMoreSongs){
				loadingMoreSongs = true;
				listDialog.setVisibility(View.VISIBLE);
				Log.v("SEARCHING", toSearch);
				if(filterAudio == YOUTUBE){
					try {
						Log.v("search youtube", "search 1");
						// With filterAudio at YOUTUBE the sort is fixed to Relevance rather than
						// taken from orderBy.
						ApiManager.searchYoutube(getActivity(), new ApiResults.ManageYoutube(new MYoutubeListHandler()), toSearch, "Relevance","50",nextPageToken);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				}else if(filterAudio == SOUNDCLOUD){
					try {
						ApiManager.SearchSoundcloud(getActivity(), new ApiResults.ManageSoundcloud(new MListHandler()), toSearch, resOffset);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				}else if(filterAudio == EXFM)
					ApiManager.searchExFM(getActivity(), new ManageExFM(), toSearch, resOffset);
				else if(filterAudio == WEBMP3){
					try {
						ApiManager.searchWebMP3(getActivity(), new ApiResults.ManageWebMP3(new MListHandler()), toSearch, resOffset);
					} catch (UnsupportedEncodingException e) {e.printStackTrace();}
				}
			}
		}
	}

	/**
	 * Parses an ExFM JSON reply itself: each entry of the top-level "songs" array becomes a Song
	 * tagged with source ExFM.
	 */
	private class ManageExFM implements ApiManager.OnResultCallback{

		@Override
		public void OnResult(String json) {			
			try{
				JsonParser p = new JsonParser();
				JsonElement jsonElements = p.parse(json);
				JsonObject jObj = jsonElements.getAsJsonObject();
				// A reply without a "songs" array throws here and goes to the catch below, which
				// keeps the current list and shows an error toast.
				JsonElement jTable = jObj.get("songs");
				JsonArray jSongs = jTable.getAsJsonArray();
				Log.v("FROM EXFM : SONGS = ", jTable.toString());

				if(resOffset == 0){
					songs.clear();
				}
				for(int i=0;i<jSongs.size();i++){
					JsonObject jSong = jSongs.get(i).getAsJsonObject();
					JsonElement title = jSong.get("title");
					JsonElement artist = jSong.get("artist");
					// Each entry must carry an image object; a missing one throws and abandons the
					// rest of the reply.
					JsonObject imgHolder = jSong.get("image").getAsJsonObject();
					JsonElement img = imgHolder.get("medium");
					JsonElement dataUri = jSong.get("url");
					// Entries whose artist or title is JSON null are skipped; a null url or medium
					// image just leaves that field unset.
					if(!artist.isJsonNull()&&!title.isJsonNull()){
						Song song = new Song();
						if(!dataUri.isJsonNull())
							song.setDataURI(dataUri.getAsString());
						if(!img.isJsonNull())
							song.setmediaUrl(img.getAsString());
						song.setSource("ExFM");
						song.setTitle(title.getAsString());
						song.setArtistName(artist.getAsString());
						song.setGuid(jSong.get("id").getAsString());
						songs.add(song);
					}
				}

				if(songAdapter != null)
					songAdapter.notifyDataSetChanged();
				if(listDialog != null)
					listDialog.setVisibility(View.GONE);
			}
			catch(Exception e){
				Log.e("SONGS = ", "Stack : ", e);
				if(isAdded()){
					String default_error = getResources().getString(R.string.default_error);
					Toast.makeText(getActivity(), default_error, Toast.LENGTH_SHORT).show();
				}
			}
            // Runs after both success and failure, so a bad reply does not block further loading.
            loadingMoreSongs = false;
		}
	}
}
