/*
 * Shows a dialog that searches YouTube as the user types and passes the tapped result to a
 * RecycledSong callback before dismissing itself. The caller sets the song, which only prefills
 * the search box, and sets the callback before the dialog is created. Each text change, and the
 * initial build, runs refreshSearch. It starts a new request whose MListHandler later refills the
 * shared songs list and tells ListingSongsAdapter to redraw. Rows reuse their views through
 * ViewHolder tags and load thumbnails through the shared ImageLoader.
 */
package utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiManager;
import api.ApiResults;
import api.HandleDataFromUri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;

import java.util.ArrayList;

import model.Song;

public class RecycleDialog extends DialogFragment {
	private EditText input; 
	/**
	 * The search request in flight, kept so the next refresh can cancel it before it delivers
	 * older results.
	 */
	private HandleDataFromUri handlerRecycle;
	private ListView mListView;
	/**
	 * Backing list for both the adapter and the click listener; MListHandler clears and refills
	 * this same instance, so the adapter keeps seeing it.
	 */
	private ArrayList<Song> songs;
	private ListingSongsAdapter adapter;
	private Song song;
	private RecycledSong cb;
	

	/**
	 * Only read in onCreateDialog, so it must be set before the dialog is shown to prefill the
	 * search text.
	 */
	public void setSong(Song s) {
		song = s;
	}

	/**
	 * Must be set before any row is tapped, because the item click listener calls it without a
	 * null check.
	 */
	public void setCallback(RecycledSong callback) {
		cb  = callback;
	}

	@Override	
	public Dialog onCreateDialog(Bundle savedInstanceState)	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.recycle_popup, null);
		input = (EditText) v.findViewById(R.id.editText);
		// With title "Intro" and artist "Band" the box reads "Intro - Band"; a null song leaves it
		// empty, so no request starts until the user types.
		if (null != song) {
			if (null != song.getArtistName()) {
				input.setText(song.getTitle() + " - " + song.getArtistName());
			} else {
				input.setText(song.getTitle());
			}
		}
		// Attached after the prefill, so the setText above fires no search; the explicit
		// refreshSearch call below covers the prefilled text.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				refreshSearch();
			}

		});
		// Created before the first search because its results can arrive at any later point and
		// write into songs and notify adapter.
		songs = new ArrayList<Song>();
		adapter = new ListingSongsAdapter();
		mListView = (ListView) v.findViewById(R.id.listView);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Adapter positions map one to one onto songs, so the position indexes the list
				// directly.
				cb.songSelected(songs.get(position));
				dismiss();
			}
		});
		refreshSearch();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(v)
		// Add action buttons
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				try {
					// Any exception here, such as from a missing dialog, is swallowed so pressing
					// cancel throws nothing further.
					RecycleDialog.this.getDialog().cancel();
				} catch (Exception ex) { /* do nothing*/  }
			}
		});     
		return builder.create();
	}

	/**
	 * Empty text starts nothing and leaves the previous request and results in place; otherwise
	 * the previous request is cancelled and a new one is started with the current text, and any
	 * exception is only printed.
	 */
	private void refreshSearch() {
		try {
			Log.d("recycle", "start search");
			if (!input.getText().toString().contentEquals("")) {
				if (handlerRecycle != null) {
					handlerRecycle.cancel(true);
					handlerRecycle = null;
				}
				handlerRecycle = ApiManager.searchYoutube(getActivity(), new ApiResults.ManageYoutube(new MListHandler()),input.getText().toString(), "relevance", "10", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private class MListHandler implements ApiResults.SongListHandler {

		@Override
		public void updateList(ArrayList<Song> list) {
			songs.clear();
			Log.d("recycle", "answer");
			if (null != list) {
				Log.d("recycle", "list = " + list.size());
				int count = 0;
				for (Song s : list) {
					songs.add(s);
					// Pre-increment makes count reach 10 right after the tenth add, which ends the
					// loop.
					if (++count == 10) {
						break;
					}
				}
			} else {
				Log.d("recycle", "list = null");
			}
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row views are looked up once and stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView artist;
		public TextView length;
		public ImageView imageView;
	}

	private class ListingSongsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListingSongsAdapter() {
			super();
			// Reads the activity at construction, so the adapter must be built while the fragment
			// is attached, as onCreateDialog does.
			mInflater = (LayoutInflater) RecycleDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return songs.size();
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final Song s = (Song) getItem(position);
			ViewHolder holder;

			if (null == convertView) {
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

			String img = s.getmediaUrl();
			// Rows without a media URL leave the image view untouched, so a recycled row keeps its
			// earlier thumbnail.
			if (null != img) {
				if (holder.imageView != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					// Initialises the shared loader on first use so displayImage has a
					// configuration.
					if (imageLoader.isInited() == false) {
						YZConfig.initImgLoader(RecycleDialog.this.getActivity());
					}
					imageLoader.displayImage(img, holder.imageView);
				}
			}
			holder.artist.setText(s.getArtistName());
			holder.title.setText(s.getTitle());
			
			holder.length.setText(s.getLength());

			return convertView;
		}
	}

}
