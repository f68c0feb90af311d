/*
 * Dialog that imports a YouTube user's playlist into the app. The search button looks up the
 * channel for the typed user, and that channel's playlists are listed. Tapping one fetches its
 * items page by page and gathers them in playlistItems. When the last page arrives, the items are
 * sent as JSON with the playlist title through ApiManager.AddSongList; the callback is then told
 * and the dialog dismisses itself. Each step starts the next from its result handler, so the
 * requests run strictly one after another.
 */
package utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiManager;
import api.ApiManager.OnResultCallback;
import api.HandleDataFromUri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Playlist;
import model.YoutubePlaylistItem;

public class ImportPlaylist extends DialogFragment {
	
	/**
	 * Notified once an import has been sent and answered.
	 */
	public static interface ImportedPlaylist{
		public void importedPlaylist();
	}
	
	private EditText input;
	/**
	 * Playlists of the last searched channel, shared with the adapter, which reads the list
	 * directly.
	 */
	private ArrayList<Playlist> playlists;
	/**
	 * Items of the chosen playlist, reset on each tap and filled across all result pages.
	 */
	private ArrayList<YoutubePlaylistItem> playlistItems;
	private ListingPlaylistsAdapter adapter;
	private ListView mListView;
	private ImportedPlaylist cb;
	/**
	 * The page token most recently followed; a page whose next token equals it ends the paging.
	 */
	private String lastToken = "";
	/**
	 * The running channel search, kept so that a new search can cancel it.
	 */
	private HandleDataFromUri channelSearch;
	
	/**
	 * The playlist being imported; its guid drives every page request, and its title names the
	 * imported list.
	 */
	private Playlist curPlaylist;
	
	public void setCallback(ImportedPlaylist cb )
	{
		this.cb = cb;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
		View v = inflater.inflate(R.layout.import_playlist, null);
		
		View btn = v.findViewById(R.id.buttonSearch);
		btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	refreshSearch();
            }
        });
		input = (EditText) v.findViewById(R.id.editText);
		
		playlists = new ArrayList<Playlist>();
		
		adapter = new ImportPlaylist.ListingPlaylistsAdapter();
		
		mListView = (ListView) v.findViewById(R.id.listView);
        mListView.setAdapter(adapter);
        // Row positions match playlists indices because the adapter reports the list in order.
        mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				curPlaylist = playlists.get(position);
				playlistItems = new ArrayList<YoutubePlaylistItem>();
				
				// A null page token asks for the first page; HandlePlaylistsContentResult requests
				// the rest.
				ApiManager.searchYoutubePlaylistItemsFromPlaylist(getActivity(), new HandlePlaylistsContentResult(), curPlaylist.getGuid(), null);
			}
        	
        });
        
        builder.setView(v)
        // Add action buttons
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   ImportPlaylist.this.getDialog().cancel();
                   }
               });      
               
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	private void refreshSearch()
	{
		try {
			Log.d("import", "start search");
			// Empty input starts no request; otherwise any earlier search still held is cancelled
			// and dropped before the new one starts.
			if(!input.getText().toString().contentEquals(""))
			{
				if(channelSearch != null)
				{
					channelSearch.cancel(true);
					channelSearch = null;
				}
				channelSearch = ApiManager.searchYoutubeChannelFromUser(getActivity(), new HandleChannelResult(), input.getText().toString());
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Caches a row's views in the row's tag so that recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public ImageView imageView;
		public TextView artist;
		public TextView length;
		public TextView title;
	}
	
	private class ListingPlaylistsAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public ListingPlaylistsAdapter()
		{
			 mInflater = (LayoutInflater) getActivity()
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return playlists.size();
		}

		@Override
		public Object getItem(int position) {
			return playlists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. Only the artist field shows the playlist title;
		 * title and length are cleared every time because a recycled row may still hold text from
		 * its previous use.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Playlist playlist = (Playlist) getItem(position);
			
			if (convertView == null) {
		        holder = new ViewHolder();
		        convertView = mInflater.inflate(R.layout.list_row_recycle, null);
		        holder.imageView = (ImageView) convertView.findViewById(R.id.list_row_image); 
		        holder.artist = (TextView) convertView.findViewById(R.id.list_row_artistName);
		        holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
		        holder.length = (TextView) convertView.findViewById(R.id.list_row_lenght);
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
			
		    String img = playlist.getImgUrl();
			if(img != null && holder.imageView != null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				// Initialises the shared image loader on first use, before any image is shown.
				if(!imageLoader.isInited()){
					YZConfig.initImgLoader(ImportPlaylist.this.getActivity());
				}
				imageLoader.displayImage(img, holder.imageView);
			}
				
			holder.artist.setText(playlist.getTitle());
			holder.title.setText("");
			holder.length.setText("");
				
			return convertView;
		}
		
	}
	
	/**
	 * Turns the channel's playlist list into Playlist rows with a title, the id as guid and the
	 * high thumbnail URL, and appends them to playlists.
	 */
	private class HandlePlaylistsResult implements OnResultCallback {
		@Override
		public void OnResult(String string) {
			
			try{
				//parse json
				JsonParser p = new JsonParser();
				JsonElement je = p.parse(string);
				// A missing field throws and ends the loop; rows added so far are kept and shown.
				JsonArray items = je.getAsJsonObject().get("items").getAsJsonArray();
				for(int i=0;i<items.size();++i)
				{
					JsonObject jo = items.get(i).getAsJsonObject();
					
					Playlist pl = new Playlist();
					JsonObject snippet = jo.get("snippet").getAsJsonObject();
					pl.setTitle(snippet.get("title").getAsString());
					pl.setGuid(jo.get("id").getAsString());
					pl.setImgUrl(snippet.get("thumbnails").getAsJsonObject().get("high").getAsJsonObject().get("url").getAsString());
					
					items.get(0).getAsJsonObject().get("id").getAsString();
					
					playlists.add(pl);
				}
				adapter.notifyDataSetChanged();				

				
			}catch(Exception e)
			{
				e.printStackTrace();
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Handles one page of playlist items per call. Each call either requests the next page with a
	 * fresh handler or, on the last page, uploads everything gathered.
	 */
	private class HandlePlaylistsContentResult implements OnResultCallback{
		@Override
		public void OnResult(String string) {
			try{
				Log.d("playlist list", "is " + string);
				JsonParser p = new JsonParser();
				JsonElement je = p.parse(string);
				JsonArray items = je.getAsJsonObject().get("items").getAsJsonArray();
				for(int i=0;i<items.size();++i)
				{
					JsonObject jo = items.get(i).getAsJsonObject();
					
					YoutubePlaylistItem item = new YoutubePlaylistItem();
					JsonObject snippet = jo.get("snippet").getAsJsonObject();
					item.setVideotitle(snippet.get("title").getAsString());
					item.setVideoid(snippet.get("resourceId").getAsJsonObject().get("videoId").getAsString());
					// Deleted and private videos have no thumbnails.
					if (snippet.getAsJsonObject("thumbnails").has("high"))
						item.setImgurl(snippet.get("thumbnails").getAsJsonObject().get("high").getAsJsonObject().get("url").getAsString());

					// Items titled exactly Deleted video are left out of the import.
					if(item.getVideotitle() != null && !item.getVideotitle().contentEquals("Deleted video"))
					{
						playlistItems.add(item);
					}
				}
				String pageToken = null;
	        	// A response without nextPageToken is the last page.
	        	if(je.getAsJsonObject().get("nextPageToken")!=null)
	        		pageToken = je.getAsJsonObject().get("nextPageToken").getAsString();
	            	
	            // Paging also stops when the next token repeats the one last followed; for
	            // example, a page returning token T after T was already requested ends the loop
	            // instead of fetching T again.
	            if (pageToken != null && !lastToken.contentEquals(pageToken)){
	            	lastToken = pageToken;
	            	ApiManager.searchYoutubePlaylistItemsFromPlaylist(ImportPlaylist.this.getActivity(), new HandlePlaylistsContentResult(), curPlaylist.getGuid(), pageToken);
	            }
	            else {
	            	
	            		Gson gson = new Gson();
	            		// Gson serializes the whole gathered item list using the fields declared
	            		// on YoutubePlaylistItem.
	            		String jsonSongs = gson.toJson(playlistItems);
	            		
	            		ApiManager.AddSongList(getActivity(), new OnResultCallback() {

							@Override
							public void OnResult(String string) {
								// The dialog closes once the add request answers, whatever the
								// response, and the caller's list is refreshed.
								if(cb != null)
									cb.importedPlaylist();
								ImportPlaylist.this.dismiss();
							}
	            			
	            		}, curPlaylist.getTitle(), jsonSongs, User.getInstance());
	            		
	            	
	            	
	            }
				
			}catch(Exception e)
			{
				// Any parse or request failure closes the dialog without notifying the callback.
				e.printStackTrace();
				ImportPlaylist.this.dismiss();
			}
		}
		
	}
	
	/**
	 * Handles the channel lookup. It empties the list first, so a failed search leaves it blank,
	 * then uses the first returned channel's id to request its playlists.
	 */
	private class HandleChannelResult implements OnResultCallback {
		@Override
		public void OnResult(String string) {
			
			try{
				playlists.clear();
				adapter.notifyDataSetChanged();
				//parse json
				JsonParser p = new JsonParser();
				JsonElement je = p.parse(string);
				// Only the first channel is used; an empty items array throws and is caught below.
				String id = je.getAsJsonObject().get("items").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
				
				ApiManager.searchYoutubePlaylistFromChannel(getActivity(), new HandlePlaylistsResult(), id);
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}
	
}
