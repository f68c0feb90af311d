package com.talrator.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talrator.AndroidApp.R;

/**
 * The quick tour: the four WizardFragment pages in a pager. The last page ends the activity.
 */
public class WizardActivity extends FragmentActivity {

	private static final int[] PAGES = { WizardFragment.WIZARD_PAGE_1, WizardFragment.WIZARD_PAGE_2,
			WizardFragment.WIZARD_PAGE_3, WizardFragment.WIZARD_PAGE_4 };

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mViewPager = new ViewPager(this);
		// FragmentPagerAdapter needs a pager id to tag and restore its pages.
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return WizardFragment.newInstance(PAGES[position]);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
	}

	/**
	 * Called by the "next" button of pages 1 to 3.
	 */
	public void goToNextPage() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
	}

}
