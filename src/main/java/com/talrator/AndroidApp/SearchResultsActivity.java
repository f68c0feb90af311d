/*
 * Inflates the shared pager-and-mini-player layout into DrawerActivity's frame and fills the
 * action bar tabs through TabsAdapter. Each tab gets its own Bundle holding the search text plus a
 * "fragmentType" code that picks what that fragment shows. The back button first gives the current
 * albums or concerts page a chance to handle it.
 */
package com.talrator.AndroidApp;

import adapters.TabsAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;

import fragments.ArtistAlbumsConcertsFragment;
import fragments.ArtistFragment;
import fragments.SearchResultFragment;

/**
 * Results for the "toSearch" extra. With "foundArtist" the tabs are the artist's songs, albums,
 * concerts and similar artists; otherwise a single tab searches every source.
 */
public class SearchResultsActivity extends DrawerActivity {

	private LayoutInflater inflater;

	private ViewPager mViewPager;

	private TabsAdapter mSectionsPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A pager plus the mini player, the same content as the library screen.
		inflater.inflate(R.layout.activity_library, frame, true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mSectionsPagerAdapter = new TabsAdapter(this, mViewPager, 1);

		String toSearch = getIntent().getStringExtra("toSearch");
		// Passed only to the first artist tab; no other tab receives it.
		boolean playMusic = getIntent().getBooleanExtra("playMusic", false);
		// The search text becomes the screen title.
		setTitle(toSearch);

		ActionBar bar = getSupportActionBar();
		// The tab navigation mode is what shows the tabs added below.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		if (getIntent().getBooleanExtra("foundArtist", false)) {
			Bundle args = new Bundle();
			args.putString("toSearch", toSearch);
			// The same fragment class serves two tabs, told apart only by this code: OVERALL here
			// and SIMILAR for the last tab.
			args.putInt("fragmentType", ArtistFragment.OVERALL);
			args.putBoolean("playMusic", playMusic);
			mSectionsPagerAdapter.addTab(bar.newTab().setText(getResources().getString(R.string.search_results_artist)), ArtistFragment.class, args);

			Bundle args1 = new Bundle();
			args1.putString("toSearch", toSearch);
			args1.putInt("fragmentType", ArtistAlbumsConcertsFragment.ALBUMS);
			mSectionsPagerAdapter.addTab(bar.newTab().setText(getResources().getString(R.string.title_albums)), ArtistAlbumsConcertsFragment.class, args1);

			Bundle args2 = new Bundle();
			args2.putString("toSearch", toSearch);
			args2.putInt("fragmentType", ArtistAlbumsConcertsFragment.CONCERTS);
			mSectionsPagerAdapter.addTab(bar.newTab().setText(getResources().getString(R.string.search_results_concerts)), ArtistAlbumsConcertsFragment.class, args2);

			Bundle args3 = new Bundle();
			args3.putString("toSearch", toSearch);
			args3.putInt("fragmentType", ArtistFragment.SIMILAR);
			mSectionsPagerAdapter.addTab(bar.newTab().setText(getResources().getString(R.string.search_results_similar)), ArtistFragment.class, args3);
		} else {
			Bundle args = new Bundle();
			args.putString("toSearch", toSearch);
			mSectionsPagerAdapter.addTab(bar.newTab().setText(getResources().getString(R.string.search_results_songs)), SearchResultFragment.class, args);
		}
	}

	@Override
	public void onBackPressed() {
		// An album opened in the albums or concerts tab closes first.
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mViewPager.getCurrentItem());
		// clickedBack returning true means the fragment handled the press, so the activity stays
		// open.
		if (f instanceof ArtistAlbumsConcertsFragment && ((ArtistAlbumsConcertsFragment) f).clickedBack())
			return;
		super.onBackPressed();
	}

}
