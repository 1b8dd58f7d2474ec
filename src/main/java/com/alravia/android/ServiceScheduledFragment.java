/*
 * Lists scheduled services and keeps the list current by polling NetManager once a minute. Each
 * request carries a Message from this fragment's Handler. handleMessage stores an ArrayList reply
 * in serviceList and re-attaches the adapter. On success or a network error it also posts the next
 * request sixty seconds later, so polling goes on until onDestroy clears the handler, while other
 * error codes show a dialog and schedule nothing more. Rows show a full date or a short time
 * depending on how near the service is, the part of the pickup address that begins at five digits,
 * payment and destination icons, and a stop name looked up in WTService's stop list.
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
import com.alravia.android.bean.StopBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorToast;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceScheduledFragment extends ListFragment implements Handler.Callback, 
																	ListAdapter,
																	AdapterView.OnItemClickListener{
	private static final int NET_CALLBACK_SERVICE_SCHEDULED_LIST = 1;
	/**
	 * Group 2 takes five digits and everything up to the next comma. The greedy leading (.)* makes
	 * it start at the last place where five digits begin, so "x, 12345 y, z" gives "12345 y" and
	 * "a 123456 b" gives "23456 b".
	 */
	private static final String ADDRESS_REG_EXP = "(.)*(\\d{5}[^,]*)(.)*";
	/**
	 * Sixty thousand milliseconds, one minute, between a reply and the next request.
	 */
	private static final long SERVICE_SCHEDULED_CHECK_DELAY = 1000 * 60;
	/**
	 * 4 h in milliseconds.
	 */
	private static final long MILLIS_TO_RESUME_DATE = 1000 * 60 * 60 * 4;
	
	private Handler handler;
	private FragmentManager fm;
	/**
	 * Null until the first reply; a restored list may also be null when the state was saved before
	 * any reply.
	 */
	private ArrayList<ServiceBean> serviceList;
	/**
	 * Read once in onCreate and used only to turn a row's stop id into a name.
	 */
	private ArrayList<StopBean> stopList;
	private ErrorDialog errorDialog = new ErrorDialog();
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy HH:mm");
	/**
	 * Compiled once and reused by every getView call instead of once per row.
	 */
	private Pattern p = Pattern.compile(ADDRESS_REG_EXP);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		fm = getFragmentManager();
		
		// Any saved state restores the list, even a null one, and makes no immediate request.
		if (savedInstanceState == null) {
			NetManager.getInstance(this.getActivity()).getServiceScheduledList(
					handler.obtainMessage(NET_CALLBACK_SERVICE_SCHEDULED_LIST));
		}
		else {
			serviceList = (ArrayList<ServiceBean>) savedInstanceState.getSerializable("serviceList");
			setListAdapter(this);
			// The restored list is refreshed a minute later, as a reply would have scheduled.
			refreshListDelayed();
		}
		
		// getView only reads this list, so a null result just leaves stop names unfilled.
		stopList = WTService.getStopList();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyText(getResources().getString(R.string.empty_scheduled_list));
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("serviceList", serviceList);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Replies that arrive once the fragment has left its activity are dropped.
		if (isAdded() && msg.obj instanceof NetResponse) {
			NetResponse netResponse = (NetResponse) msg.obj;
			Object object = netResponse.getResponseObject();
			switch (netResponse.getStatus()) {
				case NetResponse.CODE_OK:
					switch (msg.what) {
						case NET_CALLBACK_SERVICE_SCHEDULED_LIST:
							// A response object of another type is ignored, but the next poll is
							// still scheduled.
							if (object instanceof ArrayList<?>) {
								serviceList = (ArrayList<ServiceBean>) object;
								setListAdapter(this);
							}
							refreshListDelayed();
							break;
					}
					break;
				
				// network error
				case NetResponse.CODE_NET_ERROR:
					// A network failure on the list request still schedules a retry a minute
					// later, so polling carries on through outages.
					switch (msg.what) {
						case NET_CALLBACK_SERVICE_SCHEDULED_LIST:
							refreshListDelayed();
							break;
					}					
					NetErrorToast.show(getActivity());
					break;
					
				// Other status codes show the error dialog and post no further request, which ends
				// the polling.
				default:
					errorDialog.setErrorCode(netResponse.getStatus());
					errorDialog.show(fm, null);
					break;
			}
		}
		
		return true;
	}
	
	private void refreshListDelayed() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs after the delay and sends a new request with a fresh list Message; its
				// reply posts the next delay, which forms the polling loop.
				NetManager.getInstance(getActivity()).getServiceScheduledList(
						handler.obtainMessage(NET_CALLBACK_SERVICE_SCHEDULED_LIST));
			}
		}, SERVICE_SCHEDULED_CHECK_DELAY);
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
		return serviceList == null ? 0 : Long.parseLong(serviceList.get(position).getServiceId());
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_service_scheduled, null);
		}
		
		TextView tvDate = (TextView) convertView.findViewById(R.id.rowservicescheduledTVdate);
		TextView tvAddress = (TextView) convertView.findViewById(R.id.rowservicescheduledTVaddress);
		TextView tvStop = (TextView) convertView.findViewById(R.id.rowservicescheduledTVstop);
		ImageView ivCreditCard = (ImageView) convertView.findViewById(R.id.rowservicescheduledIVcreditcard);
		ImageView ivEurotaxi = (ImageView) convertView.findViewById(R.id.rowservicescheduledIVeurotaxi);
		ImageView ivSpecialDestination = (ImageView) convertView.findViewById(R.id.rowservicescheduledIVspecialdestination);
		
		ServiceBean serviceBean = serviceList.get(position);
		convertView.setTag(serviceBean.getServiceId());
				
		Date date = serviceBean.getDate();
		if (date != null) {
			Date now = new Date();
			// A service 5 hours away gives 18,000,000 ms, above 14,400,000, so the full date is
			// shown; one 30 minutes away, or already past with a negative difference, takes the
			// short form.
			if (date.getTime() - now.getTime() > MILLIS_TO_RESUME_DATE) {
				tvDate.setText(sdf.format(date));
				tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				tvAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));				
			}
			else {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(date);
				// The hour is not padded and the minute is padded to two digits, so 9 h 5 min
				// shows "A las 9:05", in the default time zone.
				tvDate.setText("A las " + gc.get(GregorianCalendar.HOUR_OF_DAY) + ":" + String.format("%02d", gc.get(GregorianCalendar.MINUTE)));
				// Nearer services get the large size for both date and address, so row sizes
				// differ.
				tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
				tvAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));					
			}
		}
		
		LocationBean pickupPoint = serviceBean.getPickup();
		Matcher m = p.matcher(pickupPoint.getAddress());
		// matches() needs the whole address to fit, and text is set only when a five-digit run
		// exists.
		if (m.matches()) {
			tvAddress.setText(m.group(2));	
		}
			
		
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
		
		int stopId = serviceBean.getStopId();
		// A stop id of zero or below means no stop and hides the view.
		if (stopId > 0) {
			tvStop.setVisibility(View.VISIBLE);
			if (stopList != null) {
				// A linear search by id in which the first match wins; the text is set only on a
				// match.
				for (StopBean stb : stopList) {
					if (stb.getId() == stopId) {
						tvStop.setText(stb.getName());
						break;
					}
				}
			}
		}
		else {
			tvStop.setVisibility(View.GONE);			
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
	 * Observers are not kept, so each new list is shown by calling setListAdapter again after the
	 * reply.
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
		// Removing every callback stops the polling loop and discards queued replies; later
		// replies are dropped by the isAdded check.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
