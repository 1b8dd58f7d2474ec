/*
 * Dialog fragment that shows a server error under the error title, either as a mapped message
 * string or as the raw number. Callers pass a result code to setErrorCode or a string id to
 * setErrorText. Each setter clears the other field, so at most one is active when onCreateView
 * fills the text view.
 */
package com.alravia.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alravia.android.R;
import com.alravia.android.net.NetResponse;

public class ErrorDialog  extends DialogFragment implements View.OnClickListener{

	private Integer text;
    private int code = 0;
    private TextView tv;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialog_error, container);
		getDialog().setTitle(R.string.dialog_error_title);

		v.findViewById(R.id.dialogerrorBT).setOnClickListener(this);
		tv = (TextView) v.findViewById(R.id.dialogerrorTV);
		
		// A code of 0 means unset, so a set code wins over text.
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

	public void setErrorCode(int code){
		
		// Four known codes are turned into message strings through setErrorText, which resets code
		// to 0. Any other value is kept as a number, so 503 shows "Error Code: 503".
		switch (code) {
		case NetResponse.CODE_SERVICE_ALREADY_ASIGNED:
			setErrorText(R.string.error_service_already_asigned);
			break;
		case NetResponse.CODE_PASSWORD:
			setErrorText(R.string.error_password);
			break;
		case NetResponse.CODE_INVALID_VERSION:
			setErrorText(R.string.error_invalid_app_cersion);
			break;
		case NetResponse.CODE_BANNED_USER:
			setErrorText(R.string.error_banned_user);
			break;
		default:
			this.code = code;
			this.text = null;
			
			if (tv != null){
				tv.setText("Error Code: "+code);
			}
			break;
		}			
	}
	
	public void setErrorText(int text){
		this.text = text;
		code = 0;
		
		if (tv != null){
			tv.setText(text);
		}
	}
}
