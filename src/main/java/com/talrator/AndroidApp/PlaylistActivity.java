/*
 * Fills DrawerActivity's frame with a vertical layout: a fragment container on top and the mini
 * player inflated beneath it. On first creation it adds a PlaylistContentFragment whose "playlist"
 * argument is a Playlist carrying only the guid from the intent.
 */
package com.talrator.AndroidApp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fragments.PlaylistContentFragment;

import model.Playlist;

/**
 * One playlist, given by its id in the "playlist" extra, above the mini player.
 */
public class PlaylistActivity extends DrawerActivity {

	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment container fills the screen above the mini player.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout details = new FrameLayout(this);
		details.setId(R.id.details);
		// Height 0 with weight 1 lets the container take whatever height the mini player leaves.
		layout.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mini_player, layout, true);
		frame.addView(layout);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			Playlist pl = new Playlist();
			pl.setGuid(getIntent().getStringExtra("playlist"));
			Bundle args = new Bundle();
			args.putSerializable("playlist", pl);
			Fragment f = PlaylistContentFragment.newInstance();
			f.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.details, f).commit();
		}
	}

}
