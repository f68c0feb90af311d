package carousel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talrator.AndroidApp.HomeActivity;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SearchActivity;
import com.talrator.AndroidApp.SearchResultsActivity;

import model.Song;

import utils.ActivityCanPlay;
import utils.YZConfig;

/**
 * <p>
 * This class is the base of Talrator carousels. Depending on high level "type"
 * variables, the behaviour differs (for instance, when a carousel page is
 * selected, it is marked as clicked - to keep track of it for layout
 * recreations).
 * 
 * Fully based on Android's {@link Fragment} class.
 * 
 */
public class CarouselFragment extends Fragment {
	// The artist and title handlers
	private String artistName, songTitle, pictureURL, source;
	// Texts displayed instead of images, depending on the position.
	private String activity, playlists, cloud, friends, following,
			history;

	// The song itself, if created with bundle containing the related instance
	private Song s;

	// The type tells who is this carousel. It is useful for adding browsing
	// logic. The position and special information are used along with the
	// type. All this information is related to the item:
	// - is this element clickable?
	// - should it be selectable to?
	// - who called that element?
	private int type, special, pos;

	// The whole view
	private View view;
	// Some buttons
	private TextView songTitleView, artistNameView;
	/**
	 * True when restored from saved state or when HomeActivity remembers this exact pos, type and
	 * special as clicked.
	 */
	private boolean clicked;

	// The host activity, told when a carousel page is clicked
	private ActivityCanPlay activityCommunicator;

	// Ask an instance of Carousel Fragment. The listener is used for loading
	// screen, it is not in the scope of this class.
	public static CarouselFragment newInstance(Carousel.OnImageLoaded cb) {
		CarouselFragment f = new CarouselFragment();
		// Not stored in the arguments, so a fragment the system recreates from saved state has cb
		// null, and image completion is not reported.
		f.cb = cb;
		f.s = null;
		return f;
	}

	// The image listener is still accessible to the adapters and user
	private Carousel.OnImageLoaded cb;

	// When the fragment is attached, we keep a reference to the activity that
	// owns it, to "tell" it when a carousel page is clicked.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ActivityCanPlay, or this cast throws.
		this.activityCommunicator = (ActivityCanPlay) getActivity();
	}

	// Initialize all of our variables
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the arguments
		Bundle args = getArguments();
		// Without arguments every field keeps its default (type, special and pos 0, strings null).
		if (args != null) {
			// Rebuild clicked from savedInstance
			if (savedInstanceState != null) {
				clicked = savedInstanceState.getBoolean("clicked", false);
			} else {
				clicked = false;
			}
			// Pages built from a Song carry a source. For the string form "source" is read, but
			// the adapter never puts it, so it stays null there.
			if (args.containsKey("song")) {
				s = (Song) args.getSerializable("song");
				artistName = s.getArtistName();
				songTitle = s.getTitle();
				pictureURL = s.getmediaUrl();
				source = s.getSource();
			} else {
				artistName = args.getString("artistName");
				songTitle = args.getString("songTitle");
				pictureURL = args.getString("pictureURL");
				source = args.getString("source");
			}
			type = args.getInt("type");
			special = args.getInt("special");
			pos = args.getInt("pos");
			if (getActivity() instanceof HomeActivity) {
				int clickedFragment = ((HomeActivity) getActivity()).clickedFragment;
				int clickedType = ((HomeActivity) getActivity()).clickedType;
				int clickedSpecial = ((HomeActivity) getActivity()).clickedSpecial;
				// All three must match because different carousels reuse the same positions.
				if (clickedFragment == pos && clickedType == type && clickedSpecial == special) {
					clicked = true;
				}
			}
		}
	}

	// Set a special carousel, reacting differently:
	// - it doesn't display images, just "labels"
	// - depending on "pos", the displayed label changes
	public void setTxtInsteadOfImages(String activity, String playlists,
			String cloud, String friends, String following,
			String history) {
		this.activity = activity;
		this.playlists = playlists;
		this.cloud = cloud;
		this.friends = friends;
		this.following = following;
		this.history = history;
		Log.v("CAROUSEL IS PREPARED", "CAROUSEL IS PREPARED");
	}

	// Loads the corresponding string
	public void setActivityNb(int nb) {
		// Only the field changes. The label updates when the view is next created.
		this.activity = String.valueOf(nb);
	}

	private void setImageTxt(TextView imageTxt) {
		// Positions beyond 5 show "0". Positions 0 to 5 show whatever label was set, which may be
		// null.
		String txt = "0";
		switch (pos) {
		case 0:
			txt = activity;
			break;
		case 1:
			txt = playlists;
			break;
		case 2:
			txt = cloud;
			break;
		case 3:
			txt = friends;
			break;
		case 4:
			txt = following;
			break;
		case 5:
			txt = history;
			break;
		}
		imageTxt.setText(txt);
	}

	@Override
	// When the view is rebuilt, we "save" the clicked variables, so that
	// when this fragment is recreated, it knows it was selected.
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the highlight.
		outState.putBoolean("clicked", clicked);
	}

	// A tricky part xml inflation into a regular layout
	// This is more elegant than trying to find the layout out of nowhere
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("View", "View has been created" + this.clicked);
		this.view = inflater.inflate(R.layout.fragment_pager_carousel,
				container, false);
		// The artist name and title
		artistNameView = (TextView) this.view.findViewById(R.id.artistName);
		songTitleView = (TextView) this.view.findViewById(R.id.songTitle);
		// The actual image
		ImageView image = (ImageView) this.view.findViewById(R.id.thumbnail);
		TextView imageTxt = (TextView) this.view.findViewById(R.id.imageTxt);

		// Build the carousel according to default values
		artistNameView.setText(artistName);
		// Types 13 and 14 then hide the artist name, leaving the title as the only label.
		if (songTitle == null) {
			songTitleView.setVisibility(View.GONE);
		} else {
			songTitleView.setText(songTitle);
		}
		if (type == 14) {
			songTitleView.setTextColor(getResources().getColor(R.color.white));
			artistNameView.setVisibility(View.GONE);
		} else if (type == 13) {
			songTitleView.setTextColor(getResources().getColor(R.color.talrator_blue));
			artistNameView.setVisibility(View.GONE);
		}

		// Asynchronous image downloading
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Check the init, if not, do it
		if (!imageLoader.isInited()) {
			// displayImage needs an initialised ImageLoader, so it is initialised on first use.
			YZConfig.initImgLoader(getActivity().getApplicationContext());
		}
		// Check whether we have to clear the default image and whether
		// if there is a picture URL. If not, we display the default image.
		if (type == 13) {
			image.setVisibility(View.GONE);
			imageTxt.setVisibility(View.VISIBLE);
			setImageTxt(imageTxt);
		} else if (this.pictureURL == null || this.pictureURL.isEmpty()) {
			// A null or empty URL shows the default drawable.
			image.setImageResource(R.drawable.vynil);
			image.setVisibility(View.VISIBLE);
			imageTxt.setVisibility(View.GONE);
		} else {
			// Else, we can try to download the image
			image.setVisibility(View.VISIBLE);
			imageTxt.setVisibility(View.GONE);
			imageLoader.displayImage(pictureURL, image,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View b) {
						};

						@Override
						public void onLoadingFailed(String s, View b,
								FailReason r) {
						};

						@Override
						public void onLoadingComplete(String s, View b,
								Bitmap bmp) {
							// Only a completed load is reported. Failure and cancel report
							// nothing.
							if (cb != null) {
								cb.ImageLoaded();
							}

						};

						@Override
						public void onLoadingCancelled(String s, View b) {
						};
					});
		}
		// Set callback based on the type
		image.setOnClickListener(new CarouselClickedListener());
		// Both get the same handler because only one of them is visible.
		imageTxt.setOnClickListener(new CarouselClickedListener());
		// Rebuild is the corresponding view is set as "clicked"
		if (!clicked && playerActivityFirst == false) {
			artistNameView.setTextColor(getActivity().getResources().getColor(
					R.color.talrator_blue));
		} else {
			artistNameView.setTextColor(getActivity().getResources().getColor(
					R.color.white));
			view.setBackgroundColor(getActivity().getResources().getColor(
					R.color.talrator_blue));
		}
		// Create remaining events/stuff
		artistNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works whether or not the page is clicked.
				ApiManager.getArtistInfo(getActivity(),
						new SearchActivity.ManageArtist(getActivity(), artistName),
						artistName);
			}
		});
		return this.view;
	}

	// Tell the activity that is the container, if there is any, that the
	// carousel fragment has been clicked.
	private void tellActivity() {
		// activityCommunicator is set in onAttach, so this must only run while attached.
		activityCommunicator.tellActivityCarouselClicked(type, special, pos);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public String getTitle() {
		return this.songTitle;
	}

	public String getArtist() {
		return this.artistName;
	}

	public String getMediaUrl() {
		return this.pictureURL;
	}

	public Song getSong() {
		return this.s;
	}

	public void setClicked(boolean c) {
		this.clicked = c;
		Log.v("View", "View has been set as clicked" + c);
		// Force the colour.
		if (!this.clicked && this.getActivity() != null
				&& this.artistNameView != null && this.view != null) {
			// Undo the artist name for normal items, the title for types 9 and 13
			if (type != 9 && type != 13) {
				artistNameView.setTextColor(getActivity().getResources()
						.getColor(R.color.talrator_blue));
			} else {
				songTitleView.setTextColor(getActivity().getResources()
						.getColor(R.color.talrator_blue));
			}
			// 0 is fully transparent.
			view.setBackgroundColor(0);
		} else if (this.clicked && this.getActivity() != null
				&& this.view != null) {
			view.setBackgroundColor(getActivity().getResources().getColor(
					R.color.talrator_blue));
			view.invalidate();
		}
	}

	// The callback: might behave differently depending on the type.
	// Append carousel related classes to this class if necessary.
	private class CarouselClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Nothing happens if the item is already clicked
			if (!clicked) {

				// Sets the title to black
				if (type == 13) {
					songTitleView.setTextColor(getActivity().getResources()
							.getColor(R.color.black));
				}
				// Except for type 9, we mark it as clicked and change color;
				// type 9 opens the search results for the artist instead
				if (type != 9) {
					clicked = true;
					if (type == 13) {
						songTitleView.setTextColor(getActivity()
								.getResources().getColor(R.color.black));
					} else {
						artistNameView.setTextColor(getActivity()
								.getResources().getColor(R.color.white));
					}
					view.setBackgroundColor(getActivity().getResources()
							.getColor(R.color.talrator_blue));
					tellActivity();
				} else {
					Intent intent = new Intent(getActivity(),
							SearchResultsActivity.class);
					intent.putExtra("toSearch", artistName);
					intent.putExtra("foundArtist", true);
					startActivity(intent);
				}
			}
		}
	}

	private boolean playerActivityFirst = false;

	public void firstOfPlayerActivity() {
		this.playerActivityFirst = true;
	}

}
