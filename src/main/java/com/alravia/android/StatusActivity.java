/*
 * Runs the status screen and its options menu, whose optional entries are shown or not from data
 * held by WTService, and opens the other screens. Closing the app or the session stops the service
 * and asks NetManager to log out, passing a message from this activity's handler. When any reply
 * to that message arrives, handleMessage finishes the activity. An intent carrying
 * EXTRA_PUSH_CONNECTION_DENIED shows CloseAppErrorDialog, whose button calls closeApp(true). Each
 * resume checks Google Play services and shows its error dialog when one is available.
 */
package com.alravia.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.enu.TaxiRegisterStatus;
import com.alravia.android.net.NetManager;
import com.alravia.android.service.WTService;

import java.util.ArrayList;

public class StatusActivity extends ActionBarActivity implements Handler.Callback, View.OnClickListener{

	/**
	 * Extra key read by onNewIntent; a true value makes the activity show errorDialog.
	 */
	public static final String EXTRA_PUSH_CONNECTION_DENIED = "push";
	/**
	 * Shared with TaxiInfoFragment, which starts ProfileActivity on this activity so the result
	 * comes back to onActivityResult under this code.
	 */
	public final static int PROFILE_ACTIVITY_REQUEST = 1;
	
	
	private FragmentManager fm;
	/**
	 * Shown only by closeApp and never dismissed here; it stays up until handleMessage calls
	 * finish().
	 */
	private WaitDialog waitDialog = new WaitDialog();
	private Handler handler;
	/**
	 * One instance reused for every push intent, so onNewIntent can check whether it is already
	 * showing before calling show again.
	 */
	private ErrorDialog errorDialog = new CloseAppErrorDialog();

	/**
	 * A public static class, as the support library shows only fragments it can recreate.
	 */
	public static class CloseAppErrorDialog extends ErrorDialog {
		@Override
		public void onClick(View v) {
			((StatusActivity) getActivity()).closeApp(true);
			super.onClick(v);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_status);
		
		fm = getSupportFragmentManager();
		// Every message this handler delivers goes to handleMessage, which ends the activity
		// whatever the message holds.
		handler = new Handler(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null){
			Bundle bundle = intent.getExtras();
			if (bundle != null){
				// getBoolean returns false when the key is absent, so an intent without this extra
				// shows nothing.
				boolean push = bundle.getBoolean(EXTRA_PUSH_CONNECTION_DENIED);
				if (push){
					TaxiBean taxiBean = WTService.getTaxiBean();
					// A null taxi bean falls through to the generic push-connection text.
					if (taxiBean != null && taxiBean.getRegisterStatus() == TaxiRegisterStatus.INCOMPLETE){
						errorDialog.setErrorText(R.string.error_incompleted_register);
					}
					else{
						errorDialog.setErrorText(R.string.error_push_connection);						
					}
					
					// A second intent finds the dialog shown, or about to be: show sets its
					// fragment manager at once, isAdded only later.
					if (errorDialog.getFragmentManager() == null) {
						errorDialog.show(fm, null);
					}
				}
			}
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (available) {
		case ConnectionResult.SUCCESS:
			break;
		default:
            // getErrorDialog can return null, hence the check below; because this runs on every
            // resume, the dialog can appear again each time the screen returns.
            Dialog d = GooglePlayServicesUtil.getErrorDialog(available, this, 0);
			if (d != null){
				d.show();
			}
		}           
        super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending logout reply, so handleMessage cannot call finish() on a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch (requestCode) {
		case PROFILE_ACTIVITY_REQUEST:
			// RESULT_CLOSE_SESSION from the profile screen ends the session. Unlike closeApp, no
			// wait dialog is shown.
			if (resultCode == ProfileActivity.RESULT_CLOSE_SESSION){
				closeSession();
			}
			break;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_status, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Items are only switched to visible here, never hidden, so their starting state is
		// whatever menu_status declares.
		BusinessBean businessBean = WTService.getBusinessBean();
		if (businessBean != null && businessBean.isPool()){
			menu.findItem(R.id.menu_service_pool).setVisible(true);
		}
		
		ArrayList<ZoneBean> zones = WTService.getZoneList();
		if (zones != null && !zones.isEmpty()){
			menu.findItem(R.id.menu_zone_list).setVisible(true);
		}
		
		ArrayList<StopBean> stops = WTService.getStopList();
		if (stops != null && !stops.isEmpty()){
			menu.findItem(R.id.menu_stop_list).setVisible(true);
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; only the message item and unknown ids take the value
		// returned by super.
		boolean retorno = true;
		switch (item.getItemId()){
			case R.id.menu_taxisaround:
				startActivity(new Intent(this, TaxisAroundActivity.class));
				break;			
			case R.id.menu_profile:
				startActivityForResult(new Intent(this, ProfileActivity.class), PROFILE_ACTIVITY_REQUEST);
				break;
			case R.id.menu_service_scheduled:
				startActivity(new Intent(this, ServiceScheduledActivity.class));
				break;
			case R.id.menu_service_pool:
				startActivity(new Intent(this, ServicePoolActivity.class));
				break;
			case R.id.menu_zone_list:
				startActivity(new Intent(this, ZoneListActivity.class));
				break;
			case R.id.menu_stop_list:
				startActivity(new Intent(this, StopListActivity.class));
				break;
			case R.id.menu_help:				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.menu_help));
				startActivity(emailIntent);
				break;				
			case R.id.menu_share:				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.share_subject));				
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text));
				startActivity(sendIntent);
				break;			
			case R.id.menu_close_app:
				closeApp(false);
				break;
			case R.id.menu_message:
				startActivity(new Intent(this, MessageListActivity.class));
				// falls through to the default handling
			default:
				retorno = super.onOptionsItemSelected(item);
		}
		
		return retorno;
	}

	public void closeApp(boolean forceCheckIn){
		// Stops the service, then shows the wait dialog and sends the logout. The reply reaches
		// handleMessage, which finishes the activity.
		WTService.stopServiceByIntent(this);
		
		waitDialog.show(fm, null);
		NetManager.getInstance(this).logout(handler.obtainMessage(), forceCheckIn);	
	}
	
	private void closeSession(){
		WTService.stopServiceByIntent(this);
		
		// Always forces check-in, like the dialog path, but leaves the screen without a wait
		// dialog until the reply arrives.
		NetManager.getInstance(this).logout(handler.obtainMessage(), true);	
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The reply is not inspected, so success and failure of the logout both close the screen.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
		}
	}
	
	
}
