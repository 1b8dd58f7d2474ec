/*
 * Runs the app's authenticated server requests, each on its own NetThread, and reports every
 * outcome to the caller's Message as a NetResponse. A shared instance from getInstance holds the
 * login, the password and the LoginBean from the last successful login, and each action passes
 * that bean to the matching JSONManager call. Apart from login and logout, each action tries its
 * call once and, on SessionException, logs in again through the private login() and repeats the
 * call once. A second session failure or a rejected login then reaches NetThread, which turns it
 * into a status code. loginBean stays null until a login succeeds.
 */
package com.alravia.android.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.util.Log;

import com.alravia.android.bean.LoginBean;
import com.alravia.android.bean.LoginPushBean;
import com.alravia.android.enu.MessageStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.exception.APIException;
import com.alravia.android.net.exception.NetException;
import com.alravia.android.net.exception.ServerException;
import com.alravia.android.net.exception.SessionException;
import com.alravia.android.preferences.WTPreferences;
import com.alravia.android.service.WTService;

public class NetManager {
	/**
	 * Shared instance. getInstance replaces it whenever credentials are supplied, which also drops
	 * the old loginBean.
	 */
	private static NetManager instance;
	/**
	 * Re-fetched from the given context on every getInstance call. Both login paths write a
	 * cleared password back through it.
	 */
	private static WTPreferences preferences;
	private String login;
	private String password;
	private Context context;
	/**
	 * versionCode sent with every login; -1 when the package lookup in getInstance fails.
	 */
	private static int version;
	
	/**
	 * Session from JSONManager.login. It is sent with every request, replaced on each re-login,
	 * and set to null only by logout with removeData.
	 */
	private LoginBean loginBean;
	
	/**
	 * Leaves login and password null, so an instance built here rather than through getInstance
	 * answers login(Message) with CODE_SESSION.
	 */
	public NetManager(Context context){
		this.context = context;
	}
	
	/**
	 * Looks at the shared instance, not at this object, and is true once that instance holds a
	 * password.
	 */
	public boolean hasLoginAndPassword(){
		return instance != null && instance.password != null;
	}
	
	/**
	 * Keeps the existing instance and fills in any missing credentials from preferences.
	 */
	public static NetManager getInstance(Context context){
		return getInstance(null, null, context);
	}
	
	public static NetManager getInstance(String login, String password, Context context){
		// Passing a login always builds a fresh instance, even if one exists, so its loginBean
		// starts out null.
		if(instance == null || login != null){
			instance = new NetManager(context);
		}
		preferences = WTPreferences.getInstance(context);
		try {
			// Read on each call so the version sent at login matches the installed package; any
			// failure of the lookup leaves -1.
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageinfo.versionCode;
		} catch (Exception e) {
			Log.e("", e.getMessage(), e);
			version = -1;
		}
		// New credentials are saved to preferences and set on the instance. Without them, a
		// missing login or password is loaded from preferences, for example when
		// getInstance(context) has just created the instance with nothing in memory.
		if(login != null){
			preferences.setLogin(login);
			preferences.setPassword(password);
			instance.login = login;
			instance.password = password;
		}else if(instance.password == null || instance.login == null){
			instance.login = preferences.getLogin();
			instance.password = preferences.getPassword();
		}
		
		return instance;
	}

	/**
	 * Logs in on a background thread and reports through msg. On success no status is set, so the
	 * response keeps its default 0, which is CODE_OK.
	 */
	public void login(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws ServerException, NetException {
				if (login != null && password != null) {
					try {
						loginBean = JSONManager.login(login, password, version);
					} catch (APIException apiException) {
						// A rejected login clears the password in memory and in preferences, so
						// later re-logins end in SessionException instead of resending it. The
						// exception's code then reaches msg through NetThread.
						password = null;
						preferences.setPassword(password);
						throw apiException;
					}

				} else {
					// With no credentials the server is not contacted and the caller sees
					// CODE_SESSION.
					response.setStatus(NetResponse.CODE_SESSION);
				}
			}
		};
		// start() returns at once; the caller learns the outcome only through msg.
		netThread.start();
	}
	
	/**
	 * Synchronous re-login used by the retry paths below. It runs on whichever thread calls it,
	 * usually an action's NetThread.
	 */
	private void login() throws ServerException, NetException {
		if (login != null && password != null) {
			try {
				loginBean = JSONManager.login(login, password, version);
			} catch (APIException apiException) {
				// On rejection it also stops WTService, then rethrows so the calling action fails
				// with the API code.
				password = null;
				preferences.setPassword(password);
				Intent i = new Intent(context, WTService.class);
				context.stopService(i);
				throw apiException;
			}

		} else {
			// Thrown from inside an action's catch block, so no handler in that action catches it;
			// NetThread receives it.
			throw new SessionException();
		}
	}
	
	/**
	 * Ends the server session. removeData decides whether the password, the stored password and
	 * loginBean are also forgotten here.
	 */
	public void logout(Message msg, final boolean removeData) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					// There is no re-login here: a SessionException means the session is already
					// gone, so logout counts as done.
					JSONManager.logout(loginBean);
					response.setStatus(NetResponse.CODE_OK);

				} catch (SessionException se) {
					//No retry
					response.setStatus(NetResponse.CODE_OK);
				}
				
				// Clearing happens only after the server call returns or reports an expired
				// session. A NetException or ServerException skips it, so the credentials stay.
				if(removeData){
					preferences.setPassword(null);
					loginBean = null;
					password = null;
				}
			}
			
		};
		netThread.start();
	}
	
	/**
	 * The pattern repeated below: call with the current loginBean, and on SessionException log in
	 * and repeat once. The retry's result, or its exception, is what the response carries.
	 */
	public void getTaxiInfo(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException, ServerException {
				try {
					response.setResponseObject(JSONManager.getTaxiInfo(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					// login() replaces loginBean, so the second call sends the new session.
					login();
					response.setResponseObject(JSONManager.getTaxiInfo(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}
				
			}
			
		};
		netThread.start();
	}

	/**
	 * The payload is whichever attempt's business info succeeds.
	 */
	public void getBusinessInfo(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager
							.getBusinessInfo(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager
							.getBusinessInfo(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * lat, lon and status are captured as finals, so the retry sends exactly the same position and
	 * TaxiStatus. Only a status code comes back.
	 */
	public void sendStatus(Message msg, final double lat, final double lon,
			final TaxiStatus status) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.sendStatus(lat, lon, status, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.sendStatus(lat, lon, status, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Asynchronous form of tokenPush(). The LoginPushBean becomes the response payload.
	 */
	public void tokenPush(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.tokenPush(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.tokenPush(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}
	
	/**
	 * Runs the request and any re-login on the calling thread. Failures propagate to the caller
	 * instead of becoming a status code.
	 */
	public LoginPushBean tokenPush() throws ServerException, NetException{
		LoginPushBean loginPushBean;
		try {
			loginPushBean = JSONManager.tokenPush(loginBean);
		} catch (SessionException e) {
			login();
			loginPushBean = JSONManager.tokenPush(loginBean);
		}
		return loginPushBean;
	}

	/**
	 * Both attempts send the same serviceId. Only the status is reported.
	 */
	public void acceptService(Message msg, final String serviceId) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.acceptService(serviceId, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.acceptService(serviceId, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Same as acceptService but calls the scheduled variant, with serviceId before loginBean.
	 */
	public void acceptServiceScheduled(Message msg, final String serviceId) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.acceptServiceScheduled(serviceId, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.acceptServiceScheduled(serviceId, loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}
			}
		};
		netThread.start();
	}

	/**
	 * The fetched service object is the payload.
	 */
	public void getService(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getService(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getService(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Status-only action: responseObject stays null, so handlers should read only getStatus().
	 */
	public void cancelService(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.cancelService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.cancelService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * Status-only; the retry repeats the same report after the re-login.
	 */
	public void clientNotFound(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.clientNotFound(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.clientNotFound(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * Status-only, with the same single retry.
	 */
	public void beginService(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.beginService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.beginService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * Status-only, with the same single retry.
	 */
	public void finishService(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.finishService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.finishService(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * The argument order here is loginBean first, then serviceId, unlike acceptServiceScheduled.
	 */
	public void beginServiceScheduled(Message msg, final String serviceId) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.beginServiceScheduled(loginBean, serviceId);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.beginServiceScheduled(loginBean, serviceId);
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * The payload is the result of getTaxisAround.
	 */
	public void getTaxisAround(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getTaxisAround(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getTaxisAround(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}
			}

		};
		netThread.start();
	}

	/**
	 * The history list from the successful attempt is the payload.
	 */
	public void getServiceHistoryList(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getServiceHistoryList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getServiceHistoryList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * The scheduled-service list is the payload.
	 */
	public void getServiceScheduledList(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getServiceScheduledList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getServiceScheduledList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * The pool list is the payload.
	 */
	public void getServicePoolList(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getServicePoolList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getServicePoolList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * The stop list is the payload; no id is needed.
	 */
	public void getStopList(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getStopList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getStopList(loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * getVertexes is passed unchanged to both attempts of getZoneList.
	 */
	public void getZoneList(Message msg, final boolean getVertexes) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getZoneList(getVertexes, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getZoneList(getVertexes, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * id selects the stop and is reused on the retry.
	 */
	public void getStop(Message msg, final int id) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getStop(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getStop(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Like getStop, keyed by zone id.
	 */
	public void getZone(Message msg, final int id) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.getZone(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getZone(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Check-in returns a payload, unlike stopCheckOut, which reports only a status.
	 */
	public void stopCheckIn(Message msg, final int id) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.stopCheckIn(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.stopCheckIn(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * The zone counterpart of stopCheckIn.
	 */
	public void zoneCheckIn(Message msg, final int id) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					response.setResponseObject(JSONManager.zoneCheckIn(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.zoneCheckIn(id, loginBean));
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * Needs no id: only the session identifies what to check out of.
	 */
	public void stopCheckOut(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.stopCheckOut(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.stopCheckOut(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}

	/**
	 * The zone counterpart of stopCheckOut.
	 */
	public void zoneCheckOut(Message msg) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException,
					ServerException {
				try {
					JSONManager.zoneCheckOut(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.zoneCheckOut(loginBean);
					response.setStatus(NetResponse.CODE_OK);
				}

			}

		};
		netThread.start();
	}
	
	/**
	 * minimize is passed through on both attempts.
	 */
	public void getMessageList(Message msg, final boolean minimize) {
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException, ServerException {
				try {
					response.setResponseObject(JSONManager.getMessageList(loginBean, minimize));
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					response.setResponseObject(JSONManager.getMessageList(loginBean, minimize));
					response.setStatus(NetResponse.CODE_OK);
				}
				
			}
		};
		netThread.start();
	}
	
	/**
	 * The id and MessageStatus follow loginBean in the JSONManager call; only a status comes back.
	 */
	public void updateMessage(Message msg, final int id, final MessageStatus status){
		NetThread netThread = new NetThread(msg) {
			@Override
			public void doAction(NetResponse response) throws NetException, ServerException {
				try {
					JSONManager.updateMessage(loginBean, id, status);
					response.setStatus(NetResponse.CODE_OK);
				} catch (SessionException e) {
					login();
					JSONManager.updateMessage(loginBean, id, status);
					response.setStatus(NetResponse.CODE_OK);
				}
				
			}
		};
		netThread.start();
	}
	
}
