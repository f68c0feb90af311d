/*
 * Keeps a ViewPager and the action bar tabs in step. Each addTab call appends a fragment class and
 * its arguments as a new page and then adds the tab. Selecting a tab moves the pager, and a page
 * change selects the tab. Pages are built only when getItem asks for them, from the stored class
 * name and bundle. Because of that, classes and arguments must stay the same length and in tab
 * order.
 */
package adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;

/**
 * Pages of fragments kept in step with the action bar tabs: selecting a tab shows its page, and
 * swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager pager;
	/**
	 * Parallel to arguments: index i of both describes page i, which is also tab position i,
	 * because addTab appends to both lists before adding the tab.
	 */
	private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> arguments = new ArrayList<Bundle>();

	/**
	 * offscreenPages pages on each side of the current one are kept.
	 */
	public TabsAdapter(ActionBarActivity activity, ViewPager pager, int offscreenPages) {
		super(activity.getSupportFragmentManager());
		this.context = activity;
		this.actionBar = activity.getSupportActionBar();
		this.pager = pager;
		pager.setOffscreenPageLimit(offscreenPages);
		// The adapter registers itself as both pager adapter and page listener here, so a caller
		// only needs to add tabs afterwards.
		pager.setAdapter(this);
		pager.addOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		classes.add(clss);
		arguments.add(args);
		// The pager learns about the new page before the tab is added, so a tab listener call made
		// during actionBar.addTab already finds a page at the tab's position.
		notifyDataSetChanged();
		tab.setTabListener(this);
		actionBar.addTab(tab);
	}

	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A fresh fragment is made from the class name on each call; FragmentPagerAdapter only
		// asks for one when it holds none for that position.
		return Fragment.instantiate(context, classes.get(position).getName(), arguments.get(position));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors onTabSelected: a swipe selects the tab, and the resulting onTabSelected asks for
		// the page that is already showing.
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
