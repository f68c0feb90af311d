package carousel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import model.Song;

/**
 * This class is designed to be an adapter for carousel items. It uses
 * {@link CarouselView} to manage the views. You can add views using the
 * #addPage() methods.
 * 
 * This adapter also keeps an optional "carousel view" along with the pages.
 * 
 */
public class CarouselScroller extends BaseAdapter {

	// The actual pages and playlist
	private List<View> pages;
	/**
	 * Kept parallel to pages: index i of the playlist describes view i.
	 */
	private ArrayList<Song> playlist;
	// The type defines the behaviour of the carousel:
	// - clickable or not
	// - information displayed
	private int carouselType;
	// Extra identifier passed on to every page of the carousel.
	private int carouselSpecial;
	// The carousel view defines the "initial view" that appears when showing
	// a carousel. It can be null.
	private View carouselView;

	// The host activity. In case some elements depends on this (e.g imageview)
	private Activity context;

	// A handler for an OnImageLoaded callback
	private Carousel.OnImageLoaded cb;

	// Constructor. The carousel view can be null.
	public CarouselScroller(Activity c, int type, int special) {

		carouselType = type;
		carouselSpecial = special;
		carouselView = null;
		context = c;
		playlist = new ArrayList<Song>();
		pages = new ArrayList<View>();
	}

	// Simplifies swiping action
	public boolean isEmpty() {
		return pages.isEmpty();
	}

	// Deletes items and their songs -> back to init state
	public void clear() {
		pages.clear();
		playlist.clear();
	}

	public void setCarouselView(View v) {
		this.carouselView = v;
	}

	public boolean hasCarouselView() {
		return this.carouselView != null;
	}

	// Returns the carousel view.
	public View getCarouselView() {
		return this.carouselView;
	}

	// Adds a page without a song title.
	public void addPage(String artistName, String pictureURL) {
		addPage(artistName, pictureURL, null);
	}

	public void addPage(String artistName, String pictureURL, String songTitle) {

		// Get a CarouselView and set its parameters
		CarouselView f = CarouselView.newInstance(cb, this.context);
		// Fields are written directly. The view is only built later in getView through init.
		f.artistName = artistName;
		f.pictureURL = pictureURL;
		if (songTitle != null) {
			f.songTitle = songTitle;
		}
		// We need to remember the carousel type
		// see getCarouselType function
		f.type = carouselType;
		// We need to know whether this item is special (e.g search bar)
		f.special = carouselSpecial;
		// We need to know the item's position to identify items
		f.pos = pages.size();
		// Finally, we add the page
		pages.add(f);
		// Also update the playlist
		Song s = new Song();
		s.setArtistName(artistName);
		s.setmediaUrl(pictureURL);
		s.setTitle(songTitle);
		playlist.add(s);
	}

	public void addPage(Song s) {
		// Get a CarouselView and set its parameters
		CarouselView f = CarouselView.newInstance(cb, this.context);
		f.artistName = s.getArtistName();
		f.pictureURL = s.getmediaUrl();
		// Unlike the string overload, this always assigns the title, even when it is null.
		f.songTitle = s.getTitle();

		// We need to remember the carousel type
		// see getCarouselType function
		f.type = carouselType;
		// We need to know whether this item is special (e.g search bar)
		f.special = carouselSpecial;
		// We need to know the item's position to identify items
		f.pos = pages.size();
		// Finally, we add the page and the playlist
		pages.add(f);
		playlist.add(s);
	}

	// Returns the carousel type
	public int getCarouselType() {
		return carouselType;
	}

	public void changeCarouselType(int type) {
		carouselType = type;
	}

	// How many pages do we have? (= how many CarouselView)
	public int getCount() {
		return pages.size();
	}

	public ArrayList<Song> getPlaylist() {
		return this.playlist;
	}

	// Updates the first carousel element and refreshes the list.
	public void setActivityNb(int nb) {
		// Throws when there are no pages.
		CarouselView f = (CarouselView) pages.get(0);
		f.setActivityNb(nb);
		// Makes the list call getView again, which re-inits the changed view.
		notifyDataSetChanged();
	}

	// SetOnImageLoaded callback
	public void setOnImageLoaded(Carousel.OnImageLoaded cb) {
		this.cb = cb;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across clear or re-adding.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		// Each position always maps to its own CarouselView. convertView is passed to init instead
		// of deciding reuse here.
		CarouselView v = (CarouselView) pages.get(position);
		v.init(convertView, parentView);
		// Re-applies the stored clicked state so colours survive a rebuild.
		v.setClicked(v.clicked);
		return v.view;
	}

	@Override
	public Object getItem(int position) {

		CarouselView v;
		// Returns null when empty. Out-of-range positions fall back to page 0, so position 5 with
		// 3 pages returns the first page.
		if (pages.size() == 0) {
			v = null;
		} else {
			if (position >= pages.size()) {
				position = 0;
			}
			if (position < 0) {
				position = 0;
			}
			v = (CarouselView) pages.get(position);
			v.setClicked(v.clicked);
		}
		return v;
	}
}
