package com.alravia.android;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.android.bean.MessageBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorDialog;
import com.alravia.android.enu.MessageStatus;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;

import java.util.ArrayList;

/**
 * List fragment that is also its own adapter: on every resume it requests the full message list,
 * shares it with WTService and draws a row per message. A tap opens MessageDetailActivity.
 */
public class MessageListFragment extends ListFragment implements Handler.Callback, ListAdapter {

	private static final int NET_CALLBACK_MESSAGE_LIST = 1;

	private Handler handler;

	private NetErrorDialog netErrorDialog = new NetErrorDialog();
	private ErrorDialog errorDialog = new ErrorDialog();

	private ArrayList<MessageBean> messageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetched again on each resume, so coming back from a message shows it as read.
		NetManager.getInstance(getActivity()).getMessageList(handler.obtainMessage(NET_CALLBACK_MESSAGE_LIST), false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyText(getResources().getString(R.string.empty_messages));
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Replies that arrive once the fragment has left its activity are dropped.
		if (isAdded() && msg.obj instanceof NetResponse) {
			NetResponse netResponse = (NetResponse) msg.obj;
			switch (netResponse.getStatus()) {
				case NetResponse.CODE_OK:
					switch (msg.what) {
						case NET_CALLBACK_MESSAGE_LIST:
							if (netResponse.getResponseObject() instanceof ArrayList<?>) {
								messageList = (ArrayList<MessageBean>) netResponse.getResponseObject();
								// The header's unread icon reads the same list.
								WTService.setMessageList(messageList);
								setListAdapter(this);
							}
							break;
					}
					break;

				// network error
				case NetResponse.CODE_NET_ERROR:
					if (!netErrorDialog.isAdded()) {
						netErrorDialog.show(getFragmentManager(), null);
					}
					break;

				default:
					if (!errorDialog.isAdded()) {
						errorDialog.setErrorCode(netResponse.getStatus());
						errorDialog.show(getFragmentManager(), null);
					}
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
		return messageList == null ? 0 : messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList == null ? null : messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return messageList == null ? 0 : messageList.get(position).getId();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_message, null);
		}

		TextView tvTitle = (TextView) convertView.findViewById(R.id.rowmessageTVtitle);
		TextView tvUnread = (TextView) convertView.findViewById(R.id.rowmessageTVunread);

		MessageBean messageBean = messageList.get(position);
		convertView.setTag(messageBean);

		tvTitle.setText(messageBean.getTitle());
		// Both states are set because a recycled row keeps the previous row's visibility.
		if (messageBean.getStatus() == MessageStatus.UNREAD) {
			tvUnread.setVisibility(View.VISIBLE);
		}
		else {
			tvUnread.setVisibility(View.GONE);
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
		return messageList == null || messageList.size() == 0;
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

	/**
	 * Opens the message. MessageDetailFragment marks it read on the server; it is marked read here
	 * too, so the row and the header's unread icon change at once.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MessageBean messageBean = messageList.get(position);
		messageBean.setStatus(MessageStatus.READ);
		setListAdapter(this);
		Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
		intent.putExtra(MessageDetailActivity.EXTRA_MESSAGE, messageBean);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
