/*
 * Shows the network error string as a long toast. A null context shows nothing.
 */
package com.alravia.android.dialog;

import android.content.Context;
import android.widget.Toast;

import com.alravia.android.R;

public class NetErrorToast {

	public static void show(Context context){
		
		if (context != null){
			Toast.makeText(context, R.string.dialog_neterror_text,
					Toast.LENGTH_LONG).show();
		}		
	}
}
