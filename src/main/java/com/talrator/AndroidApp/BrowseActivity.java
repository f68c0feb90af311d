/*
 * Shows four tabbed BrowseFragment pages (genres, moods, countries, popular) inside the frame
 * supplied by DrawerActivity. Each page receives an int "type" argument that selects what it
 * lists. onCreate builds the pager and tabs, and onResume reports a "Browse" screen view to
 * analytics each time the screen is shown.
 */
package com.talrator.AndroidApp;

import adapters.TabsAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fragments.BrowseFragment;

import utils.ActivityCanPlay;
import utils.CustomViewPager;

public class BrowseActivity extends DrawerActivity implements ActivityCanPlay {

    private TabsAdapter mSectionsPagerAdapter;
    public CustomViewPager mViewPager;
    private LayoutInflater inflater;

    @Override
    public void onResume()
    {
        super.onResume();
        // The screen name is set on the shared tracker before the hit is built, so the view is
        // attributed to Browse; dispatchLocalHits then sends queued hits right away instead of
        // waiting for scheduled dispatch.
        Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Browse");
        t.send(new HitBuilders.AppViewBuilder().build());
        GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();
        Log.v("Analytics", "Sending Screen Browse");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true places the layout into the drawer frame, so the
        // findViewById call below can find the pager.
        inflater.inflate(R.layout.activity_browse, frame, true);

        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSectionsPagerAdapter = new TabsAdapter(this, mViewPager, 0);
        final ActionBar ab = getSupportActionBar();
        // Tab navigation mode is set on the action bar before any tab is created and added.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab;
        {
            // Each braced block gets its own args Bundle, so arguments never leak from one tab to
            // the next.
            tab = ab.newTab();
            tab.setText(getResources().getString(R.string
                    .title_genres));
            Bundle args = new Bundle();
            args.putInt("type", BrowseFragment.GENRE);
            // Only the genres tab forwards the optional "browseGenre" string from the launching
            // intent; the other tabs receive just their type.
            if(getIntent().hasExtra("browseGenre")) {
                args.putString("browseGenre", getIntent().getStringExtra("browseGenre"));
            }
            mSectionsPagerAdapter.addTab(tab, BrowseFragment.class, args);
        }
        {
            tab = ab.newTab();
            tab.setText(getResources().getString(R.string
                    .title_moods));
            Bundle args = new Bundle();
            args.putInt("type", BrowseFragment.MOODS);
            mSectionsPagerAdapter.addTab(tab, BrowseFragment.class, args);
        }
        {
            tab = ab.newTab();
            tab.setText(getResources().getString(R.string
                    .title_countries));
            Bundle args = new Bundle();
            args.putInt("type", BrowseFragment.COUNTRIES);
            mSectionsPagerAdapter.addTab(tab, BrowseFragment.class, args);
        }
        {
            tab = ab.newTab();
            tab.setText(getResources().getString(R.string
                    .title_popular));
            Bundle args = new Bundle();
            args.putInt("type", BrowseFragment.POPULAR);
            mSectionsPagerAdapter.addTab(tab, BrowseFragment.class, args);
        }

    }

}
