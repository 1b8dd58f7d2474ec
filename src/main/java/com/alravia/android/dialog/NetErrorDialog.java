/*
 * Inflates its layout, titles the dialog and wires the button to dismiss; the fragment keeps no
 * state of its own.
 */
package com.alravia.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alravia.android.R;

/**
 * Tells that the server could not be reached. The button closes it.
 */
public class NetErrorDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_neterror, container);
		// Works only when shown as a dialog, as with show(); added as a plain fragment,
		// getDialog() returns null here.
		getDialog().setTitle(R.string.dialog_error_title);

		v.findViewById(R.id.dialogneterrorBT).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
