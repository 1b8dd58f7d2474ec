/*
 * Shows the stop list from the server in its own ListView, and acts as that list's ListAdapter
 * over stopList. Each resume requests the list through NetManager with a message from handler.
 * handleMessage stores a successful result, sets itself as adapter again and schedules the next
 * request 30 s later. Network errors also reschedule, any other status shows ErrorDialog and stops
 * polling. onPause swaps in a new handler so that replies to the old one can be told apart by
 * their target.
 */
package com.alravia.android;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.android.bean.StopBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorToast;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;

import java.util.ArrayList;

public class StopListFragment extends ListFragment implements ListAdapter, AdapterView.OnItemClickListener, Handler.Callback {
	/**
	 * Delay between requests: 1000 * 30 = 30000 ms.
	 */
	private static final long CHECK_DELAYED = 1000 * 30;
	/**
	 * The what value on every request message; handleMessage acts only on this value.
	 */
	private static final int MESSAGE_WHAT_STOP_LIST = 1;
	private Handler handler;
	private ErrorDialog errorDialog = new ErrorDialog();	
	/**
	 * Null until the first successful reply; the adapter methods treat null as an empty list.
	 */
	private ArrayList<StopBean> stopList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// One immediate request per resume; each reply then chains at most one further request.
		NetManager.getInstance(getActivity()).getStopList(handler.obtainMessage(MESSAGE_WHAT_STOP_LIST));
	}
	
	@Override
	public void onPause() {
		// Clears the pending poll and any queued reply, which stops polling while paused. A request
		// still in flight answers to the old handler, and its reply is dropped.
		handler.removeCallbacksAndMessages(null);
		handler = new Handler(this);
		super.onPause();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Text that ListFragment shows while the adapter reports no rows.
		setEmptyText(getResources().getString(R.string.empty_pool));		
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void checkListDelayed(){
		// Called only from handleMessage, once per handled reply, so a single request chain runs
		// at a time.
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// Reads the handler field when it runs, so the request is tied to the handler
				// current at that moment.
				NetManager.getInstance(getActivity()).getStopList(handler.obtainMessage(MESSAGE_WHAT_STOP_LIST));				
			}
		}, CHECK_DELAYED);
	}

	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
	}
	
	@Override
	public int getCount() {
		return stopList == null ? 0 : stopList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return stopList == null ? null : stopList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Uses the StopBean id; 0 when no list is set.
		return stopList == null ? 0 : stopList.get(position).getId();
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StopBean stopBean;
		if (convertView == null){
			// Rows reuse the row_zone_list layout and its view ids.
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_zone_list, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.rowzonelistTVname);
		TextView taxis = (TextView) convertView.findViewById(R.id.rowzonelistTVtaxis);
		
		// getCount returns 0 while stopList is null, so rows are only requested once a list is
		// set.
		stopBean = stopList.get(position);
		convertView.setTag(stopBean);
		name.setText(stopBean.getName());
		taxis.setText(String.valueOf(stopBean.getNum()));
		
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
		return stopList == null || stopList.size() == 0;
	}
	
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Replies arriving while the fragment is hidden, or to a handler that onPause replaced, are
		// dropped without rescheduling, so polling stops until the next resume.
		if (msg.getTarget() != handler || !isVisible()  || !(msg.obj instanceof NetResponse)) return false;
		NetResponse response = (NetResponse) msg.obj;
		switch (response.getStatus()){
			
			case NetResponse.CODE_OK:
				switch (msg.what){
					case MESSAGE_WHAT_STOP_LIST:
						checkListDelayed();
						
						// Only the container type is checked; the elements are cast to StopBean
						// unchecked.
						if (response.getResponseObject() instanceof ArrayList){
							stopList = (ArrayList<StopBean>)response.getResponseObject();
							// Setting the adapter again makes the ListView rebuild its rows from
							// the new list.
							setListAdapter(this);
						}
						break;						
				}
				break;
			
			// connection error: warn and keep polling
			case NetResponse.CODE_NET_ERROR:
				NetErrorToast.show(getActivity());
				switch (msg.what){
				case MESSAGE_WHAT_STOP_LIST:
					checkListDelayed();
					break;						
				}
				break;
				
			default:
				// No request is scheduled here, so polling stays stopped until the next onResume.
				errorDialog.setErrorCode(response.getStatus());
				errorDialog.show(getFragmentManager(), null);
			
		}
		
		return true;
	}
	
}
