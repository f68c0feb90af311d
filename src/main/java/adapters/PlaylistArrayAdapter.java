/*
 * Binds Playlist objects to rows showing a cover image, title and song count, plus an options
 * button. The image loader is initialised on first use. The options listener receives the adapter
 * and its list so it can change rows. isPlaylistSynchronized compares the song links stored
 * locally for a playlist with the playlist's reported item count.
 */
package adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrator.AndroidApp.R;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Playlist;
import model.SongToPlaylist;

import utils.OnPlaylistOptClicked;
import utils.YZConfig;

public class PlaylistArrayAdapter extends ArrayAdapter<Playlist> {

	private ArrayList<Playlist> objs;
	private static LayoutInflater mInflater = null;
	
	public PlaylistArrayAdapter(Context ctx, int textViewId, ArrayList<Playlist> obj) {
		super(ctx, textViewId, obj);
		this.objs = obj;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		Playlist playlist = objs.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_playlist, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.list_row_image);
			holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
			holder.nbItems = (TextView) convertView.findViewById(R.id.list_row_nb_items);
			holder.more = (ImageView) convertView.findViewById(R.id.list_row_more);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image.setImageResource(R.drawable.vynil);
		
		if(playlist.getImgUrl()!=null && playlist.getImgUrl().length()>0){
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Initialises the shared loader through YZConfig if nothing has done so yet, because
			// displayImage needs a configured loader.
			if (!imageLoader.isInited()) {
			    YZConfig.initImgLoader(getContext());
			}
			imageLoader.displayImage(playlist.getImgUrl(), holder.image);

		}
		
		holder.title.setText(playlist.getTitle());
		// For example, 12 items gives "12 " followed by the localized songs string.
		holder.nbItems.setText(playlist.getNbItems() + " " + getContext().getResources().getString(R.string.songs));
		
		// A fresh listener on each bind carries the current playlist, position, list and adapter,
		// replacing the one on a recycled view.
		holder.more.setOnClickListener(new OnPlaylistOptClicked(getContext(), playlist, position, objs, this));

		return convertView;
	}
	
	/**
	 * True only when the count of SongToPlaylist rows whose playlist field equals this playlist
	 * matches getNbItems. For example, 8 rows for a playlist reporting 10 items gives false. A
	 * query failure also gives false.
	 */
	private boolean isPlaylistSynchronized(Playlist playlist) {

		List<SongToPlaylist> songsToPlaylist = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("playlist", playlist);

		Log.v("IN MY PLAYLIST", "THERE IS " + playlist.getNbItems() + " ELEMENTS");
		
		DatabaseHelper databaseHelper = DatabaseManager.getInstance(this.getContext()).getHelper();
		Dao<SongToPlaylist, String> songToPlayListDao = DatabaseManager.getInstance(this.getContext()).getHelper().getSongToPlaylistDao();
		
		try {		
			songsToPlaylist = songToPlayListDao.queryForFieldValues(params);
			if (songsToPlaylist != null && songsToPlaylist.size() == playlist.getNbItems())
			    return (true);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return (false);
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
		TextView nbItems;
		ImageView plane;
		ImageView more;
	}
}
