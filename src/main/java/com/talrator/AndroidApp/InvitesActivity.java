/*
 * Lists the invitations passed in the launching intent under the extra invites, shown through
 * InvitationListArrayAdapter in the activity_invites layout inflated into the drawer frame.
 */
package com.talrator.AndroidApp;

import adapters.InvitationListArrayAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import java.util.ArrayList;

import model.Invitation;

public class InvitesActivity extends DrawerActivity{

	private LayoutInflater inflater;

	private ArrayList<Invitation> invitesList;
	private ListView mListView;
	private InvitationListArrayAdapter invitesAdapter;


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_invites, frame, true);

		// Without the invites extra there is nothing to show, so the screen closes at once; the
		// layout is already inflated by then.
		if(!getIntent().hasExtra("invites")){
			finish();
			return;
		}
		// The extra is cast unchecked to a list of Invitation, the type the adapter below takes.
		invitesList = (ArrayList<Invitation>) getIntent().getSerializableExtra("invites");

		mListView = (ListView) findViewById(R.id.invitesList);
		invitesAdapter = new InvitationListArrayAdapter(this, android.R.layout.simple_list_item_1, invitesList);
		mListView.setAdapter(invitesAdapter);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

}
