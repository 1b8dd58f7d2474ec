/*
 * Shows one accepted taxi service on a map and drives it from pickup to finish: a customer marker
 * at the pickup point, a taxi marker and track that follow GPS fixes, and controls to pick up,
 * choose a destination, navigate, call, cancel or finish. Every server request goes through
 * NetManager with a Message from the shared handler, and the Message's what code tells
 * handleMessage which reply it is. The service is fetched again 30 seconds after each service
 * reply that succeeds or fails on the network. The service itself is held in a static field, so it
 * outlives this screen until finishActivity clears it, while the taxi's status is read and written
 * through WTService.
 */
package com.alravia.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.UserBean;
import com.alravia.android.dialog.AlertDialog;
import com.alravia.android.dialog.DestinationListDialog;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorToast;
import com.alravia.android.dialog.SelectDestinationDialog;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.enu.ServiceStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.location.GeocodingAsyncTask;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;
import com.alravia.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own GPS listener, the callback for every handler message and the click
 * listener for all four clickable views.
 */
public class IncomingServiceActivity extends ActionBarActivity implements LocationListener, Handler.Callback, View.OnClickListener {

	/**
	 * A true boolean extra under this key shows the canceled alert instead of loading the service.
	 */
	public static final String EXTRA_CANCEL_SERVICE = "cancelService";

	/**
	 * The what codes must stay distinct: ADDRESS_LIST messages come from GeocodingAsyncTask and
	 * carry a List, while all the others carry a NetResponse.
	 */
	private static final int MESSAGE_WHAT_CANCEL_SERVICE = 0;
	private static final int MESSAGE_WHAT_CLIENT_NOT_FOUND = 1;
	private static final int MESSAGE_WHAT_PICKUP= 2;
	private static final int MESSAGE_WHAT_GET_SERVICE = 3;
	private static final int MESSAGE_WHAT_ADDRESS_LIST = 4;
	private static final int MESSAGE_WHAT_FINISH_SERVICE = 5;

	/**
	 * Delay in milliseconds, 30 seconds, between a service reply and the next fetch.
	 */
	private static final long CHECK_SERVICE_DELAY = 30000;

	/**
	 * Static, so a new instance of this screen reuses the held service and skips the fetch in
	 * onNewIntent; finishActivity sets it back to null.
	 */
	private static ServiceBean serviceBean;
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	private Button btPickup;
	private Button btFinish;
	private Button btNavigator;
	private ViewGroup vgPickup;
	private ViewGroup vgFinish;
	private ViewGroup vgDistance;
	private TextView tvDate;
	private TextView tvAddress;
	private TextView tvDetails;
	private TextView tvDestinationAddress;
	private TextView tvDistance;
	private FragmentManager fm;
	private GoogleMap mMap;
	private LocationManager locationManager;
	private Location myLastLocation;
	private WaitDialog waitDialog = new WaitDialog();
	private ErrorDialog errorDialog = new ErrorDialog();
	/**
	 * The cancel alert is a FinishAlertDialog, so closing it also ends this screen.
	 */
	private AlertDialog alertDialog = new FinishAlertDialog();

	/**
	 * A public static class, as the support library shows only fragments it can recreate.
	 */
	public static class FinishAlertDialog extends AlertDialog {

		@Override
		public void onClick(View v) {
			// Reads the host activity, lets the base dialog handle the click, then closes the
			// service through finishActivity.
			IncomingServiceActivity activity = (IncomingServiceActivity) getActivity();
			super.onClick(v);
			activity.finishActivity();
		}

	}

	private SelectDestinationDialog selectDestinationDialog = new GeocodingDestinationDialog();

	public static class GeocodingDestinationDialog extends SelectDestinationDialog {

		@Override
		protected void search() {
			// Geocodes the typed text in the background and posts the address list to the host's
			// handler as MESSAGE_WHAT_ADDRESS_LIST; the host must be an IncomingServiceActivity
			// for the cast to hold.
			new GeocodingAsyncTask(getActivity(), ((IncomingServiceActivity) getActivity()).handler, MESSAGE_WHAT_ADDRESS_LIST).execute(getText());
		}

	}

	/**
	 * Filled with the geocoded addresses and shown by handleMessage.
	 */
	private DestinationListDialog destinationListDialog = new DestinationListDialog();

	private Handler handler;
	private Menu menu;
	/**
	 * True only between onResume and onPause; cancelPending remembers a cancel that came while the
	 * screen was not in front.
	 */
	private boolean isInFront;
	private boolean cancelPending;

	/**
	 * Markers are created on first use and only moved afterwards.
	 */
	private Marker customerMarker;
	private Marker taxiMarker;
	private Marker acceptServiceMarker;
	private Marker destinationServiceMarker;
	/**
	 * Points to the track that new GPS fixes extend; setting it to null makes the next fix start a
	 * new track.
	 */
	private Polyline servicePolyline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// These flags show the screen over the lock screen, turn the display on and keep it on
		// while the service is shown.
		window.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_incoming);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted.
		nm.cancelAll();
		fm = getSupportFragmentManager();
		setUpMapIfNeeded();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(this);

		vgPickup = (ViewGroup) findViewById(R.id.aongoingLLbottompickup);
		vgFinish = (ViewGroup) findViewById(R.id.aongoingLLbottomfinish);
		tvDistance = (TextView) findViewById(R.id.aongoingTVdistance);
		vgDistance = (ViewGroup) findViewById(R.id.aongoingLLdistance);
		tvDate = (TextView) findViewById(R.id.aongoingTVdate);
		tvAddress = (TextView) findViewById(R.id.aongoingTVaddress);
		tvDetails = (TextView) findViewById(R.id.aongoingTVdetails);
		tvDestinationAddress = (TextView) findViewById(R.id.aongoingTVdestinationaddress);
		tvDestinationAddress.setOnClickListener(this);

		btPickup = (Button) findViewById(R.id.aongoingBTpickup);
		btPickup.setOnClickListener(this);
		btFinish = (Button) findViewById(R.id.aongoingBTfinish);
		btFinish.setOnClickListener(this);
		btNavigator = (Button) findViewById(R.id.aongoingBTnavigator);
		btNavigator.setOnClickListener(this);

		// Views and handler are set up first, as updateService writes to the views and a fetch
		// needs the handler.
		onNewIntent(getIntent());
		// Starts the polling chain; each service reply schedules the next fetch.
		checkService();

		ArrayList<Location> incomingLocations= WTService.getLastIncomingLocationList();
		ArrayList<Location> ongoingLocations= WTService.getLastOngoingLocationList();

		// Redraws tracks that WTService recorded: a grey track with the accept marker at its first
		// point, then a green track for the ongoing part.
		if (null != incomingLocations && incomingLocations.size() > 0){
			// Añadimos el marker del punto de aceptación del servicio
			Location firstLocation = incomingLocations.get(0);
			acceptServiceMarker = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(firstLocation.getLatitude(), firstLocation.getLongitude()))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_accept)));

			// Añadimos el polyline del track
			PolylineOptions rectOptions = new PolylineOptions().color(getResources().getColor(R.color.wtgrey));
			for(Location location :  incomingLocations){
				rectOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
			}
			servicePolyline = mMap.addPolyline(rectOptions);
		}
		if (null != ongoingLocations && ongoingLocations.size() > 0){
			PolylineOptions rectOptions = new PolylineOptions().color(getResources().getColor(R.color.wtgreen));
			for(Location location :  ongoingLocations){
				rectOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
			}
			// When both tracks exist the field ends on the green one, so new fixes extend the
			// ongoing track.
			servicePolyline = mMap.addPolyline(rectOptions);
		}
		if (WTService.getTaxiStatus() == TaxiStatus.ONGOING){
			drawDestinationServiceMarker();
		}
	}



	private Runnable checkServiceRunnable = new Runnable() {

		@Override
		public void run() {
			// Makes a single fetch; the reply, not this runnable, schedules the next one.
			NetManager.getInstance(getApplicationContext()).getService(handler.obtainMessage(MESSAGE_WHAT_GET_SERVICE));
		}
	};

	private void checkService() {
		handler.postDelayed(checkServiceRunnable, CHECK_SERVICE_DELAY);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.getBoolean(EXTRA_CANCEL_SERVICE)) {
					alertServiceCanceled();
				}
			}else if (serviceBean != null) {
				updateService(serviceBean);
			}
			else {
				waitDialog.show(fm, null);
				NetManager.getInstance(getApplicationContext()).getService(handler.obtainMessage(MESSAGE_WHAT_GET_SERVICE));
			}
		}
	}

	private void alertServiceCanceled() {
		alertDialog.setErrorText(R.string.dialog_alert_service_canceled);
		// The text is always set, but the alert shows only in the foreground and only once: a
		// shown alert, or one about to be, already has its fragment manager. A cancel that
		// arrives before the screen is in front (an intent always does) is shown by onResume.
		cancelPending = !isInFront;
		if(alertDialog.getFragmentManager() == null && isInFront){
			alertDialog.show(fm, null);
		}
	}

	/**
	 * Puts the new service in the static field but keeps the destination chosen on the previous
	 * one. The incoming bean's own destination is always replaced, with null when no service was
	 * held. After this point serviceBean is the parameter, which is the same object as the field.
	 */
	private void updateService(ServiceBean serviceBean) {
		LocationBean destination = IncomingServiceActivity.serviceBean == null ? null :
			IncomingServiceActivity.serviceBean.getDestination(); //Copiem el destí
		IncomingServiceActivity.serviceBean = serviceBean;
		IncomingServiceActivity.serviceBean.setDestination(destination);
		LocationBean pickupPoint = serviceBean.getPickup();
		LatLng latlngPickup = new LatLng(pickupPoint.getLat(), pickupPoint.getLon());
		if(customerMarker == null){
			customerMarker = mMap.addMarker(new MarkerOptions()
			.position(latlngPickup)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_customer)));
			// Only the first call centers the camera on the pickup at zoom 14; later calls just
			// move the marker.
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latlngPickup));
			mMap.moveCamera(CameraUpdateFactory.zoomTo(14));
		}else{
			customerMarker.setPosition(latlngPickup);
		}
		tvAddress.setText(serviceBean.getPickup().getAddress());
		// The pickup time is shown only for scheduled services that are not yet ongoing.
		if (serviceBean.isScheduled() && serviceBean.getStatus() != ServiceStatus.ONGOING) {
			tvDate.setVisibility(View.VISIBLE);
			tvDate.setText(sdf.format(serviceBean.getDate()));
		}else {
			tvDate.setVisibility(View.GONE);
		}

		UserBean userBean = serviceBean.getUser();
		// Without a user the buttons keep the text they already had.
		if (userBean != null) {
			btPickup.setText(getString(R.string.button_service_pickup) + " " + userBean.getName());
			btFinish.setText(getString(R.string.button_service_finnish) + " " + userBean.getName());
		}

		String details = serviceBean.getDetails();
		if (details == null || "".equals(details)) {
			tvDetails.setVisibility(View.GONE);
		}
		else {
			tvDetails.setText(R.string.Details_);
			tvDetails.append(" " + details);
			tvDetails.setVisibility(View.VISIBLE);
		}

		if (serviceBean.getStatus() == ServiceStatus.CANCEL_USER) {
			alertServiceCanceled();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before replaying a pending cancel, because alertServiceCanceled shows the dialog
		// only when the screen is in front.
		isInFront = true;
		if (cancelPending) {
			alertServiceCanceled();
		}
		setUpMapIfNeeded();
		// Asks for a GPS fix every 5000 ms with no minimum distance between fixes.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0, this);
		if(serviceBean != null){
			// Syncs the taxi status in WTService with the service status; an ongoing service also
			// switches the screen to its ongoing controls.
			switch (serviceBean.getStatus()) {
			case SEARCHING:
			case ASSIGNED:
	        	WTService.setTaxiStatus(TaxiStatus.INCOMING);
				break;
			case ONGOING:
				WTService.setTaxiStatus(TaxiStatus.ONGOING);
				showOngoingOptions();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		isInFront = false;
		// GPS updates stop while the screen is not in front and start again in onResume.
		locationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
	    // Drops the pending poll and any queued messages so the chain of fetches stops with this
	    // screen.
	    handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMap();
		}
	}

	/**
	 * Moves the taxi marker, frames the camera on the taxi and the next target, shows the distance
	 * to that target and extends the track. The target is the pickup point, or the destination
	 * once the service is ongoing and a destination is set.
	 */
	private void updateTaxiMarker(Location myLocation) {
		LatLng mylatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		if(taxiMarker == null){
			taxiMarker = mMap.addMarker(new MarkerOptions()
			.position(mylatLng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));
		}
		else{
			taxiMarker.setPosition(mylatLng);
		}

		if (serviceBean != null) {

			
			//Obtenim la localització del punt de destí
			LocationBean nextPoint = serviceBean.getPickup();
			if (WTService.getTaxiStatus() == TaxiStatus.ONGOING && serviceBean.getDestination() != null) {
				nextPoint = serviceBean.getDestination();
			}

			//Pintem
			double latSouth = nextPoint.getLat();
			double latNorth = myLocation.getLatitude();
			double lonWest = nextPoint.getLon();
			double lonEast = myLocation.getLongitude();

			// Orders the corners for LatLngBounds. With target 41.40, 2.10 and taxi 41.38, 2.17
			// the latitudes swap, giving southwest 41.38, 2.10 and northeast 41.40, 2.17.
			if (latSouth > latNorth) {
				double tmp = latNorth;
				latNorth = latSouth;
				latSouth = tmp;
			}
			if (lonWest > lonEast) {
				double tmp = lonEast;
				lonEast = lonWest;
				lonWest = tmp;
			}
			
			LatLng northeast = new LatLng(latNorth, lonEast);
			LatLng southwest = new LatLng(latSouth, lonWest);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);

			try {
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getInteger(R.integer.map_padding)));
			} catch (Exception e) {
				Log.e("", e.getMessage(),e);
			}

			float[] results = new float[1];
			Location.distanceBetween(nextPoint.getLat(), nextPoint.getLon(), myLocation.getLatitude(), myLocation.getLongitude(), results);
			// distanceBetween gives meters, and the cast truncates, so 1234.7 becomes 1234.
			int distance = (int) results[0];
			tvDistance.setText(Util.distanceText(distance));


			// A new track starts at this fix: grey with the accept marker here while the service
			// is searching or assigned, green once ongoing, and in the default color for any other
			// status.
			if (servicePolyline == null) {
				PolylineOptions rectOptions = new PolylineOptions().add(mylatLng);
				switch (serviceBean.getStatus()) {
				case SEARCHING:
				case ASSIGNED:
					drawAcceptServiceMarker(myLocation);
					rectOptions.color(getResources().getColor(R.color.wtgrey));
					break;
				case ONGOING:
					rectOptions.color(getResources().getColor(R.color.wtgreen));
					break;
				default:
					break;
				}
				servicePolyline = mMap.addPolyline(rectOptions);
			}
			else {
				//Si he canviat de posició, dibuixem
				if (myLastLocation != null && (myLastLocation.getLatitude() != myLocation.getLatitude()
				|| myLastLocation.getLongitude() != myLocation.getLongitude())) {
					List<LatLng> list = servicePolyline.getPoints();
					list.add(mylatLng);
					// getPoints returns a copy, so the longer list must be written back.
					servicePolyline.setPoints(list);
				}
			}
			// The last fix is stored only while a service is held.
			myLastLocation = myLocation;
		}
	}

	private void drawAcceptServiceMarker(Location location){
		LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
		if (acceptServiceMarker == null) {
			acceptServiceMarker = mMap.addMarker(new MarkerOptions()
			.position(latlng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_accept)));
		}
		else{
			acceptServiceMarker.setPosition(latlng);
		}
	}

	/**
	 * Draws the marker only when a service with a destination is held.
	 */
	private void drawDestinationServiceMarker(){
		if(serviceBean != null){
			LocationBean destination = serviceBean.getDestination();
			if(destination != null){
				drawDestinationServiceMarker(destination.getLat(), destination.getLon());
			}
		}
	}

	private void drawDestinationServiceMarker(double latitude, double longitude){
		LatLng latlng = new LatLng(latitude, longitude);

		if (destinationServiceMarker == null) {
			destinationServiceMarker = mMap.addMarker(new MarkerOptions()
			.position(latlng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination)));
		}
		else{
			destinationServiceMarker.setPosition(latlng);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateTaxiMarker(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only before the service is ongoing; it is kept so
		// showOngoingOptions can clear it later.
		if (WTService.getTaxiStatus() != TaxiStatus.ONGOING) {
			this.menu = menu;
			getMenuInflater().inflate(R.menu.menu_ongoing, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response = true;
		switch (item.getItemId()) {
		case R.id.menu_service_waiting:
        	// Sets waiting locally only; a later fetch of an assigned service does not change the
        	// status back to incoming while it is waiting.
        	WTService.setTaxiStatus(TaxiStatus.WAITING);
			break;
		case R.id.menu_service_pickup:
			pickup();
			break;
		case R.id.menu_service_call:
			Intent intCall = new Intent(Intent.ACTION_DIAL);
			// Dials the user's number, or the business's when there is no user.
			UserBean userBean = serviceBean.getUser();
			String tlf = null;
			if (userBean != null) {
				tlf = userBean.getMsisdn();
			}
			else {
				BusinessBean businessBean = serviceBean.getBusiness();
				if (businessBean != null) {
					tlf = businessBean.getMsisdn();
				}
			}
			intCall.setData(Uri.parse("tel:" + tlf));
			startActivity(intCall);
			break;
		case R.id.menu_service_client_notfound:
        	// These requests end the screen when their reply is OK.
        	waitDialog.show(fm, null);
			NetManager.getInstance(getApplicationContext()).clientNotFound(handler.obtainMessage(MESSAGE_WHAT_CLIENT_NOT_FOUND));
			break;
		case R.id.menu_service_cancel:
        	waitDialog.show(fm, null);
			NetManager.getInstance(getApplicationContext()).cancelService(handler.obtainMessage(MESSAGE_WHAT_CANCEL_SERVICE));
			break;
		default:
			response = super.onOptionsItemSelected(item);
			break;
		}
		return response;
	}

	@Override
	public void onBackPressed() {
		//No es pot tornar enrere des d'aquesta pantalla
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MESSAGE_WHAT_ADDRESS_LIST){
			if(msg.obj instanceof List){
				@SuppressWarnings("unchecked")
				List<Address> addresses = (List<Address>) msg.obj;
				destinationListDialog.setAddresses(addresses);
				destinationListDialog.show(fm, null);
			}
		}
		else if(msg.obj instanceof NetResponse){
			NetResponse response = (NetResponse) msg.obj;

			switch (response.getStatus()) {
			case NetResponse.CODE_OK:
				switch (msg.what) {
				case MESSAGE_WHAT_CANCEL_SERVICE:
					finishActivity();
					break;
				case MESSAGE_WHAT_CLIENT_NOT_FOUND:
					finishActivity();
					break;
				case MESSAGE_WHAT_PICKUP:
					WTService.setTaxiStatus(TaxiStatus.ONGOING);
					// After a pickup the service is ongoing, and a null track makes the next fix
					// start a green track; the destination dialog is then opened.
					serviceBean.setStatus(ServiceStatus.ONGOING);
					waitDialog.dismiss();
					showOngoingOptions();
					servicePolyline = null;
					selectDestinationDialog.show(fm, null);
					break;
				case MESSAGE_WHAT_GET_SERVICE:
					if (waitDialog.isAdded()) {
						// Allows state loss, as this reply can come from the background poll after
						// the activity state is saved.
						waitDialog.dismissAllowingStateLoss();
					}
					if (response.getResponseObject() instanceof ServiceBean) {
						ServiceBean serviceBean = (ServiceBean)response.getResponseObject();
						switch (serviceBean.getStatus()) {
						case ASSIGNED:
                        	if(WTService.getTaxiBean().getStatus() != null && WTService.getTaxiBean().getStatus() != TaxiStatus.WAITING){
                        		WTService.setTaxiStatus(TaxiStatus.INCOMING);
                        	}
							updateService(serviceBean);
							break;
						case ONGOING:
                        	WTService.setTaxiStatus(TaxiStatus.ONGOING);
							updateService(serviceBean);
							break;
						// Any other status, or a reply without a service, counts as a cancel.
						default:
							alertServiceCanceled();
							break;
						}
					}
					else {
						alertServiceCanceled();
					}
					// Schedules the next poll 30 seconds after this reply.
					checkService();
					break;
				case MESSAGE_WHAT_FINISH_SERVICE:
					finishActivity();
					break;
				default:
					break;
				}
				break;
			case NetResponse.CODE_SERVICE_NOT_FOUND:
            	// A missing service counts as canceled only while the taxi is not on an ongoing
            	// trip.
            	if (WTService.getTaxiStatus() != TaxiStatus.ONGOING) {
					alertServiceCanceled();
				}
				break;
			case NetResponse.CODE_NET_ERROR:
				waitDialog.dismiss();
				NetErrorToast.show(getApplicationContext());
				// After a network error only the service fetch is retried, after the normal delay.
				switch (msg.what) {
				case MESSAGE_WHAT_GET_SERVICE:
					checkService();
					break;
				default:
					break;
				}
				break;
			default:
				waitDialog.dismiss();
				// Any other status opens the error dialog with that status code.
				errorDialog.setErrorCode(response.getStatus());
				errorDialog.show(fm, null);
				break;
			}
		}
		return true;
	}

	private void finishActivity() {
		// Removes the track from the map and clears the static service, so a new screen fetches
		// the service again; the taxi goes back online.
		if (servicePolyline != null) {
			servicePolyline.remove();
		}
		servicePolyline = null;
		serviceBean = null;
    	WTService.setTaxiStatus(TaxiStatus.ONLINE);
		finish();
	}

	/**
	 * Switches to the ongoing layout. The navigator and distance views appear only when a
	 * destination is set, and the menu is emptied.
	 */
	private void showOngoingOptions() {
		vgPickup.setVisibility(View.GONE);
		tvDate.setVisibility(View.GONE);
		vgFinish.setVisibility(View.VISIBLE);
		LocationBean destination = serviceBean.getDestination();
		if (destination != null) {
			tvDestinationAddress.setText(destination.getAddress());
			drawDestinationServiceMarker(destination.getLat(), destination.getLon());
			btNavigator.setVisibility(View.VISIBLE);
			vgDistance.setVisibility(View.VISIBLE);
		}
		else {
			btNavigator.setVisibility(View.GONE);
			vgDistance.setVisibility(View.GONE);
		}
		if (menu != null) {
			menu.clear();
		}
	}


	/**
	 * Returns null when no service is held.
	 */
	public static ServiceBean getServiceBean() {
		return serviceBean;
	}

	private void pickup() {
		waitDialog.show(fm, null);
		// The reply comes back as MESSAGE_WHAT_PICKUP.
		NetManager.getInstance(getApplicationContext()).beginService(handler.obtainMessage(MESSAGE_WHAT_PICKUP));
	}

	private void finishService(){
		waitDialog.show(fm, null);
		NetManager.getInstance(getApplicationContext()).finishService(handler.obtainMessage(MESSAGE_WHAT_FINISH_SERVICE));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aongoingBTpickup:
			pickup();
			break;
		case R.id.aongoingTVdestinationaddress:
			selectDestinationDialog.show(fm, null);
			break;
		case R.id.aongoingBTfinish:
			finishService();
			break;
		case R.id.aongoingBTnavigator:
			// Navigates to the pickup point, or to the destination once ongoing, with a
			// google.navigation:q=lat,lon URI.
			LocationBean loc = serviceBean.getPickup();
        	if (WTService.getTaxiStatus() == TaxiStatus.ONGOING) {
				loc = serviceBean.getDestination();
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + loc.getLat()+ "," + loc.getLon()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;

		default:
			break;
		}
	}
	public void setDestination(Address address){
		LocationBean destination = new LocationBean(address.getLatitude(), address.getLongitude());
		StringBuilder sb = new StringBuilder();
		sb.append(address.getAddressLine(0));
        if (address.getLocality() != null) {
        	sb.append(", ").append(address.getLocality());
        }
        if (address.getPostalCode() != null) {
        	sb.append(", ").append(address.getPostalCode());
        }
        destination.setAddress(sb.toString());
        serviceBean.setDestination(destination);
        showOngoingOptions();
	}
}
