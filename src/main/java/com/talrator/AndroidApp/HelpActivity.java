/*
 * Builds the help screen by inflating activity_help into the inherited frame container, after
 * super.onCreate has set up the drawer activity.
 */
package com.talrator.AndroidApp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * The help text, with the mini player below it.
 */
public class HelpActivity extends DrawerActivity {

	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_help, frame, true);
	}

}
