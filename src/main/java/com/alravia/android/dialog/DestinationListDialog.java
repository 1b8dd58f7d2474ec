package com.alravia.android.dialog;

import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alravia.android.IncomingServiceActivity;
import com.alravia.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the addresses the geocoder found for the typed destination. Picking one makes it the
 * destination of the service; it must be shown by IncomingServiceActivity.
 */
public class DestinationListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	private List<Address> addresses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_destinationlist, container);
		getDialog().setTitle(R.string.dialog_destinationlist_title);

		ArrayList<String> texts = new ArrayList<String>();
		if (addresses != null) {
			for (Address address : addresses) {
				texts.add(getAddressText(address));
			}
		}
		ListView lv = (ListView) v.findViewById(R.id.dialogdestinationlistLV);
		lv.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, texts));
		lv.setOnItemClickListener(this);

		return v;
	}

	/**
	 * Sets the addresses to list; call it before show().
	 */
	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((IncomingServiceActivity) getActivity()).setDestination(addresses.get(position));
		dismiss();
	}

	/**
	 * First address line, then the locality when there is one, e.g. "Main Street 1, Springfield".
	 */
	private static String getAddressText(Address address) {
		StringBuilder sb = new StringBuilder();
		if (address.getMaxAddressLineIndex() >= 0) {
			sb.append(address.getAddressLine(0));
		}
		if (address.getLocality() != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(address.getLocality());
		}
		return sb.toString();
	}
}
