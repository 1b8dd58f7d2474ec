/*
 * Draws a header with the taxi's name, license, plate, photo and the app version, along with a
 * count of nearby taxis and markers for unread messages and pool services, all read from
 * WTService. A single Handler drives two loops: drawTaxiBean retries every 2 s until a taxi bean
 * exists, and checkAll refreshes the count and markers every 10 s. onResume starts both loops, and
 * onPause removes everything queued on the handler. Taps on the views open the related screens.
 */
package com.alravia.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alravia.android.bean.CarBean;
import com.alravia.android.bean.MessageBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.enu.MessageStatus;
import com.alravia.android.photo.PhotoAsyncTask;
import com.alravia.android.service.WTService;

import java.util.ArrayList;

public class TaxiInfoFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * 1000 * 10 = 10000 ms between indicator refreshes.
	 */
	private static final long POLLING_CHECK = 1000 * 10;
	/**
	 * 1000 * 2 = 2000 ms between attempts to draw the header.
	 */
	private static final long POLLING_CHECK_TAXI_INFO = 1000 * 2;

	
	/**
	 * The package's versionName; left null if the lookup throws.
	 */
	private String version;
	private ImageView ivPhoto, ivMessages, ivPool;
	/**
	 * Shared by the drawTaxiBean retries and the checkAll chain, so one removeCallbacksAndMessages
	 * call in onPause stops both.
	 */
	private Handler handler = new Handler();
	/**
	 * Set once the header is filled; onCreateView resets it because freshly inflated views are
	 * blank.
	 */
	private boolean taxiBeanDrawn;
	private TextView tvName, tvLicense, tvPlate, tvVersion, tvTaxisAround;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", e.getMessage(), e);			
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_taxi_info, container, false);
		
		ivPhoto = (ImageView) view.findViewById(R.id.ftaxiinfoIVphoto);
		ivPhoto.setOnClickListener(this);
		
		tvName = (TextView) view.findViewById(R.id.ftaxiinfoTVname);
		
		tvLicense = (TextView) view.findViewById(R.id.ftaxiinfoTVlicense);
		
		tvPlate = (TextView) view.findViewById(R.id.ftaxiinfoTVplate);
		
		tvVersion = (TextView) view.findViewById(R.id.ftaxiinfoTVversion);
		tvVersion.setText("v" + version);
		
		tvTaxisAround = (TextView) view.findViewById(R.id.ftaxiinfoTVtaxisaround);
		tvTaxisAround.setOnClickListener(this);
		
		ivMessages = (ImageView) view.findViewById(R.id.ftaxiinfoIVmessages);
		ivMessages.setOnClickListener(this);
		// The layout must give this view an animation-list background, or the cast throws
		// ClassCastException.
		AnimationDrawable messagesAnimation = (AnimationDrawable) ivMessages.getBackground();
		messagesAnimation.start();
		
		ivPool = (ImageView) view.findViewById(R.id.ftaxiinfoIVpool);
		ivPool.setOnClickListener(this);
		AnimationDrawable poolAnimation = (AnimationDrawable) ivPool.getBackground();
		poolAnimation.start();
		
		taxiBeanDrawn = false;
		return view;
	}
	
	@Override
	public void onResume() {
		// checkAll reschedules itself, so this starts one polling chain per resume. The header is
		// drawn here too, so that a retry that onPause removed starts again.
		if (!taxiBeanDrawn){
			drawTaxiBean();
		}
		checkAll();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Removes both the checkAll chain and any pending drawTaxiBean retry; onResume starts both
		// again.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	private void drawTaxiBean(){
		TaxiBean taxiBean = WTService.getTaxiBean();
		if (taxiBean == null){
			// retry until the service has loaded the taxi data
			handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					drawTaxiBean();
				}
			}, POLLING_CHECK_TAXI_INFO);
		}
		else{
			taxiBeanDrawn = true;
			tvName.setText(taxiBean.getName());
			
			// append keeps the label text from the layout and adds the value; e.g. license 123 in
			// city X adds " 123(X)". taxiBeanDrawn keeps this from running twice on the same
			// views.
			tvLicense.append(" " + taxiBean.getLicense());
			tvLicense.append("(");
			tvLicense.append(taxiBean.getLicenseCity());
			tvLicense.append(")");
			
			CarBean carBean = taxiBean.getCar();
			if (carBean != null){
				tvPlate.append(" " + carBean.getPlate());
			}
			
			String photo = taxiBean.getPhoto();
			// The tag holds the photo value, null included, whether or not a download starts.
			ivPhoto.setTag(photo);
			if (photo != null){
				new PhotoAsyncTask(photo, null, getActivity()).execute(ivPhoto);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.ftaxiinfoTVtaxisaround:
				getActivity().startActivity(new Intent(getActivity(), TaxisAroundActivity.class));
				break;
			case R.id.ftaxiinfoIVmessages:
				getActivity().startActivity(new Intent(getActivity(), MessageListActivity.class));
				break;
			case R.id.ftaxiinfoIVpool:
				getActivity().startActivity(new Intent(getActivity(), ServicePoolActivity.class));
				break;
			case R.id.ftaxiinfoIVphoto:
				// Started on the activity so the result reaches StatusActivity.onActivityResult
				// under PROFILE_ACTIVITY_REQUEST.
				getActivity().startActivityForResult(new Intent(getActivity(), ProfileActivity.class), StatusActivity.PROFILE_ACTIVITY_REQUEST);
				break;
						
		}
	}

	
	/**
	 * The three checks run first, then one successor is posted, so each resume keeps a single 10 s
	 * chain.
	 */
	private void checkAll(){
		checkTaxisAround();
		
		checkMessages();
		
		checkPool();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				checkAll();
			}
		}, POLLING_CHECK);
	}
	
	
	private void checkTaxisAround(){
		ArrayList<TaxiBean> list = WTService.getTaxisAround();
		String taxisAroundText = "-";
		// A null list shows "-", an empty list shows "0".
		if (list != null){
			taxisAroundText = String.valueOf(list.size());
		}
		
		tvTaxisAround.setText(taxisAroundText);
	}
	
	private void checkMessages(){
		boolean unread = false;
		ArrayList<MessageBean> list = WTService.getMessageList();		
		if (list != null){
			for (MessageBean messageBean : list) {
				// Stops at the first unread message; one is enough to show the marker.
				if (messageBean.getStatus() == MessageStatus.UNREAD){
					unread = true;
					break;
				}
			}
		}
		
		if (unread){
			ivMessages.setVisibility(View.VISIBLE);
		}
		else{
			ivMessages.setVisibility(View.GONE);
		}
	}
	
	private void checkPool(){
		ArrayList<ServiceBean> list = WTService.getPoolList();
		
		// Shown only when the pool list has at least one service; null and empty both hide it.
		if (list != null && list.size() > 0){
			ivPool.setVisibility(View.VISIBLE);
		}
		else{
			ivPool.setVisibility(View.GONE);
		}
	}
}
