/*
 * Shows the current user's library as tabs: playlists, albums, local, cloud, offline and all. Each
 * fragment is given the signed-in user's id, plus a bottomPadding argument when the inherited
 * bottomPadding flag is set. The cloud tab is added only when a network connection is available at
 * creation, so the tab count and the positions after it depend on connectivity at that moment. The
 * playlist tab at position 0 keeps an opened-content flag, which the adapter's onTabUnselected and
 * onBackPressed reset together.
 */
package com.talrator.AndroidApp;

import adapters.TabsAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;

import api.NetworkHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fragments.ArtistAlbumsConcertsFragment;
import fragments.LibraryFragment;
import fragments.PlaylistFragmentManager;

import utils.ActivityCanPlay;
import utils.User;

public class LibraryActivity extends DrawerActivity implements ActivityCanPlay{

	private LayoutInflater inflater;

	private ViewPager mViewPager;
	
	private TabsAdapter mSectionsPagerAdapter;
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// A screen view named Library is sent on each resume and flushed at once with
		// dispatchLocalHits.
		Tracker gaTracker = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

		gaTracker.setScreenName("Library");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
		GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();
		Log.v("Analytics", "Sending Screen Library");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_library,frame, true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// Leaving any tab closes content opened in the playlist tab at position 0 by running the
		// back handling, then clears that tab's flag.
		mSectionsPagerAdapter = new TabsAdapter(this,mViewPager, 1) {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				Log.v("pop","should pop here");
				Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 0);
				if(f != null && f instanceof PlaylistFragmentManager){
					PlaylistFragmentManager m = (PlaylistFragmentManager)f;
					if(m.isOpenedContent()){
						onBackPressed();
						m.setOpenedContent(false);
					}
				}
			}
		};
		
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_playlists));
		Bundle args = new Bundle();
		// bottomPadding is inherited from DrawerActivity; the same check repeats for each tab.
		if(bottomPadding)
			args.putBoolean("bottomPadding", true);
		// Playlists and albums both pass type 0, while the library tabs pass LibraryFragment's
		// LOCAL, CLOUD, OFFLINE and ALL constants.
		args.putInt("type", 0);
		args.putString("userId", User.getInstance().getId());
		mSectionsPagerAdapter.addTab(tab, PlaylistFragmentManager.class, args);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_albums));
		Bundle args1 = new Bundle();
		if(bottomPadding)
			args1.putBoolean("bottomPadding", true);
		args1.putInt("type", 0);
		args1.putString("userId", User.getInstance().getId());
		// fromLibrary is set for the albums tab only.
		args1.putBoolean("fromLibrary", true);
		mSectionsPagerAdapter.addTab(tab, ArtistAlbumsConcertsFragment.class, args1);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_local));
		Bundle args2 = new Bundle();
		if(bottomPadding)
			args2.putBoolean("bottomPadding", true);
		args2.putInt("type", LibraryFragment.LOCAL);
		args2.putString("userId", User.getInstance().getId());
		mSectionsPagerAdapter.addTab(tab, LibraryFragment.class, args2);

		// Connectivity is checked only here. With a connection there are six tabs, with offline at
		// position 4 and all at 5; without one there are five, with offline at 3 and all at 4.
		if(NetworkHelper.isInternetAvailable(getApplicationContext())){
			tab = bar.newTab();
			tab.setText(getResources().getString(R.string.title_cloud));
			Bundle args3 = new Bundle();
			if(bottomPadding)
				args3.putBoolean("bottomPadding", true);
			args3.putInt("type", LibraryFragment.CLOUD);
			args3.putString("userId", User.getInstance().getId());
			mSectionsPagerAdapter.addTab(tab, LibraryFragment.class, args3);
		}
		
		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_offline));
		Bundle args4 = new Bundle();
		if(bottomPadding)
			args4.putBoolean("bottomPadding", true);
		args4.putInt("type", LibraryFragment.OFFLINE);
		args4.putString("userId", User.getInstance().getId());
		mSectionsPagerAdapter.addTab(tab, LibraryFragment.class, args4);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_all));
		Bundle args5 = new Bundle();
		if(bottomPadding)
			args5.putBoolean("bottomPadding", true);
		args5.putInt("type", LibraryFragment.ALL);
		args5.putString("userId", User.getInstance().getId());
		mSectionsPagerAdapter.addTab(tab, LibraryFragment.class, args5);

	}
	
	@Override
    public void onBackPressed() {
        // Position 0 is the playlist tab in both tab layouts, since it is always added first.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 0);
        if(f != null && f instanceof PlaylistFragmentManager){
        	PlaylistFragmentManager m = (PlaylistFragmentManager)f;
        	if(m.isOpenedContent()){
        		m.setOpenedContent(false);
        	}
        }
    	// An IllegalStateException thrown by the default back handling is caught and dropped.
    	try{
    		super.onBackPressed();
    	}catch(IllegalStateException e){
    		
    	}
    }

}
