/*
 * Displays the activity_zonelist layout and adds no behaviour of its own.
 */
package com.alravia.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ZoneListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zonelist);
	}
}
