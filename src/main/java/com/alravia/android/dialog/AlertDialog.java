/*
 * Dialog fragment that shows one string resource under the alert title and closes when its button
 * is tapped. setErrorText works before or after the view exists: the resource id is stored in text
 * and applied in onCreateView.
 */
package com.alravia.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alravia.android.R;

public class AlertDialog  extends DialogFragment implements View.OnClickListener{

	private Integer text;
    private int code = 0;
    private TextView tv;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialog_error, container);
		getDialog().setTitle(R.string.dialog_alert_title);

		v.findViewById(R.id.dialogerrorBT).setOnClickListener(this);
		tv = (TextView) v.findViewById(R.id.dialogerrorTV);
		
		if (code != 0){
			tv.setText("Error Code: "+code);
		}else if (text != null){
			tv.setText(text);
		}
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}

	public void setErrorText(int text){
		this.text = text;
		code = 0;
		
		// tv stays null until onCreateView has run, so until then only the stored id carries the
		// message.
		if (tv != null){
			tv.setText(text);
		}
	}
}
