/*
 * Keeps a taxi driver's app running as a foreground service that tracks GPS and keeps a backend
 * informed of the taxi's position and status. onCreate fires the first network requests through
 * NetManager, each carrying a Message from this service's own Handler, and handleMessage receives
 * every reply, stores the result in a static field and usually schedules the next request with
 * postDelayed, so each polling loop is kept going by its own replies. GPS updates start only after
 * the taxi info reply arrives; from then on onLocationChanged records track points, sends status
 * reports and drives stop and zone check-in and check-out. Static fields hold all of this state so
 * that activities can read it through the static getters and setters at the bottom, and onCreate
 * resets them for each new instance.
 */
package com.alravia.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.alravia.android.IncomingServiceActivity;
import com.alravia.android.R;
import com.alravia.android.ServicePoolActivity;
import com.alravia.android.StatusActivity;
import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.MessageBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.VertexBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.enu.ServiceStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.net.PushConnection;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own location listener and handler callback, so GPS fixes and network replies both
 * reach the service through methods of this class.
 */
public class WTService extends Service implements LocationListener, Handler.Callback {

    /**
     * A fixed ID lets each later notify call replace the pool notification and lets cancel remove
     * it without touching the foreground notification.
     */
    private static final int ID_NOTIFICATION_POOL = 11616313;
    /**
     * Track points collected while the taxi is INCOMING or WAITING; the ongoing list below
     * collects them while ONGOING.
     */
    private static ArrayList<Location> lastIncomingLocationList;
    private static TaxiBean taxiBean;
    private static ArrayList<Location> lastOngoingLocationList;
    /**
     * Time of the last status report in milliseconds; 0 means nothing has been reported yet, which
     * forces the next accurate fix to be reported.
     */
    private static long lastNotificationTime;
    private static ArrayList<TaxiBean> taxisAround;
    /**
     * Accuracy in meters; a fix with a larger accuracy radius still updates lastLocation but is
     * otherwise ignored.
     */
    public static final int GPS_MIN_ACCURACY = 200;
    /**
     * These two values go to requestLocationUpdates: updates at most every 5000 ms, with no
     * minimum distance.
     */
    private static final int GPS_MIN_METERS = 0;
    private static final int GPS_MIN_MILLSECONDS = 5000;
    public static final int GPS_FIX_DELAY_MILLSECONDS = 90000;
    /**
     * Movement in meters since the last reported fix beyond which a report is sent even if the
     * time limit has not passed.
     */
    private static final int GPS_MAX_METERS = 100;
    /**
     * Newest fix whatever its accuracy; set back to null when the provider reports that it is
     * temporarily unavailable.
     */
    private static Location lastLocation;
    private static Location lastLocationReported;
    /**
     * Status sent with the last report, compared against the current status to detect a change.
     */
    private static TaxiStatus lastTaxiStatus;
    private static ArrayList<StopBean> stopList;
    private static BusinessBean businessBean;
    private static ArrayList<MessageBean> messageList;
    /**
     * Compared with Location.getSpeed, which is in meters per second, so 2.8 is about 10 km/h.
     */
    private static final float STOP_SPEED_LIMIT = 2.8F;
    /**
     * Check-in needs a stop within 100 m but check-out waits until the taxi is beyond 200 m, so a
     * taxi hovering near 100 m does not flip between the two states.
     */
    private static final float STOP_DISTANCE_CHECKIN = 100F;
    private static final float STOP_DISTANCE_CHECKOUT = 200F;
    /**
     * Stop the taxi is checked into; it is set only while the status is STOP.
     */
    private static StopBean stopBean;
    private static ZoneBean zoneBean;
    private static ArrayList<ZoneBean> zoneList;
    private static ArrayList<ServiceBean> poolList;
    private LocationManager locationManager;
    private Handler handler;
    /**
     * Becomes true only at the end of onCreate; stopServiceByIntent does nothing while it is
     * false.
     */
    private static boolean created;
    /**
     * Read by onStartCommand to tell a stop request apart from a normal start.
     */
    private static boolean stop;
    /**
     * Each what code ties a reply to the kind of request that produced it; the stop and zone
     * refresh polls reuse the CHECKIN codes so their replies take the same path as the check-in
     * reply.
     */
    private static final int MESSAGE_WHAT_GET_SERVICE = 1;
    private static final int MESSAGE_WHAT_SEND_STATUS = 2;
    private static final int MESSAGE_WHAT_TAXIS_AROUND = 3;
    private static final int MESSAGE_WHAT_STOP_LIST = 4;
    private static final int MESSAGE_WHAT_STOP_CHECKIN = 5;
    private static final int MESSAGE_WHAT_STOP_CHECKOUT = 6;
    private static final int MESSAGE_WHAT_GET_MESSAGE_LIST = 7;
    private static final int MESSAGE_WHAT_BUSINESS_INFO = 8;
    private static final int MESSAGE_WHAT_TAXI_INFO = 9;
    private static final int MESSAGE_WHAT_POOL_LIST = 10;
    private static final int MESSAGE_WHAT_ZONE_LIST = 11;
    private static final int MESSAGE_WHAT_ZONE_CHECKIN = 12;
    private static final int MESSAGE_WHAT_ZONE_CHECKOUT = 13;
    /**
     * A report is forced once more than 60000 ms have passed since the last one.
     */
    private static final long BACKEND_NOTIFICATION_MAX_TIME = 60000; // 60seg
    /**
     * Retry delay after a failed business info, taxi info or check-out request.
     */
    private static final long CHECK_DELAY = 5000;
    private static final long MESSAGE_LIST_CHECK_DELAY = 90000; // 90seg
    private static final long POOL_LIST_CHECK_DELAY = 30000; // 30seg
    private static final long ZONE_LIST_CHECK_DELAY = 30000; // 30seg
    private static final long TAXIS_AROUND_CHECK_DELAY = 120000; // 120seg
    private PushConnection pushConnection;
    private static final long STOP_CHECK_DELAY = 45000; // 45seg
	private static final long ZONE_CHECK_DELAY = 45000; // 45seg
    /**
     * Builds the foreground notification; poolBuilder below builds the separate pool alert.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder poolBuilder;

    @Override
    public void onCreate() {
		// Static fields outlive the service instance, so each new instance starts by clearing what
		// the previous one left behind.
		stopBean = null;
		businessBean = null;
		taxiBean = null;
		zoneList = null;
		zoneBean = null;
		lastNotificationTime = 0;
		lastIncomingLocationList = new ArrayList<Location>();
		lastOngoingLocationList = new ArrayList<Location>();
		stopList = new ArrayList<StopBean>();
		lastLocation = null;
		lastLocationReported = null;
		lastTaxiStatus = null;
		taxisAround = null;
		stop = false;
		created = false;
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(getResources().getText(R.string.statusbar_title))
				.setContentText(getResources().getText(R.string.statusbar_text));
		Intent resultIntent = new Intent(getApplicationContext(), StatusActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		stackBuilder.addParentStack(StatusActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same request code.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(this);
		// These four requests run in parallel; GPS does not start until the taxi info reply
		// arrives, because onLocationChanged reads taxiBean.
		NetManager.getInstance(getApplicationContext()).getService(handler.obtainMessage(MESSAGE_WHAT_GET_SERVICE));
		NetManager.getInstance(getApplicationContext()).getStopList(handler.obtainMessage(MESSAGE_WHAT_STOP_LIST));
		NetManager.getInstance(getApplicationContext()).getTaxiInfo(handler.obtainMessage(MESSAGE_WHAT_TAXI_INFO));
		NetManager.getInstance(getApplicationContext()).getBusinessInfo(handler.obtainMessage(MESSAGE_WHAT_BUSINESS_INFO));
		// Message and taxis-around polls start on a timer here, while pool and zone polling start
		// only after the business info reply says those features are on.
		checkMessageDelayed();
		checkTaxisAroundDelayed();
		poolBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.icon_pool_bag)
    	.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		Intent resultPoolIntent = new Intent(getApplicationContext(), ServicePoolActivity.class);
		TaskStackBuilder poolstackBuilder = TaskStackBuilder.create(getApplicationContext());
		poolstackBuilder.addParentStack(StatusActivity.class);
		poolstackBuilder.addNextIntent(resultPoolIntent);
		poolBuilder.setContentIntent(poolstackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		created = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// stopServiceByIntent sets stop and then starts the service again, so this same entry
    	// point is how the service stops itself.
    	if (stop) {
    		stopSelf(startId);
    		return START_NOT_STICKY;
    	} else {
            // Each normal start posts the foreground notification again, which keeps the service
            // running in the foreground.
            startForeground(startId, mBuilder.build());
            return START_STICKY;	// Run until explicitly stopped.
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;	// Clients can not bind to this service
    }

    @Override
    public void onDestroy() {
		// Clearing stop lets a later start run normally instead of stopping at once.
		created = false;
		stop = false;
		// Tells the push connection to stop; a new one is created on each successful taxi info
		// reply.
		if (pushConnection != null) {
		    pushConnection.setStop(true);
		}
		if (locationManager != null) {
		    locationManager.removeUpdates(this);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			// Replies still in flight answer to this handler; handleMessage drops them.
			handler = null;
		}
		if (mNotificationManager != null) {
		    mNotificationManager.cancelAll();
		}
		// The next driver's status screen reads these before the next service is created.
		taxiBean = null;
		poolList = null;
		messageList = null;
    }
    
    /**
     * Only acts if an instance has finished onCreate; it sets stop and delivers an intent so that
     * onStartCommand calls stopSelf.
     */
    public static void stopServiceByIntent(Context ctx) {
    	if (created) {
    		stop = true;
    		Intent intent = new Intent(ctx, WTService.class);
            ctx.startService(intent);
    	}
    }

    @Override
    public void onLocationChanged(Location location) {
    	// Stored before the accuracy check so readers see the newest fix even when it is too
    	// inaccurate to be used below.
    	lastLocation = location;
    	long lastLocationTimeMillis = System.currentTimeMillis();
    	if (location.getAccuracy() <= GPS_MIN_ACCURACY) {
        	long sinceLastReport = lastLocationTimeMillis - lastNotificationTime;
    		// distance stays 0 when nothing has been reported yet, so in that case only the time
    		// and status tests can trigger a report.
    		float[] distance = new float[1];
    		if (location != null && lastLocationReported != null) {
    			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
    					lastLocationReported.getLatitude(),
    					lastLocationReported.getLongitude(), distance);
        	}
        	TaxiStatus taxiStatus = taxiBean.getStatus();
        	switch (taxiStatus) {
        	case INCOMING:
        	case WAITING:
        		lastIncomingLocationList.add(location);
        		break;
        	case ONGOING:
        		lastOngoingLocationList.add(location);
        		break;
        	case BUSY:
        	case OFFLINE:
        	case ONLINE:
        		// Because lastTaxiStatus is updated only when a report is sent, BUSY and ONLINE
        		// reset the lists on the first fix after a change; OFFLINE is never reported, so
        		// the lists are renewed on every fix while OFFLINE.
        		if (taxiStatus != lastTaxiStatus) {
        			lastIncomingLocationList = new ArrayList<Location>();
        			lastOngoingLocationList = new ArrayList<Location>();
        		}
        		break;
        	default:
        		break;
        	}
        	// Example: with the status unchanged, a fix 30 s after the last report but 150 m away
        	// is reported because 150 > 100, and a fix 70 s later but only 20 m away is reported
        	// because 70000 > 60000.
        	if (taxiStatus != TaxiStatus.OFFLINE
        			&& (taxiStatus != lastTaxiStatus || lastNotificationTime == 0
        					|| sinceLastReport > BACKEND_NOTIFICATION_MAX_TIME
        					|| distance[0] > GPS_MAX_METERS)) {
            	NetManager.getInstance(getApplicationContext()).
            	sendStatus(handler.obtainMessage(MESSAGE_WHAT_SEND_STATUS),
            			location.getLatitude(), location.getLongitude(),
            			taxiBean.getStatus());
            	// These three are updated together so the next fix measures time, distance and
            	// status change from the same report.
            	lastNotificationTime = lastLocationTimeMillis;
            	lastLocationReported = location;
            	lastTaxiStatus = taxiStatus;
        	}
    		// Stop and zone handling run only for fixes that pass the accuracy test.
    		checkStop(location);
    		if (businessBean != null && businessBean.isZone()) {
    			checkZone(location);
    		}
    	}
    }

	/**
	 * Zone tracking applies only in BUSY, ONLINE and STOP; any other status forgets the current
	 * zone without sending a check-out.
	 */
	private void checkZone(Location location) {
		switch (taxiBean.getStatus()) {
		case BUSY:
		case ONLINE:
		case STOP:
			// While the current zone still contains the fix nothing is sent; otherwise the list is
			// scanned and the first zone that contains the fix wins.
			if (zoneBean == null || !isInZone(location, zoneBean)) {
				ZoneBean zone = null;
				boolean found = false;
				if (zoneList != null ) {
					// The loop ends as soon as a match is found, which leaves zone pointing at the
					// matching entry.
					for (Iterator<ZoneBean> i = zoneList.iterator(); i.hasNext() && !found;) {
						zone = i.next();
						found = isInZone(location, zone); 
					}
					if (found) {
						NetManager.getInstance(getApplicationContext()).
						zoneCheckIn(handler.obtainMessage(MESSAGE_WHAT_ZONE_CHECKIN), zone.getId());
						zoneBean = zone;
					} else {
						// While the fix lies outside every zone, zoneBean stays null, so each
						// accurate fix scans again and sends another check-out.
						zoneBean = null;
						NetManager.getInstance(getApplicationContext()).
						zoneCheckOut(handler.obtainMessage(MESSAGE_WHAT_ZONE_CHECKOUT));
					}
				} else {
					zoneBean = null;
					NetManager.getInstance(getApplicationContext()).
					zoneCheckOut(handler.obtainMessage(MESSAGE_WHAT_ZONE_CHECKOUT));
				}
			}
			break;
		default:
			zoneBean = null;
			break;
		}
	}

	private boolean isInZone(Location location, ZoneBean zone) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		ArrayList<VertexBean> vList = zone.getVertexList();
		int count = 0;
		for (int i = 0 ; i < vList.size(); i++) {
			// Ray-casting point-in-polygon test: count the edges that lie east of the point and
			// that the point's latitude crosses; an odd count means inside. The modulo
			// closes the polygon by pairing the last vertex with the first. An empty vertex list
			// gives zero crossings and so is never inside.
			VertexBean v1 = vList.get(i % vList.size());
			VertexBean v2 = vList.get((i + 1) % vList.size());
			VertexBean aux = null;
			if (v1.getLng() > v2.getLng()) {
				aux = v2;
				v2 = v1;
				v1 = aux;
			}
			double lat1 = v1.getLat();
			double lat2 = v2.getLat();
			double maxLat = Math.max(lat1, lat2);
			double minLat = Math.min(lat1, lat2);
			// Half-open bounds skip horizontal edges (lat1 == lat2), so the slope below is never zero. A
			// point on a vertex's latitude counts only for the edge whose lower end that vertex is.
			if (lat < maxLat && lat >= minLat) {
				double lng1 = v1.getLng();
				double lng2 = v2.getLng();
				// An edge whose two ends both lie west of the point cannot be crossed by the ray
				// running east from it, so it is skipped.
				boolean outLng = lng > lng1 && lng > lng2;
				if (!outLng) {
					// When both ends lie east of the point, the crossing is certain and no slope
					// is needed.
					if (lng < lng1 && lng < lng2) {
						count++;
					} else {
						// slope is in latitude per longitude, and offsetLng is where the edge
						// meets this latitude. Example: an edge from (0,0) to (10,10) has
						// slope = 1, so for lat 5 offsetLng is 5 and a point at lng 3 counts.
						double slope = (lat2 - lat1) / (lng2 - lng1);
						double offsetLng = lng1 + (lat - lat1) / slope;
						if (lng < offsetLng) {
							count++;
						}
					}
				}
			}
		}
		// An odd number of crossings means the point is inside, for example one crossing means
		// inside and two mean outside.
		return count % 2 == 1;
	}

	/**
	 * ONLINE and slower than the limit looks for a stop to check into, while STOP measures the
	 * distance back to the checked-in stop to decide on check-out.
	 */
	private void checkStop(Location location) {
    	if (taxiBean.getStatus() == TaxiStatus.ONLINE && location.getSpeed() < STOP_SPEED_LIMIT) {
    		stopBean = getNearStop(location);
    		if (stopBean != null) {
    			// Status moves to STOP locally before the server answers; a failed check-in reply
    			// sets it back to ONLINE and clears stopBean.
    			taxiBean.setStatus(TaxiStatus.STOP);
    			NetManager.getInstance(getApplicationContext()).
    			stopCheckIn(handler.obtainMessage(MESSAGE_WHAT_STOP_CHECKIN), stopBean.getId());
    		}
    	} else if (taxiBean.getStatus() == TaxiStatus.STOP) {
    		float[] results = new float[1];
    		Location.distanceBetween(location.getLatitude(), location.getLongitude(),
    				stopBean.getLocation().getLat(), stopBean.getLocation().getLon(), results);
    		// On check-out the status returns to ONLINE at once; a failed check-out reply is
    		// retried after CHECK_DELAY.
    		if (results[0] > STOP_DISTANCE_CHECKOUT) {
    			NetManager.getInstance(getApplicationContext()).
    			stopCheckOut(handler.obtainMessage(MESSAGE_WHAT_STOP_CHECKOUT));
    			taxiBean.setStatus(TaxiStatus.ONLINE);
    			stopBean = null;
    		}
    	}
	}

	/**
	 * Returns the first stop in list order that lies within 100 m, which is not always the nearest
	 * one; it returns null for a null list or when no stop is close enough.
	 */
	private StopBean getNearStop(Location location) {
		if (stopList != null) {
			// One results array is reused for every stop, since distanceBetween overwrites its
			// first element each time.
			float[] results = new float[1];
			for (Iterator<StopBean> i = stopList.iterator() ; i.hasNext();) {
				StopBean bean = i.next();
				LocationBean lb = bean.getLocation();
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						lb.getLat(), lb.getLon(), results);
				if (results[0] < STOP_DISTANCE_CHECKIN) {
					return bean;
				}
			}
		}
		return null;
	}

	@Override
    public void onProviderDisabled(String provider) {
        // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK; this brings the status
        // screen forward when the GPS provider is turned off.
        Intent intent = new Intent(this, StatusActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	// Clearing lastLocation lets readers see that no current fix is available; other status
    	// changes keep the last fix.
    	if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
    		lastLocation = null;
    	}
    }

    @Override
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		if (msg.getTarget() == handler && msg.obj instanceof NetResponse) {
			NetResponse response = (NetResponse) msg.obj;
			// Status 0 is a successful response; any other status is handled as an error
			switch (response.getStatus()) {
			// On failure most polls are rescheduled so the loop keeps running, while failed
			// check-ins undo the state set when the request was sent.
			default:
				switch(msg.what) {
				case MESSAGE_WHAT_TAXIS_AROUND:
					checkTaxisAroundDelayed();
					break;
				case MESSAGE_WHAT_STOP_CHECKOUT:
					stopCheckOutDelayed();
					break;
				case MESSAGE_WHAT_GET_MESSAGE_LIST:
					checkMessageDelayed();
					break;
				case MESSAGE_WHAT_POOL_LIST:
					checkPoolListDelayed();
					break;
				case MESSAGE_WHAT_STOP_CHECKIN:
					taxiBean.setStatus(TaxiStatus.ONLINE);
					stopBean = null;
					break;
				case MESSAGE_WHAT_BUSINESS_INFO:
					checkBusinessInfoDelayed();
					break;
				// Clearing zoneBean makes the next accurate fix scan the zones again and retry the
				// check-in.
				case MESSAGE_WHAT_ZONE_CHECKIN:
					zoneBean = null;
					break;
				case MESSAGE_WHAT_ZONE_CHECKOUT:
					zoneCheckOutDelayed();
					break;
				case MESSAGE_WHAT_TAXI_INFO:
					checkTaxiInfoDelayed();
					break;
				case MESSAGE_WHAT_ZONE_LIST:
					checkZoneListDelayed();
					break;
				case MESSAGE_WHAT_STOP_LIST:
					checkStopListDelayed();
					break;
				}
				break;
			case NetResponse.CODE_OK:
				switch(msg.what) {
				case MESSAGE_WHAT_TAXIS_AROUND:
					taxisAround = (ArrayList<TaxiBean>) response.getResponseObject();
					checkTaxisAroundDelayed();
					break;
				case MESSAGE_WHAT_STOP_CHECKOUT:
					if (taxiBean != null) {
						taxiBean.setStatus(TaxiStatus.ONLINE);
					}
					break;
				case MESSAGE_WHAT_ZONE_CHECKIN:
					// zoneBean may have been cleared while the request was in flight; in that case
					// the zone refresh loop ends here.
					if (zoneBean != null) {
						zoneBean.setTaxis((ArrayList<TaxiBean>) response.getResponseObject());
						// The refresh posts getZone with the ZONE_CHECKIN code, so each successful
						// reply comes back to this case and schedules the next one every 45 s
						// while the taxi stays in a zone.
						checkZoneDelayed();
					}
					break;
				case MESSAGE_WHAT_GET_MESSAGE_LIST:
					messageList = (ArrayList<MessageBean>) response.getResponseObject();
					checkMessageDelayed();
					break;
				case MESSAGE_WHAT_POOL_LIST:
					// The pool loop continues only when the reply holds a list; any other object
					// ends the polling.
					if (response.getResponseObject() instanceof ArrayList<?>) {
						poolList = (ArrayList<ServiceBean>) response.getResponseObject();
						notifyNewPoolServices();
						checkPoolListDelayed();
					}
					break;
				case MESSAGE_WHAT_STOP_CHECKIN:
					// Like the zone case, the stop refresh reuses this code; checkStopDelayed
					// sends nothing once stopBean is null, which ends the loop after check-out.
					if (stopBean != null) {
						stopBean.setTaxis((ArrayList<TaxiBean>) response.getResponseObject());
					}
					checkStopDelayed();
					break;
				case MESSAGE_WHAT_BUSINESS_INFO:
					// Business info decides which optional features are polled: the pool list, the
					// zones, both or neither.
					if (response.getResponseObject() instanceof BusinessBean) {
						businessBean = (BusinessBean) response.getResponseObject();
						if (businessBean.isPool()) {
							NetManager.getInstance(getApplicationContext()).getServicePoolList(handler.obtainMessage(MESSAGE_WHAT_POOL_LIST));
						}
						if (businessBean.isZone()) {
							NetManager.getInstance(getApplicationContext()).getZoneList(handler.obtainMessage(MESSAGE_WHAT_ZONE_LIST), true);
						}
					}
					break;
				case MESSAGE_WHAT_TAXI_INFO:
					if (response.getResponseObject() instanceof TaxiBean) {
						taxiBean = (TaxiBean) response.getResponseObject();
						// The fetched taxi always starts as ONLINE, and existing updates are
						// removed first so a repeated reply does not register the listener twice.
						taxiBean.setStatus(TaxiStatus.ONLINE);
						locationManager.removeUpdates(this);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_MILLSECONDS, GPS_MIN_METERS, this);
						pushConnection = new PushConnection(getApplicationContext());
						pushConnection.start();
					}
					break;
				case MESSAGE_WHAT_ZONE_LIST:
					if (response.getResponseObject() instanceof ArrayList<?>) {
						zoneList = (ArrayList<ZoneBean>) response.getResponseObject();
					}
					break;
				case MESSAGE_WHAT_STOP_LIST:
					stopList = (ArrayList<StopBean>) response.getResponseObject();
					break;
				case MESSAGE_WHAT_GET_SERVICE:
					// At startup, a service that is already assigned or ongoing brings up the
					// incoming service screen.
					ServiceBean serviceBean = (ServiceBean) response.getResponseObject();
					ServiceStatus serviceStatus = serviceBean.getStatus();
					switch (serviceStatus) {
					case ASSIGNED:
					case ONGOING:
						Intent intent = new Intent(this, IncomingServiceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						break;
					default:
						break;
					}
					break;
				case MESSAGE_WHAT_SEND_STATUS:
					break;
				}
				break;
			}
		}
		// Returning true marks every message as handled, including ones that were ignored.
		return true;
	}

	/**
	 * An empty or null list cancels the alert; otherwise it is shown only while ONLINE or STOP,
	 * with a title such as "3 " followed by the pool title string for three services, and left
	 * unchanged while taxiBean is null.
	 */
	private void notifyNewPoolServices() {
		if (poolList == null || poolList.size() == 0 ) {
			mNotificationManager.cancel(ID_NOTIFICATION_POOL);
		} else if (taxiBean != null) {
			switch (taxiBean.getStatus()) {
			case ONLINE:
			case STOP:
				if (poolList != null && poolList.size() > 0) {
					poolBuilder.setContentTitle(
							poolList.size() + " " + getResources().getString(R.string.statusbar_notification_pool_title))
	                       .setContentText(getResources().getString(R.string.statusbar_notification_pool_text));
					mNotificationManager.notify(ID_NOTIFICATION_POOL, poolBuilder.build());
				}
				break;
			default:
				mNotificationManager.cancel(ID_NOTIFICATION_POOL);
				break;
			}
		}
	}

	/**
	 * Each delayed helper posts one request; only the reply handler decides whether another is
	 * scheduled, and this one checks stopBean when it fires, not when it was posted.
	 */
	private void checkStopDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (stopBean != null) {
	    			NetManager.getInstance(getApplicationContext()).
	    			getStop(handler.obtainMessage(MESSAGE_WHAT_STOP_CHECKIN), stopBean.getId());
				}
			};
		}, STOP_CHECK_DELAY);
	}
	
	private void checkZoneDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (zoneBean != null) {
	    			NetManager.getInstance(getApplicationContext()).
	    			getZone(handler.obtainMessage(MESSAGE_WHAT_ZONE_CHECKIN), zoneBean.getId());
				}
			};
		}, ZONE_CHECK_DELAY);
	}

	private void checkMessageDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getMessageList(handler.obtainMessage(MESSAGE_WHAT_GET_MESSAGE_LIST), true);
			}
		}, MESSAGE_LIST_CHECK_DELAY);
	}

	private void checkPoolListDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getServicePoolList(handler.obtainMessage(MESSAGE_WHAT_POOL_LIST));
			}
		}, POOL_LIST_CHECK_DELAY);
	}
	
	private void checkZoneListDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getZoneList(handler.obtainMessage(MESSAGE_WHAT_ZONE_LIST), true);
			}
		}, ZONE_LIST_CHECK_DELAY);
	}
	
	private void checkStopListDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getStopList(handler.obtainMessage(MESSAGE_WHAT_STOP_LIST));
			}
		}, POOL_LIST_CHECK_DELAY);
	}

	private void checkTaxisAroundDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getTaxisAround(handler.obtainMessage(MESSAGE_WHAT_TAXIS_AROUND));
			}
		}, TAXIS_AROUND_CHECK_DELAY);
	}

	/**
	 * These three retry helpers repeat a failed request after CHECK_DELAY, 5000 ms.
	 */
	private void checkBusinessInfoDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getBusinessInfo(handler.obtainMessage(MESSAGE_WHAT_BUSINESS_INFO));
			}
		}, CHECK_DELAY);
	}

	private void checkTaxiInfoDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).getTaxiInfo(handler.obtainMessage(MESSAGE_WHAT_TAXI_INFO));
			}
		}, CHECK_DELAY);
	}
	
	/**
	 * Sends a check-out on its own, without changing the status, which checkStop already set to
	 * ONLINE.
	 */
	private void stopCheckOutDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).stopCheckOut(handler.obtainMessage(MESSAGE_WHAT_STOP_CHECKOUT));
			}
		}, CHECK_DELAY);
	}
	
	private void zoneCheckOutDelayed() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetManager.getInstance(getApplicationContext()).zoneCheckOut(handler.obtainMessage(MESSAGE_WHAT_ZONE_CHECKOUT));
			}
		}, CHECK_DELAY);
	}

	public static Location getLastLocation() {
		return lastLocation;
	}

	public static Location getLastLocationReported() {
		return lastLocationReported;
	}

	public static boolean isCreated() {
		return created;
	}

	public static ArrayList<Location> getLastIncomingLocationList() {
		return lastIncomingLocationList;
	}

	public static ArrayList<Location> getLastOngoingLocationList() {
		return lastOngoingLocationList;
	}

	public static ArrayList<TaxiBean> getTaxisAround() {
		return taxisAround;
	}

	public static long getLastNotificationTime() {
		return lastNotificationTime;
	}

	public static StopBean getStopBean() {
		return stopBean;
	}

	public static ArrayList<StopBean> getStopList() {
		return stopList;
	}

	/**
	 * A null list is ignored, so this setter never replaces the stop list with null.
	 */
	public static void setStopList(ArrayList<StopBean> stopList) {
		if (stopList != null) {
			WTService.stopList = stopList;
		}
	}

	public static ArrayList<MessageBean> getMessageList() {
		return messageList;
	}

	public static void setMessageList(ArrayList<MessageBean> messageList) {
		WTService.messageList = messageList;
	}

	public static BusinessBean getBusinessBean() {
		return businessBean;
	}

	public static TaxiBean getTaxiBean() {
		return taxiBean;
	}

	/**
	 * Reports OFFLINE until the taxi info reply has arrived.
	 */
	public static TaxiStatus getTaxiStatus() {
		return taxiBean == null ? TaxiStatus.OFFLINE : taxiBean.getStatus();
	}

	public static void setTaxiStatus(TaxiStatus taxiStatus) {
		if (taxiBean != null) {
			taxiBean.setStatus(taxiStatus);
			// Leaving STOP forgets the stop so that checkStop does not later measure the distance
			// from a stop the taxi is no longer checked into; a null taxiBean makes the whole call
			// a no-op.
			if (taxiStatus != TaxiStatus.STOP ) {
				stopBean = null;
			}
		}
	}

	public static ArrayList<ServiceBean> getPoolList() {
		return poolList;
	}

	public static ArrayList<ZoneBean> getZoneList() {
		return zoneList;
	}

	public static ZoneBean getZoneBean() {
		return zoneBean;
	}

}
