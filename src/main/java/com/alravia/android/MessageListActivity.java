/*
 * Shows the message list screen by inflating its layout, with no other setup of its own.
 */
package com.alravia.android;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class MessageListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagelist);
    }
}
