/*
 * Builds and recolors one carousel item. newInstance creates the item with an image-loaded
 * callback, the caller fills the public fields, then init inflates or recycles the row layout,
 * fills its texts, shows a picture, a placeholder or a count text according to type, and paints
 * the selection state. A tap on the count text, or a call to clickListener, marks the item
 * clicked, highlights it and reports type, special and pos to the hosting activity; type 9 instead
 * opens artist search results. setClicked lets outside code set or clear the highlight later.
 */
package carousel;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talrator.AndroidApp.R;
import com.talrator.AndroidApp.SearchActivity;
import com.talrator.AndroidApp.SearchResultsActivity;

import model.Song;

import utils.ActivityCanPlay;
import utils.YZConfig;

public class CarouselView extends RelativeLayout {
	private final Context context;
	private Carousel.OnImageLoaded cb;
	// this represents whether the carousel is clicked or not
	public boolean clicked;
	/**
	 * Read by init when it fills the views, so they must be assigned before init is called.
	 */
	public String pictureURL, artistName, songTitle;
	/**
	 * pos picks which count string setImageTxt shows (0 to 5); type picks layout and click
	 * behaviour (13 count text, 14 white title, 9 artist search); special is only passed on to the
	 * activity.
	 */
	public int pos, type, special;
	public View view;
	/**
	 * Stays null until init runs, which is why clickListener and setClicked check it before use.
	 */
	private CarouselViewHolder holder;
	public Song s;
	public String source;
	/**
	 * Count texts shown in place of a picture for type 13, filled by setTxtInsteadOfImages or
	 * setActivityNb.
	 */
	private String activity, playlists, cloud, friends, following, history;
	/* to ensure that the carousel text will be white whenever we create the view if
	 * it is coming from the player Fragment
	 */
	private boolean playerActivityFirst = false;
	
	private LayoutInflater inflater;
	
	private ActivityCanPlay activityCommunicator;

	public CarouselView(Context context) {
		super(context);
		this.context = context;
		// The cast throws ClassCastException unless the context implements ActivityCanPlay.
		this.activityCommunicator = (ActivityCanPlay) context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * v is an earlier row to reuse, or null to inflate a new one; a reused row must carry the
	 * CarouselViewHolder tag set by an earlier init, or the cast below fails.
	 */
	public void init(View v, ViewGroup container) {
		view = v;
		if (view == null) {
			holder = new CarouselViewHolder();
			view = inflater.inflate(R.layout.fragment_pager_carousel, null);
			holder.artistNameView = (TextView) view
					.findViewById(R.id.artistName);
			holder.songTitleView = (TextView) view.findViewById(R.id.songTitle);
			holder.image = (ImageView) view.findViewById(R.id.thumbnail);
			holder.imageTxt = (TextView) view.findViewById(R.id.imageTxt);
			// The title's default colors are saved once, at inflation, so a recycled row can
			// restore them before type 13 or 14 overrides them.
			holder.songTitleColors = holder.songTitleView.getTextColors();
			view.setTag(holder);
		} else {
			holder = (CarouselViewHolder) view.getTag();
		}

		holder.artistNameView.setText(artistName);
		if (songTitle == null)
			holder.songTitleView.setVisibility(View.GONE);
		else {
			holder.songTitleView.setVisibility(View.VISIBLE);
			holder.songTitleView.setText(songTitle);
		}
		
		// types 14 and 13 only show the song title, each in its own color; a reused view gets back
		// the artist name and the title's color for the other types
		holder.artistNameView.setVisibility(View.VISIBLE);
		holder.songTitleView.setTextColor(holder.songTitleColors);
		if (type == 14) {
			holder.songTitleView.setTextColor(getResources().getColor(
					R.color.white));
			holder.artistNameView.setVisibility(View.GONE);
		}
		if (type == 13) {
			holder.songTitleView.setTextColor(getResources().getColor(
					R.color.talrator_blue));
			holder.artistNameView.setVisibility(View.GONE);
		}

			ImageLoader mImageLoader = ImageLoader.getInstance();
			// The image loader is a shared singleton; it is configured on first use so
			// displayImage below has a configuration.
			if (!mImageLoader.isInited() ) {
				YZConfig.initImgLoader(context);
			}
			// type 13 shows a text instead of a picture
			if (type == 13) {
				holder.image.setVisibility(View.GONE);
				holder.imageTxt.setVisibility(View.VISIBLE);
				this.setImageTxt(holder.imageTxt);
			} else if (pictureURL == null || pictureURL.isEmpty()){
				holder.image.setImageResource(R.drawable.vynil);
				holder.image.setVisibility(View.VISIBLE);
				holder.imageTxt.setVisibility(View.GONE);
			}
			else {
				holder.image.setVisibility(View.VISIBLE);
				holder.imageTxt.setVisibility(View.GONE);
				mImageLoader.displayImage(pictureURL, holder.image, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
							
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
							
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
							// Only a successful load notifies the callback; failed and cancelled
							// loads do nothing here.
							if (cb != null)
								cb.ImageLoaded();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
							
					}
				});
			}

		// Only the count text gets this listener, and it is visible only for type 13; other types
		// rely on callers invoking clickListener.
		holder.imageTxt.setOnClickListener(new CarouselClickedListener());

		// The clicked state, or firstOfPlayerActivity called before init, gives white artist text
		// on a blue background; otherwise blue text on a fully transparent background (0x0).
		if (clicked || playerActivityFirst) {
			holder.artistNameView.setTextColor(context.getResources().getColor(
					R.color.white));
			view.setBackgroundColor(context.getResources().getColor(
					R.color.talrator_blue));
		} else {
			holder.artistNameView.setTextColor(context.getResources().getColor(
					R.color.talrator_blue));
			// original background
			view.setBackgroundColor(0x0);
		}

		holder.artistNameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the artist name asks ApiManager for artist info, handled by a
				// SearchActivity.ManageArtist built for this artist.
				ApiManager.getArtistInfo(context, new SearchActivity.ManageArtist(context,
						artistName), artistName);
			}
		});

		invalidate();
	}

	/**
	 * Only the callback is set here; the caller must fill the display fields and call init before
	 * the item shows anything.
	 */
	public static CarouselView newInstance(Carousel.OnImageLoaded cb,
			Context ctx) {
		CarouselView rView = new CarouselView(ctx);
		rView.cb = cb;
		rView.s = null;
		return rView;
	}

	private static class CarouselViewHolder {
		TextView artistNameView;
		TextView songTitleView;
		ImageView image;
		TextView imageTxt;
		ColorStateList songTitleColors;
	}

	/**
	 * Works in density-independent units: smallest side = min(widthPx, heightPx) / density, e.g.
	 * 1080x1920 px at density 3 gives 360, which falls to the last branch and yields 210.
	 */
	private int getNewWidth() {

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;

		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		float width = 0.0f;
		// Thresholds are strict, so exactly 720 gives 600 and exactly 600 gives 210.
		if (smallestWidth > 720) {
			width = 700;
		} else if (smallestWidth > 600) {
			width = 600;
		} else {
			width = 210;
		}

		return (int) width;
	}

	/**
	 * Each string is matched to one pos value by setImageTxt; they take effect at the next init.
	 */
	public void setTxtInsteadOfImages(String activity, String playlists,
			String cloud, String friends, String following, String history) {
		this.activity = activity;
		this.playlists = playlists;
		this.cloud = cloud;
		this.friends = friends;
		this.following = following;
		this.history = history;
		Log.v("CAROUSEL IS PREPARED", "CAROUSEL IS PREPARED");
	}

	public void setActivityNb(int activity) {
		// Replaces only the pos 0 text; the row is not redrawn until init runs again.
		this.activity = String.valueOf(activity);
	}

	private void setImageTxt(TextView imageTxt) {
		// Any pos outside 0 to 5 keeps this default of "0".
		String toSet = "0";
		switch (pos) {
		case 0:
			toSet = activity;
			break;
		case 1:
			toSet = playlists;
			break;
		case 2:
			toSet = cloud;
			break;
		case 3:
			toSet = friends;
			break;
		case 4:
			toSet = following;
			break;
		case 5:
			toSet = history;
			break;
		}
		imageTxt.setText(toSet);
	}

	public void goToArtist() {
		// Same intent as the type 9 branch of the click handlers: search results for artistName,
		// flagged as a found artist.
		Intent toSearchRes = new Intent(context, SearchResultsActivity.class);
		toSearchRes.putExtra("toSearch", artistName);
		toSearchRes.putExtra("foundArtist", true);
		context.startActivity(toSearchRes);
	}

	private void tellActivity() {
		activityCommunicator.tellActivityCarouselClicked(type, special, pos);
	}

	public String getTitle() {
		return songTitle;
	}

	public String getArtist() {
		return artistName;
	}

	public String getMediaUrl() {
		return pictureURL;
	}

	public Song getSong() {
		return s;
	}

	public void clickListener() {
		// Repeated taps are ignored once clicked; type 9 never sets clicked, so every call starts
		// the search again.
		if (clicked == true) {
			return;
		}

		if (type == 13 && holder != null) {
			holder.songTitleView.setTextColor(context.getResources().getColor(
					R.color.black));
		}

		// type 9 opens the artist search instead of notifying the activity
		if (type != 9) {
			// Set before tellActivity so any further tap on the item is ignored from here on.
			clicked = true;
			if (type == 13 && holder != null && holder.songTitleView != null) {
				holder.songTitleView.setTextColor(context.getResources()
						.getColor(R.color.black));
			} else {
				if (holder != null && holder.artistNameView != null)
					holder.artistNameView.setTextColor(context.getResources()
						.getColor(R.color.white));
			}
				// view is null until init, so the highlight is skipped while the activity is still
				// told.
				if (view !=  null)
					view.setBackgroundColor(context.getResources().getColor(
					R.color.talrator_blue));

			tellActivity();
		} else {
			Intent toSearchRes = new Intent(context, SearchResultsActivity.class);
			toSearchRes.putExtra("toSearch", artistName);
			toSearchRes.putExtra("foundArtist", true);
			context.startActivity(toSearchRes);
		}
	}
	
	//allowing to set the clicked status from outside
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
		Log.v("View", "View has been set as clicked" + clicked);
		// Clearing restores the blue text on the artist name for most types, but on the title for
		// types 9 and 13, and removes the background.
		if (!this.clicked && context != null && holder != null
				&& holder.artistNameView != null && view != null) {
			if (type != 9 && type != 13)
			holder.artistNameView.setTextColor(context.getResources()
					.getColor(R.color.talrator_blue));
			else 
				holder.songTitleView.setTextColor(context.getResources()
						.getColor(R.color.talrator_blue));
			// original background
			view.setBackgroundColor(0x0);
		} else if (this.clicked && context != null && view != null) {
			view.setBackgroundColor(context.getResources().getColor(
					R.color.talrator_blue));
		}
	}
	
	public void firstOfPlayerActivity() {
		// Only affects the next init, which then draws the item highlighted even when not clicked.
		playerActivityFirst = true;
	}

	/**
	 * Same steps as clickListener but without null checks; the listener is attached in init, so
	 * holder and view already exist.
	 */
	private class CarouselClickedListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (CarouselView.this.clicked == true) {
				return;
			}

			if (CarouselView.this.type == 13) {
				CarouselView.this.holder.songTitleView.setTextColor(CarouselView.this.context.getResources()
						.getColor(R.color.black));
			}

			if (CarouselView.this.type != 9) {
				CarouselView.this.clicked = true;
				if (CarouselView.this.type == 13)
					CarouselView.this.holder.songTitleView.setTextColor(CarouselView.this.context.getResources().getColor(
							R.color.black));
				else {
					CarouselView.this.holder.artistNameView.setTextColor(CarouselView.this.context.getResources()
						.getColor(R.color.white));
				}
				CarouselView.this.view.setBackgroundColor(CarouselView.this.context.getResources().getColor(
						R.color.talrator_blue));

				// The activity gets type, special and pos and decides what the selection means.
				tellActivity();
			} else {
				Intent toSearchRes = new Intent(CarouselView.this.context, SearchResultsActivity.class);
				toSearchRes.putExtra("toSearch", CarouselView.this.artistName);
				toSearchRes.putExtra("foundArtist", true);
				CarouselView.this.context.startActivity(toSearchRes);
			}

		}
	}
}
