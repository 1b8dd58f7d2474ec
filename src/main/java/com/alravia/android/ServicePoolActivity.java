/*
 * Shows the pool screen by inflating activity_servicepool, which supplies all of its content.
 */
package com.alravia.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ServicePoolActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicepool);
	}
}
