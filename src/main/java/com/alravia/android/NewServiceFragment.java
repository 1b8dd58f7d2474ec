/*
 * Builds one offer page from the ServiceBean passed in the fragment arguments under "service". It
 * shows the pickup distance from the last known location, and icons for credit card, eurotaxi,
 * pool and special destination, plus the scheduled time. With no arguments or no bean, the
 * inflated layout is returned unfilled.
 */
package com.alravia.android;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.service.WTService;
import com.alravia.android.util.Util;

import java.text.SimpleDateFormat;

public class NewServiceFragment extends Fragment {

    /**
     * Static and shared by every page; formats a scheduled time as hours and minutes, e.g. 14:05.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_service, container, false);

        // Read Bundle argument
        ServiceBean serviceBean = null;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            serviceBean = (ServiceBean) bundle.getSerializable("service");
        }

        if (serviceBean != null) {
            LocationBean pickupPoint = serviceBean.getPickup();
            TextView tvDistance = (TextView) view.findViewById(R.id.aincomingserviceTVdistance);
            TextView tvScheduled = (TextView) view.findViewById(R.id.aincomingserviceTVscheduled);

            ImageView ivCreditCard = (ImageView) view.findViewById(R.id.aincomingserviceIVcreditcard);
            ImageView ivEurotaxi = (ImageView) view.findViewById(R.id.aincomingserviceIVeurotaxi);
            ImageView ivPool = (ImageView) view.findViewById(R.id.aincomingserviceIVpool);
            ImageView ivSpecialDestination = (ImageView) view.findViewById(R.id.aincomingserviceIVspecialdestination);

            // The distance is computed again here rather than read from the bean, so it reflects
            // the location at page creation; with no location known it stays 0.
            float[] results = new float[1];
            Location myLocation = WTService.getLastLocation();
            if (myLocation != null) {
                Location.distanceBetween(pickupPoint.getLat(), pickupPoint.getLon(), myLocation.getLatitude(), myLocation.getLongitude(), results);
            }
            // distanceBetween gives meters as a float, which is truncated before formatting, e.g.
            // 850.9 becomes 850.
            String distanceText = Util.distanceText((int) results[0]);
            tvDistance.setText(distanceText);

            if (serviceBean.isCreditCard()) {
                ivCreditCard.setVisibility(View.VISIBLE);
            } else {
                ivCreditCard.setVisibility(View.GONE);
            }

            if (serviceBean.isEurotaxi()) {
                ivEurotaxi.setVisibility(View.VISIBLE);
            } else {
                ivEurotaxi.setVisibility(View.GONE);
            }

            ServiceSpecialDestination sd = serviceBean.getSpecialDestination();
            // A null destination leaves the icon as the layout defines it, and any value without
            // its own icon hides it.
            if (sd != null) {
                switch(sd) {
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
            } else {
                ivPool.setVisibility(View.GONE);
            }

            if (serviceBean.isScheduled()) {
                // Only scheduled offers show the time, taken from the bean's date.
                tvScheduled.setText(sdf.format(serviceBean.getDate()));
                tvScheduled.setVisibility(View.VISIBLE);
            } else {
                tvScheduled.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
