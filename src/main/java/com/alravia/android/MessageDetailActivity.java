package com.alravia.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.alravia.android.bean.MessageBean;

/**
 * Shows one message in MessageDetailFragment (activity_messagedetail). It is started with the
 * message as the EXTRA_MESSAGE extra.
 */
public class MessageDetailActivity extends ActionBarActivity {

	public static final String EXTRA_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetail);
	}

	/**
	 * @return the message this screen was started with, or null if none was given
	 */
	public MessageBean getMessage() {
		return (MessageBean) getIntent().getSerializableExtra(EXTRA_MESSAGE);
	}
}
