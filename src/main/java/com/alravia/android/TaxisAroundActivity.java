/*
 * Shows a map of nearby taxis and stops, and the menu toggles stop range circles and zone polygons
 * on it. Taxi and stop lists are requested through NetManager with messages from the activity's
 * handler. handleMessage processes each reply, redraws the markers and schedules the next request:
 * 15 s later for taxis and 45 s later for stops. Stops are stored in WTService and read back from
 * there by updateStopMarkers, and zones are read from WTService too. The taxi list is saved across
 * recreation so markers appear at once, and onPause drops the handler while onResume builds a new
 * one and restarts both requests.
 */
package com.alravia.android;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.VertexBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorToast;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;

import java.util.ArrayList;

public class TaxisAroundActivity extends ActionBarActivity implements Handler.Callback {
	
	private FragmentManager fm;
	/**
	 * The last drawn list, which onSaveInstanceState saves.
	 */
	private ArrayList<TaxiBean> taxiList;
	private ArrayList<Polygon> polygonZoneList;
	private ArrayList<Circle> rangeCircles;
	/**
	 * drawCircles and drawZones start false and are flipped from the menu. isInFront is true only
	 * between onResume and onPause.
	 */
	private boolean drawCircles, drawZones, isInFront;
	/**
	 * Each array matches its list index for index. A taxi slot stays null when its status has no
	 * icon.
	 */
	private Marker[] taxiMarkers, stopMarkers;
	private WaitDialog waitDialog = new WaitDialog();
	/**
	 * Its button finishes the activity instead of just closing the dialog.
	 */
	private ErrorDialog errorDialog = new FinishErrorDialog();

	/**
	 * A public static class, as the support library shows only fragments it can recreate.
	 */
	public static class FinishErrorDialog extends ErrorDialog {
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	}
	private Handler handler;
	/**
	 * The two what codes tell taxi replies from stop replies in handleMessage.
	 */
	private static final int MESSAGE_WHAT_TAXI_AROUND = 1;
	private static final int MESSAGE_WHAT_STOP_AROUND = 2;
	
	private static final long CHECK_TAXIS_DELAY = 15000l;
	private static final long CHECK_STOPS_DELAY = 45000l;

	private static final String AROUND_TAXILIST = "taxiList";		
	
	private GoogleMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxisaround);
        fm = getSupportFragmentManager();
        setUpMapIfNeeded();
        handler = new Handler(this);
        // On a first start, the wait dialog is shown and both lists are requested at once. After
        // recreation, the saved taxis are redrawn and the requests wait their full delays.
        if(savedInstanceState==null){
    		waitDialog.show(fm, null);
    		refreshTaxiList();
    		refreshStopList();
        }
        else{
        	if(savedInstanceState.getSerializable(AROUND_TAXILIST) instanceof ArrayList<?>)updateTaxiMarkers((ArrayList<TaxiBean>)savedInstanceState.getSerializable(AROUND_TAXILIST));
    		refreshTaxiListDelayed();
    		refreshStopListDelayed();
        }
        // Stops are drawn from whatever list WTService already holds, possibly before any reply.
        updateStopMarkers();
	}
	
	@Override
	protected void onResume() {
		// handleMessage only processes responses while this flag is set, and only those to the
		// current handler. After a pause, replies to earlier requests are dropped and both
		// refreshes start again at once.
		isInFront = true;
		setUpMapIfNeeded();
		// The handler is null only after onPause, so on a first start onCreate's requests are not
		// sent twice.
		if (handler == null) {
			handler = new Handler(this);
			refreshTaxiList();
			refreshStopList();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		isInFront = false;
		// Removes pending delayed refreshes so no request starts while paused. Clearing the field
		// makes the target check in handleMessage drop replies to older messages.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(AROUND_TAXILIST, taxiList);		
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_taxisaround, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_stop_radius:
				// Each toggle redraws its layer, so switching circles off removes them along with
				// a redraw of the markers.
				drawCircles = !drawCircles;
				updateStopMarkers();
				break;
			case R.id.menu_view_zones:
				drawZones = !drawZones;
				updateZones();
				break;
			default:
				consume = false;
				break;
		}
		return consume;
	}
	
	private void setUpMapIfNeeded() {	
        // getMap can return null while the map is not ready, so the call is retried on each
        // resume.
        if (mMap == null) {
        	mMap = ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMap();
        }
        if (mMap != null) {
        	mMap.setMyLocationEnabled(true);
	         // The camera is reset on every call: zoom 12, then centred on WTService's last
	         // location when there is one.
	         mMap.moveCamera(CameraUpdateFactory.zoomTo(12));
	         Location lastLocation = WTService.getLastLocation();
	         if(lastLocation!=null){
	        	 LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				 mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));			 
	         }      
		}
	}
	
	private void refreshTaxiListDelayed(){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				refreshTaxiList();
			}
		};
		// Posted on the current handler, so onPause removes it.
		handler.postDelayed(run, CHECK_TAXIS_DELAY);
	}
	
	private void refreshStopListDelayed(){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				refreshStopList();
			}
		};
		handler.postDelayed(run, CHECK_STOPS_DELAY);
	}
	
	private void refreshTaxiList(){
		// The reply message targets the current handler, and msg.what tells handleMessage which
		// list it carries.
		NetManager.getInstance(getApplicationContext()).getTaxisAround(handler.obtainMessage(MESSAGE_WHAT_TAXI_AROUND));
	}
	
	private void refreshStopList(){
		NetManager.getInstance(getApplicationContext()).getStopList(handler.obtainMessage(MESSAGE_WHAT_STOP_AROUND));
	}
	
	/**
	 * A null list leaves the current markers. Otherwise all old markers are removed and a new set
	 * is built.
	 */
	private void updateTaxiMarkers(ArrayList<TaxiBean> list){
		if (list != null) {
			taxiList = list;
			if(taxiMarkers!=null){
				for(Marker m: taxiMarkers){
					if(m!=null)m.remove();
				}
			}
			taxiMarkers = new Marker[list.size()];
			for (int i=0; i<list.size(); i++) {
				TaxiBean taxiBean = list.get(i);
				LocationBean lb = taxiBean.getLocation();
				LatLng taxiLatLng = new LatLng(lb.getLat(), lb.getLon());
				// A markerId of 0 means no marker, so OFFLINE, WAITING and any other unlisted
				// status leave a null slot.
				int markerId = 0;
				switch(taxiBean.getStatus()){
				case BUSY:
					markerId = R.drawable.marker_taxi_busy;
					break;
				case INCOMING:
					markerId = R.drawable.marker_taxi_inco;
					break;
				case OFFLINE:
					//Asi no aparecen los fuera de linea
					break;
				case ONGOING:
					markerId = R.drawable.marker_taxi_ongo;
					break;
				case ONLINE:
					markerId = R.drawable.marker_taxi_on;
					break;
				case WAITING:
					break;
				default:
					break;					
				}
				if(markerId!=0) {
					taxiMarkers[i] = mMap.addMarker(new MarkerOptions().position(taxiLatLng).icon(BitmapDescriptorFactory.fromResource(markerId)));
				}
			}
		}
	}
	
	private void updateStopMarkers(){
		if(stopMarkers!=null){
			for(Marker m: stopMarkers){
				if(m!=null)m.remove();
			}
		}
		// Circles are always removed because drawCircles may have been switched off.
		if(rangeCircles!=null){
			for(Circle c:rangeCircles){
				c.remove();
			}
		}
		ArrayList<StopBean> stopList = WTService.getStopList();
		if(stopList!=null){
			stopMarkers = new Marker[stopList.size()];
			rangeCircles = new ArrayList<Circle>();
			for (int i=0; i<stopList.size(); i++) {
				StopBean stopBean = stopList.get(i);
				LocationBean location = stopBean.getLocation();
				LatLng stopLatLng = new LatLng(location.getLat(), location.getLon());
				int markerIcon;
				// Values 0 to 5 each have their own icon, and any other value uses
				// marker_stop_more.
				switch(stopBean.getNum()){
					case 0:
						markerIcon = R.drawable.marker_stop;
						break;
					case 1:
						markerIcon = R.drawable.marker_stop_1;
						break;
					case 2:
						markerIcon = R.drawable.marker_stop_2;
						break;
					case 3:
						markerIcon = R.drawable.marker_stop_3;
						break;
					case 4:
						markerIcon = R.drawable.marker_stop_4;
						break;
					case 5:
						markerIcon = R.drawable.marker_stop_5;
						break;
					default:
						markerIcon = R.drawable.marker_stop_more;
						break;
				}
				stopMarkers[i] = mMap.addMarker(new MarkerOptions().position(stopLatLng).icon(BitmapDescriptorFactory.fromResource(markerIcon)));
				int range = stopBean.getRange();
				// A circle is drawn only when circles are toggled on and the range is positive.
				// The Maps API reads the radius in meters.
				if(drawCircles&&range>0){
					CircleOptions options = new CircleOptions();
					options.center(stopLatLng);
					options.fillColor(getResources().getColor(R.color.wtblue_transparent));
					options.strokeColor(getResources().getColor(R.color.wtblue_transparent));
					options.strokeWidth(0);
					options.radius(range);
					rangeCircles.add(mMap.addCircle(options));
				}
			}
		}
	}
	
	private void updateZones(){
		// Old polygons are always removed, so switching zones off clears them.
		if(polygonZoneList!=null){
			for(Polygon p: polygonZoneList){
				if(p!=null)p.remove();
			}
		}
		if(drawZones){
			ArrayList<ZoneBean> zoneList = WTService.getZoneList();
			if(zoneList!=null){
				polygonZoneList = new ArrayList<Polygon>();
				for(ZoneBean zoneBean: zoneList){
					PolygonOptions pOpt = new PolygonOptions();
					ArrayList<VertexBean> list = zoneBean.getVertexList();
					pOpt.strokeWidth(2);
					// The zone colour's RGB is kept, with alpha 64 of 255 for the fill and 172 for
					// the stroke. For example, "#FF0000" gives a fill of 0x40FF0000 and a stroke
					// of 0xACFF0000.
					int color = Color.parseColor(zoneBean.getColor());
					color = Color.argb(64, Color.red(color), Color.green(color), Color.blue(color));
					pOpt.fillColor(color);
					color = Color.argb(172, Color.red(color), Color.green(color), Color.blue(color));
					pOpt.strokeColor(color);				
					for(VertexBean vertexBean: list){
						pOpt.add(new LatLng(vertexBean.getLat(),vertexBean.getLng()));
					}
					polygonZoneList.add(mMap.addPolygon(pOpt));
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean response = false;
		// Replies arriving while paused, or addressed to a handler dropped in onPause, are
		// ignored.
		if(isInFront && msg.getTarget() == handler){
			if(msg.obj instanceof NetResponse){
				NetResponse res = (NetResponse)msg.obj;
				switch(res.getStatus()){
					case NetResponse.CODE_OK:
		        		switch(msg.what){
		        			case MESSAGE_WHAT_TAXI_AROUND:
		        				// The next request is scheduled before the reply is checked, so
		        				// polling continues even if the object is not a list.
		        				refreshTaxiListDelayed();
		        				if(res.getResponseObject() instanceof ArrayList<?>){
		        					ArrayList<TaxiBean> list = (ArrayList<TaxiBean>)res.getResponseObject();
		        					updateTaxiMarkers(list);
		        				}
								if(waitDialog.isAdded())waitDialog.dismiss();
		        				break;
		        			case MESSAGE_WHAT_STOP_AROUND:
		        				refreshStopListDelayed();
		        				if(res.getResponseObject() instanceof ArrayList<?>){
		        					ArrayList<StopBean> list = (ArrayList<StopBean>)res.getResponseObject();
		        					// Stored before redrawing because updateStopMarkers reads the
		        					// list from WTService.
		        					WTService.setStopList(list);
		        					updateStopMarkers();
		        				}
								if(waitDialog.isAdded())waitDialog.dismiss();
		        				break;
		        			default:
		        				break;
		        		}
						break;
		        	// A network error shows a toast and still schedules the next request of the
		        	// same kind.
		        	case NetResponse.CODE_NET_ERROR:
		        		if(waitDialog.isAdded())waitDialog.dismiss();
		        		NetErrorToast.show(getApplicationContext());
		        		switch(msg.what){
		        			case MESSAGE_WHAT_TAXI_AROUND:
		        				refreshTaxiListDelayed();
		        				break;
		        			case MESSAGE_WHAT_STOP_AROUND:
		        				refreshStopListDelayed();
		        				break;
		        			default:
		        				break;
		        		}
		        		break;
		        	default:
		        		// Any other status stops polling for this list, since no request is
		        		// rescheduled, and the error dialog finishes the activity when its button
		        		// is pressed.
		        		if(waitDialog.isAdded())waitDialog.dismiss();
		        		errorDialog.setErrorCode(res.getStatus());
		        		// Both first requests can fail: the second reply finds the dialog shown, or
		        		// about to be (show sets its fragment manager at once, isAdded only later).
		        		if(errorDialog.getFragmentManager() == null)errorDialog.show(fm, null);
		        		break;
				}
				// True only when the message carried a NetResponse and was handled here.
				response = true;
			}
		}
		return response;
	}
}
