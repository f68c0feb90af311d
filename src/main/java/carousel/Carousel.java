package carousel;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

import api.ApiManager;
import api.ApiResults;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.talrator.AndroidApp.R;

import db.DatabaseHelper;
import db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model.Playlist;
import model.Song;
import model.SongToPlaylist;
import utils.Consts;

/**
 * The home carousel types 1 to 6 and the handlers that fill a CarouselScroller from an API reply.
 */
public class Carousel {

	public interface OnImageLoaded {
		void ImageLoaded();
	}

	// Item i of carousel_titles is carousel type i + 1.
	public static String getTitle(int type, Resources res) {
		String[] titles = res.getStringArray(R.array.carousel_titles);
		return (type >= 1 && type <= titles.length) ? titles[type - 1] : "";
	}

	public static CharSequence[] getPossibleCarousel(Resources res) {
		return res.getStringArray(R.array.carousel_titles);
	}

	/**
	 * Parses the reply with the ApiResults parser given by the subclass, then replaces the
	 * scroller's songs, stores them for PlayerHelper.getCarouselSongs and hides the spinner. A null
	 * list only hides the spinner.
	 */
	static class ManageCarousel implements ApiManager.OnResultCallback, ApiResults.SongListHandler {
		private Activity activity;
		private CarouselScroller scroller;
		private ProgressBar progress;
		protected ApiManager.OnResultCallback parser;

		ManageCarousel(Activity a, CarouselScroller scroller, ProgressBar progress) {
			this.activity = a;
			this.scroller = scroller;
			this.progress = progress;
		}

		@Override
		public void OnResult(String back) {
			parser.OnResult(back);
		}

		@Override
		public void updateList(ArrayList<Song> list) {
			if (list != null) {
				scroller.clear();
				for (Song s : list) {
					scroller.addPage(s);
				}
				scroller.notifyDataSetChanged();
				store(list);
			}
			progress.setVisibility(View.GONE);
		}

		// Playlist CAROUSEL_PLAYLIST + type holds the songs in order; existing song rows are kept.
		private void store(ArrayList<Song> list) {
			DatabaseHelper dbh = DatabaseManager.getInstance(activity).getHelper();
			Dao<Playlist, String> playlistDAO = dbh.getPlaylistDao();
			Dao<Song, String> songDAO = dbh.getSongDao();
			Dao<SongToPlaylist, String> songToPlaylistDAO = dbh.getSongToPlaylistDao();
			String title = Consts.CAROUSEL_PLAYLIST + scroller.getCarouselType();
			try {
				Playlist playlist;
				List<Playlist> playlists = playlistDAO.queryForEq("title", new SelectArg(title));
				if (!playlists.isEmpty()) {
					playlist = playlists.get(0);
				} else {
					playlist = new Playlist();
					playlist.setTitle(title);
					playlist.generateGuid();
					playlistDAO.create(playlist);
				}
				DeleteBuilder<SongToPlaylist, String> delete = songToPlaylistDAO.deleteBuilder();
				delete.where().eq("playlist", new SelectArg(playlist));
				delete.delete();
				for (int i = 0; i < list.size(); i++) {
					Song s = list.get(i);
					if (s.getGuid() == null)
						s.generateGuid();
					if (!songDAO.idExists(s.getGuid()))
						songDAO.create(s);
					SongToPlaylist sp = new SongToPlaylist(playlist, s);
					sp.setPos(i);
					songToPlaylistDAO.create(sp);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	// Popular YouTube tracks, parsed as ApiResults.ManageSongTracks type YOUTUBE.
	public static class ManageYoutubeTracks extends ManageCarousel {
		public ManageYoutubeTracks(Activity a, CarouselScroller scroller, ProgressBar progress) {
			super(a, scroller, progress);
			parser = new ApiResults.ManageSongTracks(this, ApiResults.YOUTUBE);
		}
	}

	// Listening history or user activity, parsed as ApiResults.ManageHistory.
	public static class ManageHistoryResult extends ManageCarousel {
		public ManageHistoryResult(Activity a, CarouselScroller scroller, ProgressBar progress) {
			super(a, scroller, progress);
			parser = new ApiResults.ManageHistory(a, this, null, 0);
		}
	}

	// Top tracks parsed as ApiResults.ManageSongTracks: type 0 (genre, country) or MOOD.
	public static class ManageTopTracks extends ManageCarousel {
		public ManageTopTracks(Activity a, CarouselScroller scroller, ProgressBar progress) {
			this(a, scroller, progress, ApiResults.NORMAL);
		}

		public ManageTopTracks(Activity a, CarouselScroller scroller, ProgressBar progress, int type) {
			super(a, scroller, progress);
			parser = new ApiResults.ManageSongTracks(this, type);
		}
	}
}
