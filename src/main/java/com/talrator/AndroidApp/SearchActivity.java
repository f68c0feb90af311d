/*
 * Implements a search screen that shows instant suggestions in headed sections while the user
 * types into a toolbar SearchView, and opens results or starts playback when a row is tapped. A
 * query of three or more characters is debounced by 400 ms, then clears the list and starts a
 * chain of requests: user playlists when logged in, then artists, then songs, then raw
 * suggestions. Each callback starts the next request before parsing its own reply. All callbacks
 * write into one shared adapter, which merges its per-section lists into a single row list on
 * every change. Voice input fills the query field, and submitting or tapping a raw suggestion
 * looks up the artist before opening the results screen.
 */
package com.talrator.AndroidApp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiManager;
import api.ApiResults;
import api.HandleDataFromUri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

import model.Song;

import utils.ActivityCanPlay;
import utils.User;
import utils.YZConfig;

public class SearchActivity extends DrawerActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, ActivityCanPlay {
	private ListView mListView;
    private boolean alreadyShowed;
    /**
     * Handles of the four chain requests, replaced each time a step starts one; cancelPrevious
     * cancels whichever are set before a new query begins.
     */
    private HandleDataFromUri handlerRaw;
    private HandleDataFromUri handlerArtists;
    private HandleDataFromUri handlerPlaylist;
    private HandleDataFromUri handlerSongs;
    /**
     * Created on the first query of three or more characters; runnable holds the pending delayed
     * search so a newer keystroke can remove it.
     */
    private Handler handler;
    private Runnable runnable;
    private MyCustomAdapter mAdapter;
    /**
     * Mirrors the results strings; the list view itself is bound to mAdapter in onCreate.
     */
    private ArrayAdapter<String> adapter;
    private ArrayList<String> results;
    private String toSearch;
    private SearchView mSearchView;
    /**
     * Passed to startActivityForResult and matched in onActivityResult to pick out the speech
     * recognizer's reply.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Caps the artist, song and raw sections at three rows each; the playlist section uses its own
     * cap of five.
     */
    private static final int ITEMS_TO_DISPLAY = 3;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the search layout to the inherited frame container so it fills the activity's
        // content area.
        inflater.inflate(R.layout.activity_search, frame, true);
        super.setCanPlay(false);
        
        alreadyShowed = false;

        mListView = (ListView) findViewById(android.R.id.list);
        results = new ArrayList<String>();
        
        mListView.setOnItemClickListener(new HandleSongSelected());
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, results);
        
        mAdapter = new MyCustomAdapter();
        // mAdapter has to exist before any query runs, because the debounced runnable and every
        // chain callback write into it.
        mListView.setAdapter(mAdapter);
    }
    
    
    /**
     * Holds a row's text and image views; imageView stays null for header rows, and getView checks
     * that before loading an image.
     */
    public static class ViewHolder {
    	public ImageView imageView;
    	public TextView songView;
    }
    
    /**
     * Keeps one list per section plus the merged mData that the ListView reads; addItem and
     * clearSection change one section and then rebuild the whole merged list, so callers never
     * edit mData directly.
     */
    private class MyCustomAdapter extends BaseAdapter 
    {
    	/**
    	 * Row type codes stored in SearchItem.type; they differ from TYPE_SEPARATOR (1), which
    	 * getView switches on too, so a header never matches an item case.
    	 */
    	public static final int PLAYLIST_ITEM = 8;
    	public static final int ARTIST_ITEM = 6;
    	public static final int SONG_ITEM = 5;
    	public static final int RAW_ITEM = 7;
    	/**
    	 * One row: for song and playlist rows name is the artist and songTitle the title; song is
    	 * set only for playlist rows, and separator is TYPE_ITEM or TYPE_SEPARATOR.
    	 */
    	private class SearchItem {
            public String name;
            public String songTitle;
            public String img;
            public int type;
            public int separator;
            public Song song;
        }
    	
        /**
         * Merged rows in display order; ListView positions index straight into this list.
         */
        public ArrayList<SearchItem> mData = new ArrayList<SearchItem>();
        
        public ArrayList<SearchItem> itemsSongs = new ArrayList<SearchItem>();
        public ArrayList<SearchItem> itemsArtist = new ArrayList<SearchItem>();
        public ArrayList<SearchItem> itemsRaw = new ArrayList<SearchItem>();
        public ArrayList<SearchItem> itemsPlaylist = new ArrayList<SearchItem>();

        
        /**
         * Indices in mData at which addSeparatorItem placed a header; getItemViewType looks
         * positions up here.
         */
        private TreeSet mSeparatorsSet = new TreeSet();
        
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types: plain items and headers.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private LayoutInflater mInflater;
        
        public MyCustomAdapter()
        {
        	// Uses the activity's inflater, reachable because the adapter is an inner class of
        	// SearchActivity.
        	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * An unknown type code clears nothing but still triggers a rebuild.
         */
        public void clearSection(int type) {
        	switch (type) {
        		case SONG_ITEM:
        			itemsSongs.clear();
        			break;
        		case ARTIST_ITEM:
        			itemsArtist.clear();
        			break;
        		case RAW_ITEM:
        			itemsRaw.clear();
        			break;
        		case PLAYLIST_ITEM:
        			itemsPlaylist.clear();
        			break;
        	}
        	rebuild();
        }

        /**
         * A type outside the four section codes is stored nowhere. Each call redraws the list, so
         * adding three rows rebuilds three times.
         */
        public void addItem(final String name, final String songTitle, final String img, final int type, final Song s) {
        	SearchItem newItem = new SearchItem();
        	newItem.name = name;
        	newItem.img = img;
        	newItem.type = type;
        	newItem.song = s;
        	newItem.songTitle = songTitle;
        	newItem.separator = TYPE_ITEM;
        	switch (type) {
        		case SONG_ITEM:
        			itemsSongs.add(newItem);
        			break;
        		case ARTIST_ITEM:
        			itemsArtist.add(newItem);
        			break;
        		case RAW_ITEM:
        			itemsRaw.add(newItem);
        			break;
        		case PLAYLIST_ITEM:
        			itemsPlaylist.add(newItem);
        			break;
        	}
        	rebuild();
        }

        private void rebuild() {
        	// mData is rebuilt from the four section lists on every add and clear, so the order is
        	// always Library, Artists, Songs, Raw. The Library header appears only when there are
        	// playlist items, while the other three headers always appear, even over empty
        	// sections.
        	mData.clear();
        	// Example: with 2 playlist, 3 artist, 0 song and 1 raw items the merged list has 10
        	// rows, with headers at 0, 3, 7 and 8.
        	if (itemsPlaylist.size() > 0) {
        		// Goes through the outer mAdapter field, which already points at this adapter,
        		// since rebuild is only reached through calls made on mAdapter.
        		mAdapter.addSeparatorItem("Library");
        		mData.addAll(itemsPlaylist);
        	}
        	mAdapter.addSeparatorItem("Artists");
        	mData.addAll(itemsArtist);
        	mAdapter.addSeparatorItem("Songs");
        	mData.addAll(itemsSongs);
        	mAdapter.addSeparatorItem("Raw");
        	mData.addAll(itemsRaw);
        	notifyDataSetChanged();
        }

        /**
         * Appends a header at the end of mData and records its index, so headers must be added in
         * display order, as rebuild does.
         */
        public void addSeparatorItem(final String item) {
            SearchItem newItem = new SearchItem();
            newItem.name = item;
            newItem.type = TYPE_SEPARATOR;
            newItem.separator = TYPE_SEPARATOR;
            mData.add(newItem);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Example: after a rebuild with no playlist rows and three artists, positions 0
            // (Artists) and 4 (Songs) are found here and render as headers.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }
        
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the row's display name rather than the SearchItem; click handling reads mData
         * directly instead.
         */
        public String getItem(int position) {
            return mData.get(position).name;
        }

        public long getItemId(int position) {
            return position;
        }
               
		/**
		 * Inflates a new row on each call, using the header layout for separators and the shared
		 * item layout for the four section types. Song and playlist rows show artist and title
		 * joined by a dash.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = mData.get(position).type;
            SearchItem item = mData.get(position);
            System.out.println("getView " + position + " " + convertView + " type = " + type);
            holder = new ViewHolder();
            Log.d("type is", "type is " + type);
            switch (type) {
            	case TYPE_SEPARATOR:
            		convertView = mInflater.inflate(R.layout.list_header_search, null);
            		holder.songView = (TextView)convertView.findViewById(R.id.list_header_title);
            		holder.songView.setText(item.name);
            		break;
            	case ARTIST_ITEM:
            		convertView = mInflater.inflate(R.layout.list_item_search, null);
            		holder.songView = (TextView)convertView.findViewById(R.id.list_row_title);
            		holder.imageView = (ImageView)convertView.findViewById(R.id.list_row_image);
            		holder.songView.setText(item.name);
            		break;
            	case SONG_ITEM:
            		convertView = mInflater.inflate(R.layout.list_item_search, null);
            		holder.songView = (TextView)convertView.findViewById(R.id.list_row_title);
            		holder.imageView = (ImageView)convertView.findViewById(R.id.list_row_image);
            		holder.songView.setText(item.name + " - " + item.songTitle);
            		break;
            	case RAW_ITEM:
            		convertView = mInflater.inflate(R.layout.list_item_search, null);
            		holder.songView = (TextView)convertView.findViewById(R.id.list_row_title);
            		holder.imageView = (ImageView)convertView.findViewById(R.id.list_row_image);
            		holder.songView.setText(item.name);
            		break;            		
            	case PLAYLIST_ITEM:
            		convertView = mInflater.inflate(R.layout.list_item_search, null);
            		holder.songView = (TextView)convertView.findViewById(R.id.list_row_title);
            		holder.imageView = (ImageView)convertView.findViewById(R.id.list_row_image);
            		holder.songView.setText(item.name + " - " + item.songTitle);
            		break;    
        }

            convertView.setTag(holder);
             
            String img = mData.get(position).img;
            // Header rows have no image view, and rows without an image URL leave the image view
            // as inflated, so both skip loading.
            if (img != null && holder.imageView != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
        		// Sets up the shared image loader on first use so displayImage can run even if
        		// nothing initialized it earlier.
        		if (!imageLoader.isInited()) {
        			YZConfig.initImgLoader(SearchActivity.this);
        		}
				imageLoader.displayImage(img, holder.imageView);
            }
            return convertView;
        }

} 
    
    /**
     * Expands the SearchView and focuses it so typing can start at once, registers this activity
     * as its text listener, then appends a microphone button. Returning true makes the menu
     * display.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        Log.d("inflate", "inflate search");
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (mSearchView != null) {
            mSearchView.setIconified(false);
            mSearchView.requestFocusFromTouch();
            mSearchView.setOnQueryTextListener(this);
            alreadyShowed = true;
        }
        // Without an action view there is no layout to hold the mic button, so the menu is shown
        // as it is.
        if (mSearchView == null)
            return true;
 
     // Find the parent 
        LinearLayout linearLayoutOfSearchView = (LinearLayout) mSearchView.getChildAt(0); 
         
        // Creates details for the image to show 
        ImageView micInput = new ImageView(this); 
        // Wrap width and full height, with pixel margins of 5 on top and 18 on the right, centred
        // vertically beside the query field.
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
        linLayoutParam.setMargins(0, 5, 18, 0); 
        linLayoutParam.gravity = Gravity.CENTER_VERTICAL; 
        micInput.setLayoutParams(linLayoutParam); 
        micInput.setImageDrawable(getResources().getDrawable(R.drawable.abc_ic_voice_search_api_mtrl_alpha)); 
         
        // Set click listener 
        micInput.setOnClickListener(new View.OnClickListener() { 
 
            @Override 
            public void onClick(View v) { 
                promptSpeechInput();
            } 
        }); 
 
        // Add the image at the end 
        linearLayoutOfSearchView.addView(micInput);
        
        final TextView textView = (TextView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Sets the query text to opaque white (ARGB 0xFFFFFFFF).
        textView.setTextColor(0xFFFFFFFF);

        return true;
    }
    
    /**
     * Showing speech input dialog
     * */
    private void promptSpeechInput() {
        // Asks for free-form recognition in the device's default locale. Devices with no
        // recognizer throw ActivityNotFoundException, which becomes a short toast.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receiving speech input
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onactivityresult", "onactivityresult search activity");
        switch (requestCode) {
        case REQ_CODE_SPEECH_INPUT: {
            // A cancelled or empty reply leaves the query untouched. Otherwise the first
            // recognized phrase is placed in the field with submit false, so onQueryTextSubmit is
            // not called.
            if (resultCode == RESULT_OK && null != data) {
 
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (mSearchView != null) {
                	mSearchView.setQuery(result.get(0), false);
                }
            }
            break;
        }
 
        }
    }
    
    
    /**
     * Artist lookup callback that opens SearchResultsActivity either way: with the row's NAME and
     * foundArtist true when the reply table has exactly one row, otherwise with the typed text and
     * foundArtist false. A parse error takes the same fallback, but a null reply opens nothing. It
     * holds its own Context and text, so it touches no activity fields.
     */
    public static class ManageArtist implements ApiManager.OnResultCallback {
        private String toSearch;
        private Context context;

        public ManageArtist(Context c, String s) {
        	this.context = c;
        	this.toSearch = s;
        }

        public void OnResult(String json) {
        	if (json != null) {
	        	try {
	        		JsonArray results = ApiResults.getTable(json);
	        		// Zero rows or two rows both fall back; for example, a table with two artists
	        		// searches the raw typed text.
	        		if (results != null && results.size() == 1) {
					String artist = results.get(0).getAsJsonObject().get("NAME").getAsString();
	        			Intent intent = new Intent(context, SearchResultsActivity.class);
	        			intent.putExtra("toSearch", artist);
	        			intent.putExtra("foundArtist", true);
	        			context.startActivity(intent);
	        		} else {
	        			Intent intent = new Intent(context, SearchResultsActivity.class);
	        			intent.putExtra("toSearch", toSearch);
	        			intent.putExtra("foundArtist", false);
	        			context.startActivity(intent);
	        		}
	        	} catch (Exception e) {
	        		Intent intent = new Intent(context, SearchResultsActivity.class);
	        		intent.putExtra("toSearch", toSearch);
	        		intent.putExtra("foundArtist", false);
	        		context.startActivity(intent);	
	        	}
        	}
        }
    }
    
    /**
     * Cancels every request handle that is set; the handles stay assigned afterwards.
     */
    private void cancelPrevious() {
        if (handlerRaw != null) {
            handlerRaw.cancel(true);
        }

        if (handlerArtists != null) {
            handlerArtists.cancel(true);
        }

        if (handlerSongs != null) {
            handlerSongs.cancel(true);
        }

        if (handlerPlaylist != null) {
            handlerPlaylist.cancel(true);
        }
    }


    /**
     * Last step of the chain: fills the Raw section from a reply shaped as a top-level array whose
     * second element lists suggestions, each an array whose first element is the text.
     */
    private class ManageSearchResults implements ApiManager.OnResultCallback {
        public void OnResult(String json) {
            try {
            	Log.e("error", "16");
                mAdapter.clearSection(MyCustomAdapter.RAW_ITEM);
                JsonParser p = new JsonParser();
                JsonElement jsonElements = p.parse(json);
                JsonArray suggestions =  jsonElements.getAsJsonArray().get(1).getAsJsonArray();
                results.clear();
                // Stops at three suggestions; a reply with one suggestion adds one row.
                for (int i = 0; i < suggestions.size() && i < ITEMS_TO_DISPLAY; i++) {
                       JsonElement suggestion = suggestions.get(i).getAsJsonArray().get(0);
                       results.add(suggestion.getAsString());
                    mAdapter.addItem(suggestion.getAsString(), null, null, MyCustomAdapter.RAW_ITEM, null);
                }
                Log.e("error", "17");
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
                // A parse error is logged and leaves the Raw section empty, since it was cleared
                // before parsing.
                Log.e("SONGS = ", "Stack : ", e);
                getResources().getString(R.string.default_error);
            }
            Log.e("error", "18");
        }
    }

    /**
     * Acts on the tapped row by type: artists open the results screen, songs and playlist entries
     * start playback of their whole section, and raw suggestions run an artist lookup.
     */
    private class HandleSongSelected implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        	try {
        		int i;
        		ArrayList<Song> songs;
            	// pos indexes mData, so a tapped header yields type TYPE_SEPARATOR, which matches
            	// no case and does nothing.
            	MyCustomAdapter.SearchItem item = mAdapter.mData.get(pos);
            	switch (item.type) {
            		case MyCustomAdapter.ARTIST_ITEM:
            			Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            			intent.putExtra("toSearch", item.name);
            			intent.putExtra("foundArtist", true);
            			startActivity(intent);
            			// Closes the search screen once the results screen is opened.
            			finish();
            			break;
            		case MyCustomAdapter.SONG_ITEM:
            			// Queues every song row, not just the tapped one, and sets pos to the
            			// tapped row's index in itemsSongs by comparing artist and title
            			// references. Example: with two playlist rows and three artists, tapping
            			// mData row 9 (the second song) gives pos 1.
            			i = 0;
            			songs = new ArrayList<Song>();
            			for (MyCustomAdapter.SearchItem searchItem : mAdapter.itemsSongs) {
            				Song song = new Song();
            				song.setArtistName(searchItem.name);
            				song.setTitle(searchItem.songTitle);
            				song.setmediaUrl(searchItem.img);
            				
            				if (searchItem.songTitle == item.songTitle && searchItem.name == item.name) {
            					pos = i;
            				}
            				songs.add(song);
            				i++;
            			}
            			tellActivityToPlayMusic(songs, pos);
            			finish();
            			break;
            		case MyCustomAdapter.RAW_ITEM:
            			// Raw suggestions use the same artist lookup as a submitted query; unlike
            			// the other cases, the activity is not finished here.
            			toSearch = item.name;
        				ApiManager.getArtistInfo(SearchActivity.this, new ManageArtist(SearchActivity.this, toSearch), toSearch);
            			break;
            		case MyCustomAdapter.PLAYLIST_ITEM:
            			i = 0;
            			songs = new ArrayList<Song>();
            			// The queue holds only rows that carry a Song, and pos becomes the tapped
            			// row's index in itemsPlaylist, matched by Song reference.
            			for (MyCustomAdapter.SearchItem searchItem : mAdapter.itemsPlaylist) {
            				if (searchItem.song != null) {
	            				songs.add(searchItem.song);
	            				if (searchItem.song == item.song) {
	            					pos = i;
	            				}
            				}
            				i++;
            			}
            			tellActivityToPlayMusic(songs, pos);
            			finish();
            			break;
            	}
        	} catch (Exception e) {
        		Log.e("error", e.getMessage());
        	}
        }
    };


    /**
     * Second step: first starts the song search, then replaces the Artists section with up to
     * three matches read from results.artistmatches.artist.
     */
    private class HandleInstantSearchArtists implements ApiManager.OnResultCallback {
    	private String newText;
    	
    	public HandleInstantSearchArtists(String newText) {
    		this.newText = newText;
    	}
    	
    	public void OnResult(String json) {
    		Log.d("search", "json " + json);
    		try {
    			Log.e("error", "10");

    			// Reads curText, so if a newer query passed the debounce since the chain began,
    			// the next step searches the newer text.
    			handlerSongs = ApiManager.instantSearchSongs(SearchActivity.this, new HandleInstantSearchSongs(), curText);
    		} catch (Exception e) {
    			
    		}
    		try {
    			Log.e("error", "11");

    			mAdapter.clearSection(MyCustomAdapter.ARTIST_ITEM);

    			JsonParser p = new JsonParser();

    			JsonElement jsonElements = p.parse(json);
    			JsonArray jsonArtists = jsonElements.getAsJsonObject().get("results").getAsJsonObject().get("artistmatches").getAsJsonObject().get("artist").getAsJsonArray();

    			results.clear();
    			
    			for (int i = 0; i < jsonArtists.size() && i < ITEMS_TO_DISPLAY; i++) {

    				JsonElement suggestion = jsonArtists.get(i);
    				JsonObject obj = suggestion.getAsJsonObject();

    				String image = null;
    				try {
    					// Takes the third entry of the image array; if it is missing, the error is
    					// only logged and the row has no picture.
    					image = obj.get("image").getAsJsonArray().get(2).getAsJsonObject().get("#text").getAsString();
    				} catch (Exception e) {
    					Log.e("Search artist", "Stack : ", e);
    				}
    				mAdapter.addItem(obj.get("name").getAsString(), null , image, MyCustomAdapter.ARTIST_ITEM, null);
    			}
    			Log.e("error", "12");
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		} catch (Exception e) {
    			Log.e("SONGS = ", "Stack : ", e);
    			getResources().getString(R.string.default_error);
    		}
    	}
    }

    /**
     * Third step: first starts the raw suggestion search, then replaces the Songs section with up
     * to three tracks from results.trackmatches.track.
     */
    private class HandleInstantSearchSongs implements ApiManager.OnResultCallback {
    	public void OnResult(String json) {
    		Log.d("search", "json " + json);
    		try {
    			handlerRaw = ApiManager.instantSearch(SearchActivity.this, new ManageSearchResults(), curText);
    		} catch (Exception e) {
    			
    		}
    		try {
    			Log.e("error", "13");
    				mAdapter.clearSection(MyCustomAdapter.SONG_ITEM);

    				JsonParser p = new JsonParser();

    				JsonElement jsonElements = p.parse(json);
    				JsonArray jsonTracks = jsonElements.getAsJsonObject().get("results").getAsJsonObject().get("trackmatches").getAsJsonObject().get("track").getAsJsonArray();

    				results.clear();
    				Log.e("error", "14");
    				for (int i = 0; i < jsonTracks.size() && i < ITEMS_TO_DISPLAY; i++) {

    					JsonElement suggestion = jsonTracks.get(i);
    					JsonObject obj = suggestion.getAsJsonObject();
    					
    					String image = null;
    					try {
    						 image = obj.get("image").getAsJsonArray().get(2).getAsJsonObject().get("#text").getAsString();
    					} catch (Exception e) {
    						Log.e("Search artist", "Stack : ", e);
    					}
    					// The track's artist goes in as the row name and its name as the song
    					// title, matching how getView and the click handler read song rows.
    					mAdapter.addItem(obj.get("artist").getAsString(), obj.get("name").getAsString(), image , MyCustomAdapter.SONG_ITEM, null);
    				}
    				Log.e("error", "15");
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    		} catch (Exception e) {
    			Log.e("SONGS = ", "Stack : ", e);
    			getResources().getString(R.string.default_error);
    		}
    	}
    }

    /**
     * First step for logged-in users: starts the artist search for curText, then fills the Library
     * section from the playlist search result.
     */
    public class SearchInPlaylistsHandler implements ApiResults.SongListHandler {
    	public void updateList(ArrayList<Song> list) {
    		try {
    			Log.e("error", "8");

    			handlerArtists = ApiManager.instantSearchArtists(SearchActivity.this, new HandleInstantSearchArtists(curText), curText);
    		} catch (Exception e) {
    			
    		}
    		Log.d("Search playlist", "result");
    		// A null list leaves the Library section as the runnable cleared it. Otherwise the
    		// section is refilled with at most five songs, each stored whole so a tap can queue
    		// it.
    		if (list != null) {
    			Log.d("Search playlist", "list not empty " + list.size());
    			int i = 0;
    			mAdapter.clearSection(MyCustomAdapter.PLAYLIST_ITEM);
    			for (Song s : list) {
    				if (i == 5) {
    					break ;
    				}
    				Log.e("error", "9");
    				mAdapter.addItem(s.getArtistName(), s.getTitle(), s.getmediaUrl(), MyCustomAdapter.PLAYLIST_ITEM, s);
    				i++;
    			}
    		}
    	}
    }

    /**
     * Text of the latest query that got past the debounce; chain steps read it when they start the
     * next request.
     */
    private String curText = "";
    
    /**
     * Debounces typing: each change of three or more characters replaces the pending search with a
     * new one due 400 ms later.
     */
    public boolean onQueryTextChange(final String newText) {
    	if (newText.length() >= 3) {
    		if (handler == null) {
    			handler = new Handler();
    		} else if (runnable != null) {
    			handler.removeCallbacks(runnable);
    		}
    		Log.e("error", "1");
    		runnable =  new Runnable() {
      			public void run() {
    				try {
    	    			Log.e("error", "2");

    	    			cancelPrevious();
    	    			Log.e("error", "3");
    				} catch (Exception e) {
    					try { Log.e("error", e.getMessage());  } catch (Exception ee) { Log.e("error", ee.getMessage()); return; }
    				}
    				try {
    					mAdapter.clearSection(MyCustomAdapter.ARTIST_ITEM);
    					mAdapter.clearSection(MyCustomAdapter.PLAYLIST_ITEM);
    					mAdapter.clearSection(MyCustomAdapter.SONG_ITEM);
    					mAdapter.clearSection(MyCustomAdapter.RAW_ITEM);

    					Log.e("error", "4");
    					// Stored before any request starts, because the later chain steps read
    					// curText rather than newText.
    					curText = newText;
    					// Logged-in users start with the playlist search, while others skip it and
    					// start at the artist search.
    					if (User.getInstance().isConnected()) {

    						try {
    							Log.e("error", "5");

    							handlerPlaylist = ApiManager.searchInUserPlaylists(SearchActivity.this, new ApiResults.SearchPlaylists(new SearchInPlaylistsHandler()), curText, User.getInstance().getId());
    						} catch (Exception e) {
    							Log.e("error", e.getMessage());
    						}
    					} else {
    						try {
    							Log.e("error", "6");
    							handlerArtists = ApiManager.instantSearchArtists(SearchActivity.this, new HandleInstantSearchArtists(newText), newText);
    						} catch (Exception e) {
    							Log.e("error", e.getMessage());
    						}
    					}
    				} catch (Exception e) {
    					Log.e("error", e.getMessage());
    				}
    			}
    		};
    		// Example: typing "bea" then "beat" within 400 ms removes the first runnable, so only
    		// "beat" is searched.
    		handler.postDelayed(runnable, 400);
    		Log.e("error", "7");
    	} else if (runnable != null) {
    		// Text cut below 3 characters drops the search still waiting for the longer text.
    		handler.removeCallbacks(runnable);
    	}
    	// Returning false lets SearchView apply its default handling of the text change.
    	return false;

    }

    /**
     * Runs the same artist lookup as tapping a raw suggestion; returning true tells SearchView the
     * submit was handled.
     */
    public boolean onQueryTextSubmit(String query) {
 	   ApiManager.getArtistInfo(this, new ManageArtist(this, query), query);
        return true;
    }

	@Override
	public boolean onClose() {
		// Returning false lets SearchView perform its default close behaviour.
		return false;
	}    
}
