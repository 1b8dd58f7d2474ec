/*
 * Shows the taxi's current status as a full-screen coloured panel, and a tap on it toggles the
 * status. onResume opens the incoming-service screen when a service is pending. It then either
 * shows a non-cancelable GPS error dialog or starts WTService and begins a polling loop. The loop,
 * checkGpsAndServer, reads static state from WTService and PushConnection, redraws the panel,
 * shows or dismisses the alert dialog and queues a message that brings it back through
 * handleMessage five seconds later. onPause drops queued messages, so the loop stops until the
 * next resume. drawStatus and the two changeStatusData overloads turn a TaxiStatus into a
 * background colour and texts.
 */
package com.alravia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.UserBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.GpsServerAlertDialog;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.PushConnection;
import com.alravia.android.service.WTService;

import java.util.ArrayList;

/**Un Fragment para mostrar el estado del taxi.
 * En el metodo onResume, comprueba si el GPS esta activado; si no lo esta, muestra un dialogo que lleva a los ajustes de ubicacion.
 * Si lo esta, arranca el servicio y comprueba periodicamente el GPS y la conexion al servidor.
 * Al tocar el layout del Fragment se cambia el estado del taxi.*/
public class TaxiStatusFragment extends Fragment implements View.OnClickListener, Handler.Callback {

	private Handler handler;
	private View view;
	private TextView tvStatus, tvSubstatus, tvUserName, tvStatusHelp, tvZone, tvZonePos;
	private ViewGroup vgZone;
	private Typeface font;
	private FragmentManager fm;
	/**
	 * One dialog instance lives as long as the fragment, so the isAdded and isClosedByUser checks
	 * made on every poll all refer to the same dialog.
	 */
	private GpsServerAlertDialog gpsServerAlertDialog = new GpsServerAlertDialog();

    /**
     * Delay in milliseconds between two runs of checkGpsAndServer.
     */
    private static final long POLLING_CHECK_GPS_AND_SERVER = 5000l;
	
	public TaxiStatusFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Loaded here because onCreateView, which runs after onCreate, applies it to the status
        // text.
        font = Typeface.createFromAsset(getActivity().getAssets(),"fonts/LiberationSans-Bold.ttf");
        // The fragment is the handler's callback, so every message sent to it ends in
        // handleMessage and reruns the GPS and server check.
        handler = new Handler(this);
        fm = getFragmentManager();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER );
        // A pending service reopens the incoming-service screen on each resume, and the GPS check
        // below still runs afterwards.
        if(IncomingServiceActivity.getServiceBean()!=null){
        	Intent intentIncoming = new Intent(getActivity(),IncomingServiceActivity.class);
    		startActivity(intentIncoming);
        }
        // Without GPS the service is not started and no polling begins. The dialog's button opens
        // the location settings, and coming back calls onResume again, which repeats this check.
        if(!gpsEnabled){
        	ErrorDialog errorDialog = new GpsErrorDialog();
        	errorDialog.setErrorText(R.string.error_gps);
        	errorDialog.setCancelable(false);
        	errorDialog.show(fm, null);
        }
        else{
    		Intent intent = new Intent(getActivity(), WTService.class);
    		getActivity().startService(intent);    
        	// Starts the polling loop, which keeps going until onPause removes the queued message.
        	checkGpsAndServer();
        }
	}
	
	@Override
	public void onPause() {
		//Elimina cualquier mensaje encolado
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_taxi_status, container, false);
		// The root view is the tap target, and onClick acts only when the clicked view's id is
		// R.id.ftaxistatus.
		view.setOnClickListener(this);
		tvStatus = (TextView)view.findViewById(R.id.ftaxistatusTVstatus);
		tvStatus.setTypeface(font);
		tvSubstatus = (TextView)view.findViewById(R.id.ftaxistatusTVsubstatus);
		tvUserName = (TextView)view.findViewById(R.id.ftaxistatusTVusername);
		tvStatusHelp = (TextView)view.findViewById(R.id.ftaxistatusTVstatushelp);
		vgZone = (ViewGroup)view.findViewById(R.id.ftaxistatusVGzone);
		tvZone = (TextView)view.findViewById(R.id.ftaxistatusTVzone);
		tvZonePos = (TextView)view.findViewById(R.id.ftaxistatusTVzonepos);
		return view;
	}
	
	/**Comprueba si el GPS y la conexion al servidor estan operativos. En caso de no estarlo, se carga un dialogo indicando el cambio de estado.<br>Este metodo se llama a si mismo de forma periodica para comprobar si estos estados cambian.
	 * @see #POLLING_CHECK_GPS_AND_SERVER*/
	private void checkGpsAndServer(){
    	boolean gpsError = false, serverError = false;
		Location lastLocation = WTService.getLastLocation();
    	// GPS counts as failing when WTService has no location yet or its last notification is
    	// more than 90 seconds old. For example, a notification 100000 ms ago sets gpsError to
    	// true.
    	if(lastLocation==null||(System.currentTimeMillis()-WTService.getLastNotificationTime())>90000L){
    		gpsError = true;
    	}
    	if(!PushConnection.isConnected()){
    		serverError = true;
    	}
   		// The dialog receives both flags on every poll, whether or not it is currently shown.
   		gpsServerAlertDialog.update(gpsError, serverError);
    	// When both work, the panel shows WTService's status and any open alert is dismissed.
    	if(!gpsError&&!serverError){
    		drawStatus(WTService.getTaxiStatus());
    		if(gpsServerAlertDialog.isAdded()){
    			gpsServerAlertDialog.dismiss();
    		}
    	}
    	else{
    		// Polling does not reopen an alert the user has closed, but the panel still switches
    		// to the GPS-off look; a tap can reopen it through onClick.
    		if(!gpsServerAlertDialog.isClosedByUser()){
    			if(!gpsServerAlertDialog.isAdded())gpsServerAlertDialog.show(fm, "gpsServerAlertDialog");
    		}
    		// A server failure and a GPS failure both get the same GPS-off texts.
    		changeStatusData(R.color.color_gps_off, R.string.status_gps_off, R.string.substatus_gps_off, R.string.statushelp_gps_off, "");
    		// Forced visible here because drawStatus, which otherwise sets this visibility, is not
    		// called on this path.
    		tvSubstatus.setVisibility(View.VISIBLE);
    	}
    	//Zona
    	ZoneBean zoneBean = WTService.getZoneBean();
    	if(zoneBean!=null){
    		tvZone.setText(zoneBean.getName());
    		vgZone.setVisibility(View.VISIBLE);
    		ArrayList<TaxiBean> list = zoneBean.getTaxis();
        	// The position is the 1-based index of this taxi's id in the zone list, so index 2 of
        	// 5 shows "3/5". With no own taxi it shows "1/5", and an id not in the list gives
        	// size+1, such as "6/5".
        	if(list!=null&&list.size()>0){
        		int pos = 1;
        		TaxiBean myTb = WTService.getTaxiBean();
        		if(myTb!=null){
            		for(TaxiBean taxiBean : list) {
    					if(taxiBean.getId().equals(myTb.getId()))break;
    					pos++;
            		}
        		}
            	tvZonePos.setText(pos+"/"+list.size());
        	}
    		else{
        		tvZonePos.setText("");
    		}
    	}
    	else{
    		vgZone.setVisibility(View.GONE);
    	}
		// An empty message is enough, since handleMessage ignores its contents.
		handler.sendMessageDelayed(handler.obtainMessage(), POLLING_CHECK_GPS_AND_SERVER);
    }

	/**
	 * Metodo que se invoca cuando se hace click sobre la vista del Fragment. Si hay alerta de GPS o servidor, la muestra; si no, cambia el estado. <br>
	 * -  Si estaba en BUSY, OFFLINE u ONGOING, pasa al estado ONLINE. <br>
	 * -  Si estaba en ONLINE, pasa al estado BUSY.
	 */
	@Override
	public void onClick(View v) {		
		switch(v.getId()){
			case R.id.ftaxistatus:
		        // While the alert can be shown, a tap reopens it instead of changing the status.
		        if(gpsServerAlertDialog.isShowable()){
		        	gpsServerAlertDialog.show(fm, "gpsServerAlertDialog");
		        }
		        else{
					// A tap leaves INCOMING, WAITING and STOP unchanged.
					switch(WTService.getTaxiStatus()){
					case BUSY:							
						changeStatus(TaxiStatus.ONLINE);
						break;
					case OFFLINE:
						changeStatus(TaxiStatus.ONLINE);
						break;
					case ONGOING:
						changeStatus(TaxiStatus.ONLINE);
						break;
					case ONLINE:
						changeStatus(TaxiStatus.BUSY);
						break;
					default:
						break;
					}	        	
		        }
				break;
			default:				
				break;
		}
	}

	/**
	 * Stores the status in WTService and then redraws at once, without waiting for the next poll.
	 */
	private void changeStatus(TaxiStatus status){
		WTService.setTaxiStatus(status);
		drawStatus(status);
	}
	
	/**
	 * A null status keeps the current texts, but the three optional views are still shown or
	 * hidden according to them.
	 */
	private void drawStatus(TaxiStatus status){
		if(status!=null){
			switch(status){
				case BUSY:
					changeStatusData(R.color.color_busy, R.string.status_busy, R.string.substatus_busy, R.string.statushelp_busy, "");
					break;
				case INCOMING:
					changeStatusData(R.color.color_incoming, R.string.status_incoming, R.string.substatus_incoming, R.string.statushelp_incoming, "");
					break;
				case OFFLINE:
					changeStatusData(R.color.color_offline, R.string.status_offline, R.string.substatus_offline, R.string.statushelp_offline, "");					
					break;
				case ONGOING:
					// The user name comes from the pending service's user and stays blank when the
					// service or the user is missing.
					String userName = "";
					ServiceBean serviceBean = IncomingServiceActivity.getServiceBean();
					if(serviceBean!=null){
						UserBean userBean = serviceBean.getUser();
						if(userBean!=null){
							userName = userBean.getName();
						}
					}
					changeStatusData(R.color.color_ongoing, R.string.status_ongoing, R.string.substatus_ongoing, R.string.statushelp_ongoing, userName);
					break;
				case ONLINE:
					changeStatusData(R.color.color_online, R.string.status_online, R.string.substatus_online, R.string.statushelp_online, "");
					break;
				case WAITING:
					changeStatusData(R.color.color_waiting, R.string.status_waiting, R.string.substatus_waiting, R.string.statushelp_waiting, "");
					break;
				case STOP:
					// With a known stop, the substatus shows the stop's name and address and the
					// help text shows this taxi's queue position, counted as in the zone block. If
					// the stop has no taxi list, nothing is redrawn, and the break inside the if
					// keeps the generic stop texts from being applied.
					StopBean stop = WTService.getStopBean();
					if(stop!=null){
						ArrayList<TaxiBean> list = stop.getTaxis();
						if(list!=null){
							int pos = 1;
							TaxiBean myTb = WTService.getTaxiBean();
							if(myTb!=null){
								for(TaxiBean taxiBean : list) {
									if(taxiBean.getId().equals(myTb.getId()))break;
									pos++;
								}
							}
							changeStatusData(R.color.color_stop, R.string.status_stop, stop.getName()+" ("+stop.getLocation().getAddress()+")", pos+"/"+list.size(), "");
						}
						break;
					}
					changeStatusData(R.color.color_stop, R.string.status_stop, R.string.substatus_stop, R.string.statushelp_stop, "");
					break;
				default:				
					break;
			}
		}
		// A view is hidden when its text is empty; only ONGOING passes a non-empty user name.
		if("".equals(tvSubstatus.getText())){
			tvSubstatus.setVisibility(View.GONE);
		}
		else{
			tvSubstatus.setVisibility(View.VISIBLE);
		}
		if("".equals(tvStatusHelp.getText())){
			tvStatusHelp.setVisibility(View.GONE);
		}
		else{
			tvStatusHelp.setVisibility(View.VISIBLE);
		}
		if("".equals(tvUserName.getText())){
			tvUserName.setVisibility(View.GONE);
		}
		else{
			tvUserName.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Overload for fixed texts given as resource ids.
	 */
	private void changeStatusData(int colorId,int statusId,int substatusId, int statushelpId, String userName){
		view.setBackgroundColor(getActivity().getResources().getColor(colorId));
		tvStatus.setText(statusId);
		tvSubstatus.setText(substatusId);
		tvStatusHelp.setText(statushelpId);
		tvUserName.setText(userName);
	}
	
	/**
	 * Overload for texts computed at run time, such as the stop name and queue position.
	 */
	private void changeStatusData(int colorId,int statusId,String substatus, String statushelp, String userName){
		view.setBackgroundColor(getActivity().getResources().getColor(colorId));
		tvStatus.setText(statusId);
		tvSubstatus.setText(substatus);
		tvStatusHelp.setText(statushelp);
		tvUserName.setText(userName);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each message reruns the check, which queues the next message and so keeps the loop
		// going.
		checkGpsAndServer();
		return true;
	}

	/**
	 * Opens the location settings. A public static class, as the support library shows only
	 * fragments it can recreate.
	 */
	public static class GpsErrorDialog extends ErrorDialog {
		@Override
		public void onClick(View v) {
			// Opens the system location settings and closes the dialog. GPS is checked again only
			// when the fragment resumes.
			Intent gpsOptionsIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
			startActivity(gpsOptionsIntent);
			dismiss();
		}
	}
}
