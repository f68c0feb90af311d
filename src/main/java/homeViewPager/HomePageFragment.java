/*
 * A pager page that fills itself with a center-cropped image. newInstance sets no arguments, so
 * the caller must supply an "imgId" drawable resource through setArguments before the view is
 * created.
 */
package homeViewPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A page showing the drawable given in its "imgId" argument.
 */
public class HomePageFragment extends Fragment {

	public static HomePageFragment newInstance() {
		return new HomePageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A missing "imgId" key reads as 0.
		image.setImageResource(getArguments().getInt("imgId"));
		return image;
	}
}
