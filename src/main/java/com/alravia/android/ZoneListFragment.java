/*
 * Shows a list of zones, each row with a name and a number, and keeps it fresh by polling the
 * network. The fragment is its own list adapter and its own Handler callback. onResume asks
 * NetManager for the zone list with a message from handler, and handleMessage stores the returned
 * list in zoneList and attaches the fragment as adapter again. Each successful or network-failed
 * reply posts another request thirty seconds later. Pausing or destroying clears pending work, and
 * any other error status shows a dialog and stops polling.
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

import com.alravia.android.bean.ZoneBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorToast;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;

import java.util.ArrayList;

public class ZoneListFragment extends ListFragment implements ListAdapter, AdapterView.OnItemClickListener, Handler.Callback
{
	/**
	 * Milliseconds for postDelayed, so a new zone-list request goes out 30 seconds after each
	 * handled reply.
	 */
	private static final long CHECK_DELAYED = 30000;
	/**
	 * Tags zone-list requests; handleMessage switches on it to decide whether to schedule the next
	 * reload.
	 */
	private static final int MESSAGE_WHAT_ZONE_LIST = 1;

	private Handler handler;
	private ErrorDialog errorDialog = new ErrorDialog();

	private ArrayList<ZoneBean> zoneList;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Replies come back to handleMessage because this handler is built with the fragment as
		// its callback.
		handler = new Handler( this );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		NetManager.getInstance( getActivity() ).getZoneList( handler.obtainMessage( MESSAGE_WHAT_ZONE_LIST ), false );
	}

	@Override
	public void onPause()
	{
		// Drops the queued delayed reload and any response not yet handled, so nothing polls while
		// paused. A request still in flight answers to the old handler, and its reply is dropped.
		handler.removeCallbacksAndMessages( null );
		handler = new Handler( this );
		super.onPause();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		setEmptyText( getResources().getString( R.string.empty_pool ) );

		super.onViewCreated( view, savedInstanceState );
	}

	private void checkListDelayed()
	{
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the handler field when the timer fires, so the request answers to
				// whichever handler is current then.
				NetManager.getInstance( getActivity() ).getZoneList( handler.obtainMessage( MESSAGE_WHAT_ZONE_LIST ), false );
			}
		}, CHECK_DELAYED );
	}

	@Override
	public void setListAdapter( ListAdapter adapter )
	{
		super.setListAdapter( adapter );
	}

	@Override
	public int getCount()
	{
		// Before the first reply zoneList is null, so the list has no rows and shows the empty
		// text set in onViewCreated.
		return zoneList == null ? 0 : zoneList.size();
	}

	@Override
	public Object getItem( int position )
	{
		return zoneList == null ? null : zoneList.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		// The row id is the zone's own id, not its position.
		return zoneList == null ? 0 : zoneList.get( position ).getId();
	}

	@Override
	public int getItemViewType( int position )
	{
		return 0;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		TextView tvName, tvTaxis;
		ZoneBean zoneBean;
		
		if( convertView == null )
		{
			convertView = LayoutInflater.from( getActivity() ).inflate( R.layout.row_zone_list, null );
		}

		tvName = (TextView) convertView.findViewById( R.id.rowzonelistTVname );
		tvTaxis = (TextView) convertView.findViewById( R.id.rowzonelistTVtaxis );

		// getView is only asked for positions below getCount, so zoneList is non-null here.
		zoneBean = zoneList.get( position );
		
		// The row view carries its ZoneBean as tag, so code holding the view can reach the zone.
		convertView.setTag( zoneBean );

		tvName.setText( zoneBean.getName() );
		tvTaxis.setText( String.valueOf( zoneBean.getNum() ) );

		return convertView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		return zoneList == null || zoneList.size() == 0;
	}

	/**
	 * Observers are not kept, so the list redraws only when setListAdapter is called again, as
	 * handleMessage does on each reply.
	 */
	@Override
	public void registerDataSetObserver( DataSetObserver observer )
	{
	}

	@Override
	public void unregisterDataSetObserver( DataSetObserver observer )
	{
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled( int position )
	{
		return true;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
	}

	@Override
	public void onListItemClick( ListView l, View v, int position, long id )
	{
	}

	@Override
	public void onDestroy()
	{
		// Drops the pending reload and unhandled replies so nothing runs after the fragment is
		// gone.
		handler.removeCallbacksAndMessages( null );
		super.onDestroy();
	}

	//	HANDLER

	@Override
	public boolean handleMessage( Message msg )
	{
		// Responses that arrive while the fragment is not visible, or to a handler that onPause
		// replaced, are ignored and schedule no further reload, which ends that polling chain.
		if( msg.getTarget() == handler && isVisible() && msg.obj instanceof NetResponse )
		{
			NetResponse netResponse = (NetResponse) msg.obj;
			switch( netResponse.getStatus() )
			{
				case NetResponse.CODE_OK:
					switch( msg.what )
					{
						case MESSAGE_WHAT_ZONE_LIST:
							// The reload is scheduled before the result type is checked, so
							// polling goes on even if the reply holds no list.
							checkListDelayed();
							if( netResponse.getResponseObject() instanceof ArrayList )
							{
								zoneList = (ArrayList<ZoneBean>) netResponse.getResponseObject();
								// Setting the adapter again makes the ListView re-read counts and
								// rows from the new zoneList.
								setListAdapter( this );
							}
							break;
					}
					break;
				case NetResponse.CODE_NET_ERROR:
					NetErrorToast.show( getActivity() );
					switch( msg.what )
					{
						case MESSAGE_WHAT_ZONE_LIST:
							// Network errors keep polling, so the list recovers when the
							// connection returns.
							checkListDelayed();
							break;
					}
					break;
				default:
					// One ErrorDialog instance is reused for every such error; no reload is
					// scheduled, so polling stops until the next onResume.
					errorDialog.setErrorCode( netResponse.getStatus() );
					errorDialog.show( getFragmentManager(), null );
					break;
			}
			return true;
		}
		return false;
	}
}
