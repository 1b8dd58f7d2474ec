/*
 * Lists the services in the pool, reading them from WTService.getPoolList() instead of the
 * network. The list is reloaded each time the fragment resumes, and once more three seconds after
 * creation through a Runnable posted on a Handler that onDestroy clears. The fragment is its own
 * adapter over serviceList. Each row's tag holds its ServiceBean, so a tap can pass that bean to
 * NewServiceActivity.
 */
package com.alravia.android;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.android.bean.ServiceBean;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.service.WTService;

import java.io.Serializable;
import java.util.ArrayList;

public class ServicePoolFragment extends ListFragment implements ListAdapter, AdapterView.OnItemClickListener {

	/**
	 * Delay in milliseconds before the single reload after creation; 3000 is three seconds.
	 */
	private static final long CHECK_POOL_DELAYED = 3000;
	/**
	 * Replaced on each reload; if getPoolList returns null, the guarded adapter methods report an
	 * empty list.
	 */
	private ArrayList<ServiceBean> serviceList;
	/**
	 * Built when the fields are initialised, on the creating thread, so its Runnable runs on the
	 * main thread and may touch views.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Posted from onCreate, so this reload fires three seconds later even if onResume has
		// loaded the list in the meantime; it is not posted again.
		checkPoolListDelayed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here keeps the list current on return from another screen, such as
		// NewServiceActivity opened by a tap.
		serviceList = WTService.getPoolList();
		setListAdapter(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// ListFragment shows this text in place of the list while getCount is zero.
		setEmptyText(getResources().getString(R.string.empty_pool));
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void checkPoolListDelayed() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				serviceList = WTService.getPoolList();
				// Re-attaching makes the list query the adapter again, since no DataSetObserver is
				// kept.
				setListAdapter(ServicePoolFragment.this);
				
			}
		}, CHECK_POOL_DELAYED);
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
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
		// Ids must parse as decimal longs, or Long.parseLong throws NumberFormatException.
		return serviceList == null ? 0 : Long.parseLong(serviceList.get(position).getServiceId());
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_service_pool, null);
		}
		
		TextView tvAddress = (TextView) convertView.findViewById(R.id.rowservicepoolTVaddress);
		ImageView ivScheduled = (ImageView) convertView.findViewById(R.id.rowservicepoolIVscheduled);
		ImageView ivCreditCard = (ImageView) convertView.findViewById(R.id.rowservicepoolIVcreditcard);
		ImageView ivEurotaxi = (ImageView) convertView.findViewById(R.id.rowservicepoolIVeurotaxi);
		ImageView ivSpecialDestination = (ImageView) convertView.findViewById(R.id.rowservicepoolIVspecialdestination);		
				
		ServiceBean serviceBean = serviceList.get(position);
		// The whole bean goes in the tag because onListItemClick reads it back from the clicked
		// row view.
		convertView.setTag(serviceBean);
		
		tvAddress.setText(serviceBean.getPickup().getAddress());
		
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
	 * Observers are not kept, so new data is shown only by calling setListAdapter again.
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

	/**
	 * Left empty; ListFragment delivers taps to onListItemClick instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), NewServiceActivity.class);
		// The cast needs the tag set in getView to be Serializable at run time; the bean reaches
		// NewServiceActivity under the key serviceBean.
		intent.putExtra("serviceBean",(Serializable) v.getTag());
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		// Cancels the pending delayed reload so it cannot run against a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
