package com.alravia.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alravia.android.R;

/**
 * Shown while a request is running. The user can not close it; the screen that showed it
 * dismisses it when the reply arrives.
 */
public class WaitDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog restored with a recreated screen waits for no request: the new screen shows
		// its own.
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_wait, container);
		setCancelable(false);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Does nothing if the dialog was never shown: callers dismiss it on every error reply, also
	 * for requests that showed no wait dialog.
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null) {
			super.dismiss();
		}
	}
}
