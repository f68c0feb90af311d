/*
 * Builds a featured-artist page in code, without a layout file: a frame holds a full-size,
 * center-cropped picture, with a white caption pinned to its bottom-left corner. The caption and
 * picture both come from the fragment's arguments, so these must be set before the view is
 * created. newInstance itself sets no arguments.
 */
package velveVio;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import utils.YZConfig;

/**
 * A featured artist page: the "pictureURL" argument as picture, with the "artistName" argument
 * written over its bottom.
 */
public class FeaturedArtistFragment extends Fragment {

	public static FeaturedArtistFragment newInstance() {
		return new FeaturedArtistFragment();
	}

	/**
	 * getArguments() is null when no arguments were set, so this call then throws.
	 */
	public String getArtistName() {
		return getArguments().getString("artistName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		ImageView picture = new ImageView(getActivity());
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		layout.addView(picture, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView name = new TextView(getActivity());
		name.setText(getArtistName());
		name.setTextColor(Color.WHITE);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Converts 10 dp to pixels for this screen; at density 2.0 this gives 20 pixels of padding
		// on each side.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		name.setPadding(padding, padding, padding, padding);
		layout.addView(name, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initializes the shared loader on first use, so the page still shows its picture if
		// nothing configured the loader earlier.
		if (!imageLoader.isInited())
			YZConfig.initImgLoader(getActivity());
		imageLoader.displayImage(getArguments().getString("pictureURL"), picture);
		return layout;
	}
}
