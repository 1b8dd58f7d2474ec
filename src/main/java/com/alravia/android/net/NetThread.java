/*
 * Runs one request on its own thread and posts a NetResponse to the given Message, if there is
 * one, once doAction returns or throws a handled exception. Subclasses fill the response in
 * doAction, and thrown failures are mapped to status codes here.
 */
package com.alravia.android.net;

import android.os.Message;
import android.util.Log;

import com.alravia.android.net.exception.APIException;
import com.alravia.android.net.exception.NetException;
import com.alravia.android.net.exception.ServerException;

public abstract class NetThread extends Thread {
	private Message message;

	public NetThread(Message msg) {
		super();
		this.message = msg;
	}

	@Override
	public void run() {
		NetResponse response = new NetResponse();
		try {
			doAction(response);
		} catch (APIException apiException) {
			if(apiException.getCode() == NetResponse.CODE_SERVICE_NOT_FOUND){
				Log.d("", "NetResponse.CODE_SERVICE_NOT_FOUND");
			}else{
				Log.e("", apiException.getMessage(), apiException);
			}
			// An API error's own code becomes the status, for example 10 for
			// CODE_SERVICE_NOT_FOUND, which is logged only at debug level.
			response.setStatus(apiException.getCode());
		} catch (NetException netException) {
			Log.e("", netException.getMessage(), netException);
			response.setStatus(NetResponse.CODE_NET_ERROR);
		} catch (ServerException serverException) {
			Log.e("", serverException.getMessage(), serverException);
			response.setStatus(NetResponse.CODE_ERROR);
		}

		if (message != null) {
			message.obj = response;
			message.sendToTarget();
		}
	}

	public abstract void doAction(NetResponse response) throws NetException,
			ServerException;
}
