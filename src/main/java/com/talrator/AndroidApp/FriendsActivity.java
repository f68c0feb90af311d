/*
 * Shows a user's profile as six swipeable tabs (activity, playlists, cloud, friends, following and
 * history), and each fragment gets the userId from the launching intent in its arguments. onCreate
 * builds the tabs only once. For that reason onNewIntent restarts the activity when a different
 * user is asked for, and only switches tabs when the user is the same. The extras myProfile and
 * viewFriends choose the start tab and the title, both at creation and on a new intent. The
 * playlist tab at position 1 keeps an opened-content flag, which tab changes and the back key
 * reset.
 */
package com.talrator.AndroidApp;

import adapters.TabsAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fragments.FriendsActivityFragment;
import fragments.FriendsCloudFragment;
import fragments.FriendsFollowingFragment;
import fragments.FriendsFriendsFragment;
import fragments.FriendsHistoryFragment;
import fragments.PlaylistFragmentManager;

public class FriendsActivity extends DrawerActivity{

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

	/**
	 * Handles an intent delivered to this running instance instead of a new one.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The tabs were built for the user this activity was started with: another user's profile
		// opens anew.
		if (!intent.getStringExtra("userId").equals(getIntent().getStringExtra("userId"))) {
			finish();
			// The re-sent intent has all its flags cleared before it is started again.
			startActivity(intent.setFlags(0));
			return;
		}
		// Replacing the stored intent makes the getIntent calls below, and any later ones, read
		// the new extras.
		this.setIntent(intent);
		
		// myProfile wins over viewFriends: with both true, position 0 and the profile title are
		// used; with neither, the current tab and title are left as they are.
		boolean myProfile = getIntent().getBooleanExtra("myProfile",false);
		if(myProfile){
			mViewPager.setCurrentItem(0);
			setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_profile));
		}else{ 
			boolean viewFriends = getIntent().getBooleanExtra("viewFriends",false);
			if(viewFriends){
				// Position 3 is the FriendsFriendsFragment tab, the fourth one added in onCreate.
				mViewPager.setCurrentItem(3);
				setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_friends));
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_friends,frame, true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// When any tab is left, the override checks the playlist tab at position 1. If that tab
		// has content open, it runs this activity's back handling to close it and then clears the
		// flag.
		mSectionsPagerAdapter = new TabsAdapter(this,mViewPager, 3) {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				Log.v("pop","should pop here");
				// The tag joins the pager id and position 1, the PlaylistFragmentManager tab; the
				// lookup gives null until that page's fragment exists.
				Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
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

		// Get passed in userId String from previous activity and pass it into fragments so they know which user's info to fetch. 
		Bundle extras = getIntent().getExtras();
		// provider goes only to the activity and friends tabs, and name only to the activity tab.
		String usrId = extras.getString("userId");
		String provider = extras.getString("provider");
		String name = extras.getString("name");

		ActionBar.Tab tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_activity));
		Bundle args = new Bundle();
		args.putString("userId", usrId);
		args.putString("provider", provider);
		args.putString("name", name);
		mSectionsPagerAdapter.addTab(tab, FriendsActivityFragment.class, args);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_playlists));
		Bundle args1 = new Bundle();
		args1.putString("userId",usrId);
		// The playlist tab alone gets the otherUser flag.
		args1.putBoolean("otherUser", true);
		mSectionsPagerAdapter.addTab(tab, PlaylistFragmentManager.class, args1);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_cloud));
		Bundle args2 = new Bundle();
		args2.putString("userId",usrId);
		mSectionsPagerAdapter.addTab(tab, FriendsCloudFragment.class, args2);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_friends));
		Bundle args3 = new Bundle();
		args3.putString("userId",usrId);
		args3.putString("provider", provider);
		mSectionsPagerAdapter.addTab(tab, FriendsFriendsFragment.class, args3);

		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_following));
		Bundle args4 = new Bundle();
		args4.putString("userId",usrId);
		mSectionsPagerAdapter.addTab(tab, FriendsFollowingFragment.class, args4);
		
		tab = bar.newTab();
		tab.setText(getResources().getString(R.string.title_friends_history));
		Bundle args5 = new Bundle();
		args5.putString("userId",usrId);
		mSectionsPagerAdapter.addTab(tab, FriendsHistoryFragment.class, args5);
		
		
		// Same choice of start tab and title as in onNewIntent, so the tab and title are left
		// unchanged when neither extra is set.
		boolean myProfile = getIntent().getBooleanExtra("myProfile",false);
		if(myProfile){
			mViewPager.setCurrentItem(0);
			setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_profile));
		}else{ 
			boolean viewFriends = getIntent().getBooleanExtra("viewFriends",false);
			if(viewFriends){
				mViewPager.setCurrentItem(3);
				setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_friends));
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Each time the screen comes to the front, a screen view named UserProfile is sent on the
		// app tracker, and dispatchLocalHits sends queued hits at once instead of waiting for a
		// scheduled dispatch.
		Tracker gaTracker = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

		gaTracker.setScreenName("UserProfile");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
		GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();
		Log.v("Analytics", "Sending Screen UserProfile");
	}
	
	/**
	 * Moves the pager to pos with animation. Position 0 gets the profile title and every other
	 * position the friends title, so pos 2 also shows the friends title.
	 */
	public void updatePos(int pos){
		if(pos == 0){
			setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_profile));
		}else{ 
			setTitle(this.getApplicationContext().getResources().getString(R.string.friends_activity_friends));
		}
		mViewPager.setCurrentItem(pos , true);
	}
	
	@Override
    public void onBackPressed() {
        // The playlist tab's flag is cleared first and then the default back handling runs;
        // onTabUnselected above relies on this method to close opened content.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 1);
        if(f != null && f instanceof PlaylistFragmentManager){
        	PlaylistFragmentManager m = (PlaylistFragmentManager)f;
        	if(m.isOpenedContent()){
        		m.setOpenedContent(false);
        	}
        }
        super.onBackPressed();
    }

}
