package carousel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import model.Song;

/**
 * This class is designed to be the "adapter" for a {@link Carousel} object. It
 * uses {@link CarouselFragment} to manage the views. You can add views using
 * the #addPage() methods.
 * 
 * This adapter also keeps an optional "carousel view" along with the pages.
 * 
 */
public class CarouselAdapter extends FragmentStatePagerAdapter {

	// The actual pages and playlist
	private List<Fragment> pages;
	/**
	 * Kept parallel to pages: every addPage appends to both and clear empties both, so playlist
	 * index i describes page i.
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
	public CarouselAdapter(Activity c, FragmentManager fm, int type,
			int special) {
		super(fm);
		// Also creates playlist, which the constructor creates again below, so both lists start
		// empty.
		initPages();
		carouselType = type;
		carouselSpecial = special;
		carouselView = null;
		context = c;
		playlist = new ArrayList<Song>();
	}

	// Simplifies swiping action
	public boolean isEmpty() {
		return pages.isEmpty();
	}

	// Pages will be put here.
	private void initPages() {
		pages = new ArrayList<Fragment>();
		playlist = new ArrayList<Song>();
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

	// The page parameters are passed as a bundle.
	public void addPage(String artistName, String pictureURL, String songTitle) {
		// Get a CarouselFragment, and its arguments
		// Those represent the carousel parameters
		Fragment f = CarouselFragment.newInstance(this.cb);
		Bundle args = new Bundle();
		args.putString("artistName", artistName);
		args.putString("pictureURL", pictureURL);
		// With no title the key is left out, so the fragment reads null and hides its title view.
		if (songTitle != null) {
			args.putString("songTitle", songTitle);
		}
		// We need to remember the carousel type
		// see getCarouselType function
		args.putInt("type", carouselType);
		// We need to know whether this fragment is special (e.g search bar)
		args.putInt("special", carouselSpecial);
		// We need to know the fragment's position to identify items
		args.putInt("pos", pages.size());
		// "pos" is the size before the add, so pages are numbered 0, 1, 2… in insertion order,
		// matching getItem.
		f.setArguments(args);
		// Finally, we add the page
		pages.add(f);
		// Also update the playlist
		Song s = new Song();
		s.setArtistName(artistName);
		s.setmediaUrl(pictureURL);
		s.setTitle(songTitle);
		playlist.add(s);
	}

	// The page parameters are passed as a bundle.
	public void addPage(Song s) {
		// Get a CarouselFragment, and its arguments
		// Those represent the carousel parameters
		Fragment f = CarouselFragment.newInstance(this.cb);
		Bundle args = new Bundle();
		// The fragment reads this Song back in onCreate and prefers it over the separate string
		// keys.
		args.putSerializable("song", s);
		// We need to remember the carousel type
		// see getCarouselType function
		args.putInt("type", carouselType);
		// We need to know whether this fragment is special (e.g search bar)
		args.putInt("special", carouselSpecial);
		// We need to know the fragment's position to identify items
		args.putInt("pos", pages.size());
		f.setArguments(args);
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

	public CarouselFragment getCarouselPage(int page) {
		// Throws if page is outside 0..getCount()-1.
		return (CarouselFragment) pages.get(page);
	}

	// Returns the CarouselFragment object at this position
	public Fragment getItem(int pos) {
		return pages.get(pos);
	}

	// How many pages do we have? (= how many CarouselFragment)
	public int getCount() {
		return pages.size();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getItemPosition(Object object) {
		// Every page counts as changed, so notifyDataSetChanged makes the pager drop and re-add
		// each page, and the fragments rebuild their views with current field values.
		return POSITION_NONE;
	}

	/**
	 * Fraction of the pager width per page, from the smaller screen side in dp. Example: 1080x1920
	 * px at density 3 gives 360x640 dp, minimum 360, so 0.29 (about 3.4 pages visible).
	 */
	public float getPageWidth(int position) {
		// Page width depends on the smallest screen dimension in dp.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.context.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		float density = displaymetrics.density;
		float dpWidth = width / density;
		float dpHeight = height / density;
		float minDP = Math.min(dpWidth, dpHeight);
		// Given values are such as 1.0f is the largest, 0.0f is nothing.
		float s;
		// Strict comparisons: exactly 720 dp gives 0.17 and exactly 600 dp gives 0.29.
		if (minDP > 720) {
			s = 0.07f;
		} else if (minDP > 600) {
			s = 0.17f;
		} else {
			s = 0.29f;
		}
		return s;
	}

	public ArrayList<Song> getPlaylist() {
		// Returns the live list, so caller changes also change the adapter's playlist.
		return this.playlist;
	}

	// See setTxtInsteadOfImages in CarouselFragment
	public void txtInsteadOfImages(String activity, String playlists,
			String cloud, String friends, String following, String history) {
		// Only fields are set here. A page shows the texts the next time its view is created.
		for (Fragment f : pages) {
			CarouselFragment fg = (CarouselFragment) f;
			fg.setTxtInsteadOfImages(activity, playlists, cloud, friends,
					following, history);
		}
	}

	// Updates the first carousel element and refreshes the pager.
	public void setActivityNb(int nb) {
		// Throws when there are no pages. Only page 0 shows the activity text.
		CarouselFragment f = (CarouselFragment) pages.get(0);
		f.setActivityNb(nb);
		// With POSITION_NONE this rebuilds the pages so the new number appears.
		notifyDataSetChanged();
	}

	// SetOnImageLoaded callback
	public void setOnImageLoaded(Carousel.OnImageLoaded cb) {
		// Pages take the callback when they are created, so set it before adding pages. Pages
		// added earlier keep the old one.
		this.cb = cb;
	}
}
