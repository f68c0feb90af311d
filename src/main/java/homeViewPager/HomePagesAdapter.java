/*
 * Supplies a ViewPager with fragments held in an in-memory list; each addPage call creates a
 * HomePageFragment carrying the image id under the "imgId" argument and appends it, so page order
 * follows call order.
 */
package homeViewPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment adapter to add Fragment dynamically. Our adapter use a List to keep 
 * and build Fragments.
 *
 */
public class HomePagesAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> pages;
	
	public HomePagesAdapter(FragmentManager fm) {
		super(fm);
		this.initPages();
	}
	
	private void initPages(){
		this.pages = new ArrayList<Fragment>();
	}
	
	public void addPage(int imgId){
		Fragment f = HomePageFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("imgId", imgId);
		f.setArguments(args);
		this.pages.add(f);
	}
	
    @Override
    public Fragment getItem(int i) {
    	return this.pages.get(i);
    }
 
    @Override
    public int getCount() {
        return this.pages.size();
    }

    /**
     * Returning POSITION_NONE makes the pager discard and rebuild every page on
     * notifyDataSetChanged, so pages added after the first layout actually appear.
     */
    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }
}
