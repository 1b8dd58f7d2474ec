/*
 * Lists past services in a list fragment that acts as its own adapter. On first creation it asks
 * NetManager for the history and hands it a Message bound to this fragment's Handler.
 * handleMessage stores the returned ArrayList in serviceList and re-attaches the adapter, or it
 * shows a network or coded error dialog. serviceList is the one piece of state the adapter methods
 * share; it is saved to the instance Bundle and restored on recreation, so the request is not
 * repeated. Each row shows the date, the pickup address and icons for card payment, eurotaxi,
 * scheduled, pool and special destination.
 */
package com.alravia.android;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorDialog;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServiceHistoryFragment extends ListFragment implements Handler.Callback, 
																	ListAdapter,
																	AdapterView.OnItemClickListener{
	
	/**
	 * The what code put on the request Message, so handleMessage can recognise the list reply;
	 * this handler serves only this fragment.
	 */
	private static final int NET_CALLBACK_SERVICE_HISTORY_LIST = 1;
	
	/**
	 * Created in onCreate with this fragment as its callback, so replies are handled on the
	 * creating thread, which is the main thread for fragment callbacks.
	 */
	private Handler handler;
	
	/**
	 * One instance of each dialog is kept and shown again for every error, instead of a new one
	 * per reply.
	 */
	private NetErrorDialog netErrorDialog = new NetErrorDialog();
	private ErrorDialog errorDialog = new ErrorDialog();
	private FragmentManager fm;
	
	/**
	 * Null until the first reply or a restore. The adapter methods guard against null, except
	 * getView, which runs only when getCount is above zero.
	 */
	private ArrayList<ServiceBean> serviceList;
	
	/**
	 * Prints day/month/year hours:minutes; a three-letter year still prints in full, since
	 * SimpleDateFormat cuts only a two-letter year to two digits.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		fm = getFragmentManager();
		
		// A fresh start hits the network, and so does a recreation before any reply arrived;
		// otherwise the list saved in onSaveInstanceState is restored instead.
		if (savedInstanceState == null || savedInstanceState.getSerializable("serviceList") == null) {
			// Passing a Message from this handler lets the reply reach handleMessage with the list
			// code in what.
			NetManager.getInstance(this.getActivity()).getServiceHistoryList(
					handler.obtainMessage(NET_CALLBACK_SERVICE_HISTORY_LIST));
		}
		else {
			// The unchecked cast relies on onSaveInstanceState having stored an ArrayList of
			// ServiceBean under the same key.
			serviceList = (ArrayList<ServiceBean>) savedInstanceState.getSerializable("serviceList");
			setListAdapter(this);
		}
	}
	
	/**
	 * Only calls super; passing this makes the list call back into the adapter methods below.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null list is stored when no reply has come yet, and onCreate treats that as a reason
		// to request again.
		outState.putSerializable("serviceList", serviceList);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Messages without a NetResponse, or arriving once the fragment has left its activity, are
		// ignored, and true is returned in every case, so the message always counts as handled.
		if (isAdded() && msg.obj instanceof NetResponse) {
			NetResponse netResponse = (NetResponse) msg.obj;
			Object object = netResponse.getResponseObject();
			switch (netResponse.getStatus()) {
				case NetResponse.CODE_OK:
					switch (msg.what) {
						case NET_CALLBACK_SERVICE_HISTORY_LIST:
							// A response object of any other type is ignored and leaves the
							// current list in place.
							if (object instanceof ArrayList<?>) {
								serviceList = (ArrayList<ServiceBean>) object;
								// Re-attaching is how the list learns of new data, because
								// registerDataSetObserver keeps no observers.
								setListAdapter(this);
							}
							break;
					}
					break;
				
				// network error
				case NetResponse.CODE_NET_ERROR:
					netErrorDialog.show(fm, null);
					break;
					
				default:
					// Every status other than OK or network error reaches here, and its code is
					// handed to the dialog before it is shown.
					errorDialog.setErrorCode(netResponse.getStatus());
					errorDialog.show(fm, null);
					break;
			}
		}
		
		return true;
	}
	
	//------------------------------------------------------------------------------------
	// ListAdapter Methods 
	//------------------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		return serviceList == null ? 0 : serviceList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return serviceList == null ? null : serviceList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Service ids must parse as decimal longs, or Long.parseLong throws NumberFormatException;
		// with hasStableIds false, these ids are not used to track rows across changes.
		return serviceList == null ? 0 : Long.parseLong(serviceList.get(position).getServiceId());
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view below is reset for each position, not only when it is
		// inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_servicehistory, null);
		}
		
		TextView tvDate = (TextView) convertView.findViewById(R.id.rowservicehistoryTVdate);
		TextView tvAddress = (TextView) convertView.findViewById(R.id.rowservicehistoryTVaddress);
		ImageView ivCreditCard = (ImageView) convertView.findViewById(R.id.rowservicehistoryIVcreditcard);		
		ImageView ivEurotaxi = (ImageView) convertView.findViewById(R.id.rowservicehistoryIVeurotaxi);
		ImageView ivScheduled = (ImageView) convertView.findViewById(R.id.rowservicehistoryIVscheduled);
		ImageView ivPool = (ImageView) convertView.findViewById(R.id.rowservicehistoryIVpool);
		ImageView ivSpecialDestination = (ImageView) convertView.findViewById(R.id.rowservicehistoryIVspecialdestination);
				
		// No null guard is needed here, because getView is called only for positions below
		// getCount, which is zero while serviceList is null.
		ServiceBean serviceBean = serviceList.get(position);
		// The tag holds the id string, not the bean.
		convertView.setTag(serviceBean.getServiceId());
		
		Date date = serviceBean.getDate();
		tvDate.setText(sdf.format(date));
		// The size is set in pixels from the dimension resource, which getDimension has already
		// scaled for screen density.
		tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
		
		LocationBean pickupPoint = serviceBean.getPickup();
		tvAddress.setText(pickupPoint.getAddress());
		
		if (serviceBean.isCreditCard()) {
			ivCreditCard.setVisibility(View.VISIBLE);
		}
		else {
			ivCreditCard.setVisibility(View.GONE);
		}
		
		if (serviceBean.isEurotaxi()) {
			ivEurotaxi.setVisibility(View.VISIBLE);
		}
		else {
			ivEurotaxi.setVisibility(View.GONE);
		}
		
		ServiceSpecialDestination sd = serviceBean.getSpecialDestination();
		// Hidden first, as a recycled row may still show the previous row's icon.
		ivSpecialDestination.setVisibility(View.GONE);
		if (sd != null) {
			switch (sd) {
				case AIRPORT:
					ivSpecialDestination.setImageResource(R.drawable.icon_airport);
					ivSpecialDestination.setVisibility(View.VISIBLE);
					break;
					
				case PORT:
					ivSpecialDestination.setImageResource(R.drawable.icon_port);
					ivSpecialDestination.setVisibility(View.VISIBLE);
					break;
					
				case TRAIN_STATION:
					ivSpecialDestination.setImageResource(R.drawable.icon_train);
					ivSpecialDestination.setVisibility(View.VISIBLE);
					break;
					
				default:
					ivSpecialDestination.setVisibility(View.GONE);
					break;				
			}
		}
		
		if (serviceBean.isPool()) {
			ivPool.setVisibility(View.VISIBLE);
		}
		else {
			ivPool.setVisibility(View.GONE);
		}
		
		if (serviceBean.isScheduled()) {
			ivScheduled.setVisibility(View.VISIBLE);
		}
		else {
			ivScheduled.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return serviceList == null || serviceList.size() == 0;
	}
	
	/**
	 * Observers are not kept, so data changes reach the list only when the fragment calls
	 * setListAdapter again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}
	
	@Override
	public boolean areAllItemsEnabled() {

		return true;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	public void onDestroy() {
		// Drops queued reply messages so none is handled after destruction; a reply sent later is
		// still stopped by the isAdded check.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
