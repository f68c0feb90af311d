/*
 * Pager adapter over a list of featured-artist pages that addPage builds. Each page is a
 * FeaturedArtistFragment whose arguments carry the picture URL and artist name, and each page
 * title is read back from that fragment.
 */
package velveVio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FeaturedArtistAdapter extends FragmentStatePagerAdapter
{
    private List<Fragment> pages;

    public FeaturedArtistAdapter(FragmentManager fm)
    {
        super(fm);
        initPages();
    }

    private void initPages()
    {
        pages = new ArrayList<Fragment>();
    }

    /**
     * Appends a page at the end; the pager only sees it after notifyDataSetChanged is called.
     */
    public void addPage(String imgUri, String artistName)
    {
        Fragment page = FeaturedArtistFragment.newInstance();

        Bundle data = new Bundle();

        data.putString("pictureURL", imgUri);
        data.putString("artistName", artistName);

        page.setArguments(data);

        pages.add(page);
    }

    @Override
    public Fragment getItem(int position)
    {
        return pages.get(position);
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    /**
     * POSITION_NONE makes the pager recreate every page on each notifyDataSetChanged, so added
     * pages show up without tracking positions.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int pos)
    {
        return ((FeaturedArtistFragment)pages.get(pos)).getArtistName();
    }
}
