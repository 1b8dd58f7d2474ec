/*
 * Presents incoming service offers, one pager page each, and lets the user accept or reject the
 * page on screen. Offers arrive as a serializable extra, either at creation or later through
 * onNewIntent. Each offer is appended to serviceList, announced by text-to-speech with its
 * distance, and signalled with the notification sound and a vibration. The pager adapter reads the
 * same list object, so every change is followed by notifyDataSetChanged, and the list is saved in
 * the instance state to survive recreation. Accepting sends the shown offer's id to NetManager,
 * and handleMessage then opens IncomingServiceActivity or shows an error.
 */
package com.alravia.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorDialog;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;
import com.alravia.android.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

public class NewServiceActivity extends ActionBarActivity implements View.OnClickListener, Handler.Callback, TextToSpeech.OnInitListener {

    private FragmentManager fm;
    private Handler handler;
    private WaitDialog waitDialog = new WaitDialog();
    private NetErrorDialog netErrorDialog = new NetErrorDialog();
    /**
     * Built as ServiceErrorDialog so that closing an error can also close this screen once no
     * offers remain.
     */
    private ErrorDialog errorDialog = new ServiceErrorDialog();

    /**
     * A public static class, as the support library shows only fragments it can recreate.
     */
    public static class ServiceErrorDialog extends ErrorDialog {
        @Override
        public void onClick(View v) {
            // Read before the parent handler runs, so the reference is kept even if that handler
            // detaches the dialog.
            NewServiceActivity activity = (NewServiceActivity) getActivity();
            super.onClick(v);
            // Close the activity when no services are left
            if (activity.serviceList.size() <= 0) {
                activity.finish();
            }
        }
    }

    private ViewPager mViewPager;
    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    /**
     * Index of the page on screen, starting at 0 and updated by the page listener; accept and
     * reject use it to index serviceList.
     */
    private int serviceSelected;
    private TextToSpeech textToSpeech;
    /**
     * The pager adapter gets this same list object, so removals and additions here are what the
     * pages show after a notify.
     */
    private ArrayList<ServiceBean> serviceList = new ArrayList<ServiceBean>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // Together these flags let the offer appear over the lock screen, wake the display and
        // keep it on while this screen is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_new_service);

        fm = this.getSupportFragmentManager();

        // The engine starts asynchronously; once it reports success, onInit announces every offer
        // already in the list.
        this.textToSpeech = new TextToSpeech(this, this);

        // A fresh start reads the offer from the launching intent, with sound and vibration. A
        // recreated screen restores the saved list instead, so those signals are not repeated.
        if (savedInstanceState == null) {
            readServiceFromIntent(this.getIntent());
        } else {
            serviceList = (ArrayList<ServiceBean>) savedInstanceState.getSerializable("serviceList");
        }

        this.findViewById(R.id.aincomingserviceBTaccept).setOnClickListener(this);
        this.findViewById(R.id.aincomingserviceBTreject).setOnClickListener(this);

        handler = new Handler(this);

        // Must come after the branch above, because the adapter keeps whichever list object
        // serviceList holds at this point.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(fm, this.serviceList, this.getResources());

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mViewPager = (ViewPager) findViewById(R.id.aincomingserviceVP);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NewServiceActivity.this.serviceSelected = position;
            }
        });
    }

    /**
     * Read a new service and add to the list
     * @param intent Intent
     */
    private void readServiceFromIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing extra or any object that is not a ServiceBean is ignored, with no
                // sound, vibration or page.
                Serializable object = bundle.getSerializable("serviceBean");
                if (object instanceof ServiceBean) {
                    ServiceBean s = (ServiceBean) object;

                    serviceList.add(s);

                    // Turn into speech the new service direction
                    this.serviceToSpeech(s);

                    // Sound and vibration are wrapped separately, so a failure in one is logged
                    // and does not stop the other or the page update.
                    try {
                        Uri ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), ringTone);
                        if (r != null) {
                            r.play();
                        }
                    } catch(Exception e) {
                        Log.e("", e.getMessage(), e);
                    }

                    try {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            // Vibrates for 1500 milliseconds.
                            vibrator.vibrate(1500);
                        }
                    } catch(Exception e) {
                        Log.e("", e.getMessage(), e);
                    }

                    // Null only while onCreate reads the first intent, before the pager is built;
                    // the adapter then starts from the already filled list.
                    if (mViewPager != null) {
                        mAppSectionsPagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Speak a sentence about the service direction
     * @param serviceBean Service bean
     */
    private void serviceToSpeech(ServiceBean serviceBean) {
        LocationBean pickupPoint = serviceBean.getPickup();
        Location myLocation = WTService.getLastLocation();
        float[] results = new float[1];
        if (myLocation != null) {
            Location.distanceBetween(pickupPoint.getLat(), pickupPoint.getLon(), myLocation.getLatitude(), myLocation.getLongitude(), results);
        }

        // results[0] stays 0 when no location is known, so the offer is stored and spoken with
        // distance 0; otherwise it holds the pickup distance in meters, truncated here, e.g.
        // 1234.7 becomes 1234.
        int distance = (int) results[0];
        // Stored on the bean so the pager title shows the same distance that was spoken.
        serviceBean.setDistance(distance);

        String distanceText = Util.distanceText2Speech(distance);
        // QUEUE_ADD places the announcement after any still playing, so several offers are read
        // one after another.
        this.textToSpeech.speak("Servicio a " + distanceText, TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when a new launch is delivered to this running screen; the offer is appended to
        // the existing list and pager.
        readServiceFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (this.textToSpeech != null) {
            this.textToSpeech.shutdown();
        }
        // Clears queued replies so none reach handleMessage after destruction.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the key onCreate reads back when the activity is recreated.
        outState.putSerializable("serviceList", this.serviceList);
        super.onSaveInstanceState(outState);
    }

    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<ServiceBean> serviceBeans;
        private Resources resources;

        public AppSectionsPagerAdapter(
                FragmentManager fm,
                ArrayList<ServiceBean> serviceBeans,
                Resources resources) {
            super(fm);
            this.serviceBeans = serviceBeans;
            this.resources = resources;
        }

        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            // Hands each page its offer under the key NewServiceFragment reads from its arguments.
            bundle.putSerializable("service", this.serviceBeans.get(i));
            NewServiceFragment f = new NewServiceFragment();
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return this.serviceBeans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ServiceBean s = this.serviceBeans.get(position);
            // Uses the distance stored by serviceToSpeech, so an offer spoken with distance 0 is
            // titled with distance 0 as well.
            return resources.getText(R.string.Service) + " a " +  Util.distanceText(s.getDistance());
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page rebuild on notifyDataSetChanged, so a
            // removed offer's page disappears instead of being kept.
            return POSITION_NONE;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.aincomingserviceBTaccept:
                this.waitDialog.show(fm, null);
                // Accepts the offer on the current page; the reply comes back with what 0, and
                // handleMessage does not check what.
                NetManager.getInstance(this).acceptService(handler.obtainMessage(), this.serviceList.get(serviceSelected).getServiceId());
                break;
            case R.id.aincomingserviceBTreject:
                // Rejecting when one offer or none is left closes the screen. Otherwise only the
                // current offer is dropped from the list, and nothing is sent to NetManager.
                if (this.serviceList.size() <= 1) {
                    finish();
                } else {
                    this.serviceList.remove(serviceSelected);
                    mAppSectionsPagerAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof NetResponse) {
            NetResponse response = (NetResponse) msg.obj;
            switch(response.getStatus()){
                case NetResponse.CODE_OK:
                    // On success the accepted service continues in IncomingServiceActivity, and
                    // this screen closes with any other offers still listed.
                    Intent intent = new Intent(this, IncomingServiceActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                case NetResponse.CODE_NET_ERROR:
                    this.waitDialog.dismiss();
                    this.netErrorDialog.show(this.fm, null);
                    return true;
                case NetResponse.CODE_SERVICE_ALREADY_ASIGNED:
                    // Drop the service from the list, then show the error as well
                    this.serviceList.remove(serviceSelected);
                    mAppSectionsPagerAdapter.notifyDataSetChanged();
                // Also reached by falling through from the case above, so every status not handled
                // earlier shows the error dialog with its code.
                default:
                    this.waitDialog.dismiss();
                    this.errorDialog.setErrorCode(response.getStatus());
                    this.errorDialog.show(this.fm, null);
                    return true;
            }
        }
        return true;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Announces each listed offer in order, recomputing and storing its distance as it
            // goes.
            for (ServiceBean s : this.serviceList) {
                this.serviceToSpeech(s);
            }
        }
    }
}
