/*
 * Geocodes a place name off the UI thread and hands up to five matching addresses to a Handler.
 * The name is the first execute argument; doInBackground stores the list in a field that
 * onPostExecute reads on the UI thread, then sends it as the obj of a message with the given what.
 */
package com.alravia.android.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodingAsyncTask extends AsyncTask<Object, Void, Void> {
	private Context context;
	private Handler handler;
	private List<Address> addresses;

	private static final int MAX_RESULTS = 5;

	private int messageWhat;

	public GeocodingAsyncTask(Context context, Handler handler, int messageWhat) {
		this.context = context;
		this.handler = handler;
		this.messageWhat = messageWhat;
	}

	@Override
	protected Void doInBackground(Object... params) {
		String locationName = (String) params[0];

		Geocoder geo = new Geocoder(context, Locale.getDefault());
		try {
			if (locationName != null && locationName.length() > 0) {
				addresses = geo.getFromLocationName(locationName, MAX_RESULTS);
			}
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// A blank name, an IOException or zero matches leaves nothing to send, so the handler gets
		// no message at all.
		if (addresses != null && addresses.size() > 0) {
			// Send response to View...
			Message msg = handler.obtainMessage(messageWhat);
			msg.obj = addresses;
			msg.sendToTarget();
		}
	}

}
