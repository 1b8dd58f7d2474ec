package com.alravia.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alravia.android.R;

/**
 * Asks for the destination of the service: a text field and a search button. The caller decides
 * what a search does by overriding search(), and reads the typed text with getText().
 */
public abstract class SelectDestinationDialog extends DialogFragment implements View.OnClickListener {

	private EditText etDestination;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_selectdestination, container);
		getDialog().setTitle(R.string.dialog_selectdestination_title);

		etDestination = (EditText) v.findViewById(R.id.dialogselectdestinationET);
		v.findViewById(R.id.dialogselectdestinationBTsearch).setOnClickListener(this);

		return v;
	}

	/**
	 * Search button: runs the search while the dialog is still attached, then closes it.
	 */
	@Override
	public void onClick(View v) {
		search();
		dismiss();
	}

	/**
	 * Looks up the text returned by getText().
	 */
	protected abstract void search();

	/**
	 * @return the typed destination, or null before the view exists
	 */
	public String getText() {
		return etDestination == null ? null : etDestination.getText().toString();
	}
}
