/*
 * Shows the activity_stoplist layout and does nothing else.
 */
package com.alravia.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class StopListActivity extends ActionBarActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stoplist);		
	}
	
}
