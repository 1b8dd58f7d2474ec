/*
 * Drives the main status screen: the header with driver data and counters, the GPS and server
 * alerts, the status tile that switches between online and busy, the stop and zone queues, and the
 * options menu. Most tests call goOnDuty, then openScreen, then move the taxi with drive and
 * advance the main looper. The screen reads WTService's static data only on its 5 s check, so each
 * wait first polls until the service has the data and then idles 5 s before reading views. The
 * screen controller lives in a field so closeScreen can pause, stop and destroy it after each
 * test.
 */
package com.alravia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alravia.android.bean.LoginBean;
import com.alravia.android.dialog.GpsServerAlertDialog;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;
import com.alravia.android.service.WTService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.alravia.android.service.WTServiceTest.drive;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StatusActivityTest extends OnDutyTest {

    private ActivityController<StatusActivity> screen;
    private StatusActivity a;

    private void openScreen() {
        screen = Robolectric.buildActivity(StatusActivity.class).setup();
        a = screen.get();
    }

    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs main-looper tasks due within the given seconds, which is how the screen's and service's
     * timers fire here.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the service's data, then for the screen's next 5 s check to draw it. */
    private void waitForThenDraw(Callable<Boolean> serviceHasIt) throws Exception {
        idleUntil(serviceHasIt);
        idle(5);
    }

    /**
     * Condition on the stop's queue when stop is true, otherwise the zone's, holding exactly the
     * given number of taxis; a missing bean counts as not yet there, so polling never dereferences
     * null.
     */
    private static Callable<Boolean> queueOf(final int taxis, final boolean stop) {
        return new Callable<Boolean>() {
            public Boolean call() {
                java.util.List<?> queue = stop ? (WTService.getStopBean() == null ? null : WTService.getStopBean().getTaxis())
                        : (WTService.getZoneBean() == null ? null : WTService.getZoneBean().getTaxis());
                return queue != null && queue.size() == taxis;
            }
        };
    }

    @Test
    public void headerShowsTheDriverAndOpensEachScreen() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        openScreen();
        // Opening the screen asks to start WTService; the shadow only records that intent.
        assertEquals(WTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Jordi Puig", text(R.id.ftaxiinfoTVname));
        assertEquals("Licencia: 1234(Barcelona)", text(R.id.ftaxiinfoTVlicense));
        assertEquals("Matrícula: 1234 HBC", text(R.id.ftaxiinfoTVplate));
        assertEquals("v1.0", text(R.id.ftaxiinfoTVversion));
        // A dash stands in the counter until the taxis-around value arrives.
        assertEquals("-", text(R.id.ftaxiinfoTVtaxisaround));
        idle(120); // the taxis-around and message polls
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return WTService.getTaxisAround() != null && WTService.getMessageList() != null; }
        });
        // The extra 10 s lets the screen's periodic redraw pick up the newly polled values.
        idle(10);
        assertEquals("12", text(R.id.ftaxiinfoTVtaxisaround));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ftaxiinfoIVmessages).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ftaxiinfoIVpool).getVisibility());
        ShadowActivity sa = shadowOf(a);
        // Views and screens are paired by index: each click must open the class at the same
        // position.
        int[] views = {R.id.ftaxiinfoTVtaxisaround, R.id.ftaxiinfoIVmessages, R.id.ftaxiinfoIVpool};
        Class<?>[] opened = {TaxisAroundActivity.class, MessageListActivity.class, ServicePoolActivity.class};
        for (int i = 0; i < views.length; i++) {
            a.findViewById(views[i]).performClick();
            assertEquals(opened[i].getName(), sa.getNextStartedActivity().getComponent().getClassName());
        }
        // The photo opens the profile for a result under PROFILE_ACTIVITY_REQUEST, which is how
        // the profile's close-session result reaches this screen.
        a.findViewById(R.id.ftaxiinfoIVphoto).performClick();
        ShadowActivity.IntentForResult profile = sa.getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(StatusActivity.PROFILE_ACTIVITY_REQUEST, profile.requestCode);
    }

    @Test
    public void gpsOffShowsADialogThatOpensTheLocationSettingsAndTheHeaderAfterThem() throws Exception {
        login(DRIVER, PASSWORD);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the screen opens, and the next assertion shows that the screen then
        // starts no service.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openScreen();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", text(R.id.ftaxiinfoTVname)); // no driver's data before the service has it
        TaxiStatusFragment.GpsErrorDialog dialog = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof TaxiStatusFragment.GpsErrorDialog) dialog = (TaxiStatusFragment.GpsErrorDialog) f;
        // Not cancelable, so back cannot dismiss it; only its button, which opens the location
        // settings, acts.
        assertFalse(dialog.isCancelable());
        assertEquals(app.getString(R.string.error_gps), ((TextView) dialog.getView().findViewById(R.id.dialogerrorTV)).getText().toString());
        dialog.getView().findViewById(R.id.dialogerrorBT).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // GPS returns while the screen is stopped; restart and resume must check again and now
        // start the service.
        screen.pause().stop();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.restart().resume();
        assertEquals(WTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Created by hand because the start request is only recorded, not run.
        service = Robolectric.buildService(WTService.class).create();
        waitForThenDraw(() -> WTService.getTaxiBean() != null);
        assertEquals("Jordi Puig", text(R.id.ftaxiinfoTVname));
        assertEquals("Matrícula: 1234 HBC", text(R.id.ftaxiinfoTVplate));
    }

    @Test
    public void tapSwitchesOnlineAndBusyAndTheNextFixReportsIt() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        openScreen();
        // Each status change reaches the server only with a fix, so a drive follows every tap
        // before the server is polled.
        drive(app, 41.3850, 2.1640, 0, 10);
        idle(5);
        assertEquals("LIBRE", text(R.id.ftaxistatusTVstatus));
        View status = a.findViewById(R.id.ftaxistatus);
        status.performClick();
        assertEquals("OCUPADO", text(R.id.ftaxistatusTVstatus));
        assertEquals("No recibes servicios", text(R.id.ftaxistatusTVsubstatus));
        assertEquals(a.getResources().getColor(R.color.color_busy), ((ColorDrawable) status.getBackground()).getColor());
        drive(app, 41.3850, 2.1640, 0, 10);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return "BUSY".equals(server.getTaxiStatus(TAXI_ID)); }
        });
        status.performClick();
        assertEquals(a.getResources().getColor(R.color.color_online), ((ColorDrawable) status.getBackground()).getColor());
        drive(app, 41.3850, 2.1640, 0, 10);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return "ON".equals(server.getTaxiStatus(TAXI_ID)); }
        });
        // Paired arrays: from OFFLINE or ONGOING a tap gives ONLINE, while STOP stays STOP.
        TaxiStatus[] from = {TaxiStatus.OFFLINE, TaxiStatus.ONGOING, TaxiStatus.STOP};
        TaxiStatus[] to = {TaxiStatus.ONLINE, TaxiStatus.ONLINE, TaxiStatus.STOP};
        for (int i = 0; i < from.length; i++) {
            WTService.setTaxiStatus(from[i]);
            status.performClick();
            assertEquals(to[i], WTService.getTaxiStatus());
        }
    }

    @Test
    public void alertWhileNoFixOrNoPushAndATapReopensIt() throws Exception {
        login("600333444", "secret2"); // register incomplete: the push server refuses this driver
        service = Robolectric.buildService(WTService.class).create();
        openScreen();
        GpsServerAlertDialog alert = (GpsServerAlertDialog) a.getSupportFragmentManager().findFragmentByTag("gpsServerAlertDialog");
        assertTrue(alert.isAdded());
        // Both rows show at first: there is no fix yet and no push connection.
        assertEquals(View.VISIBLE, alert.getView().findViewById(R.id.dialoggpsserveralertLLgps).getVisibility());
        assertEquals(View.VISIBLE, alert.getView().findViewById(R.id.dialoggpsserveralertLLserver).getVisibility());
        assertEquals("SIN CONEXIÓN", text(R.id.ftaxistatusTVstatus));
        // The button removes the alert by the next 5 s tick, and the taxi still moves to ONLINE
        // afterwards.
        alert.getView().findViewById(R.id.dialoggpsserveralertBTcloseapp).performClick();
        idle(5);
        assertFalse(alert.isAdded());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return WTService.getTaxiStatus() == TaxiStatus.ONLINE; }
        });
        // With the push link still down, a tap on the status reopens the alert instead of changing
        // status, so ONLINE is kept.
        a.findViewById(R.id.ftaxistatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isAdded());
        assertEquals(TaxiStatus.ONLINE, WTService.getTaxiStatus());
        // After a fix only the GPS row hides; the server row stays because the push connection is
        // still refused.
        drive(app, 41.3850, 2.1640, 0, 10);
        idle(5);
        assertEquals(View.GONE, alert.getView().findViewById(R.id.dialoggpsserveralertLLgps).getVisibility());
        assertEquals(View.VISIBLE, alert.getView().findViewById(R.id.dialoggpsserveralertLLserver).getVisibility());
        assertEquals("SIN CONEXIÓN", text(R.id.ftaxistatusTVstatus));
    }

    @Test
    public void stopShowsItsNameAddressAndQueueRefreshedEvery45s() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        openScreen();
        drive(app, 41.38745, 2.1700, 0, 10); // 50 m from stop 1
        waitForThenDraw(queueOf(2, true));
        // The second number follows the queue size: another driver's check-in raises it from 2 to
        // 3 while the first number stays 2.
        assertEquals("2/2", text(R.id.ftaxistatusTVstatushelp));
        assertEquals("EN PARADA", text(R.id.ftaxistatusTVstatus));
        assertEquals("Plaça de Catalunya (Plaça de Catalunya, 08002 Barcelona)", text(R.id.ftaxistatusTVsubstatus));
        // A second driver checks in at stop 1 through JSONManager; 40 s here plus the 5 s inside
        // waitForThenDraw reach the 45 s refresh.
        LoginBean other = JSONManager.login("600333444", "secret2", 1);
        JSONManager.stopCheckIn(1, other);
        idle(40);
        waitForThenDraw(queueOf(3, true));
        assertEquals("2/3", text(R.id.ftaxistatusTVstatushelp));
    }

    @Test
    public void zoneCheckInShowsItsNameAndQueueAndLeavingChecksOut() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        openScreen();
        drive(app, 41.3800, 2.1780, 0, 10); // in Ciutat Vella
        waitForThenDraw(queueOf(3, false));
        assertEquals("3/3", text(R.id.ftaxistatusTVzonepos));
        assertEquals("Ciutat Vella", text(R.id.ftaxistatusTVzone));
        // The server now holds this taxi checked in to zone 1.
        assertEquals(1, server.getZoneCheckIn(TAXI_ID));
        // Leaving every zone makes the server record zone 0, after which the next 5 s redraw hides
        // the zone group.
        drive(app, 41.3850, 2.1640, 0, 10); // in no zone
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return server.getZoneCheckIn(TAXI_ID) == 0; }
        });
        idle(5);
        assertEquals(View.GONE, a.findViewById(R.id.ftaxistatusVGzone).getVisibility());
    }

    @Test
    public void menuShowsPoolZoneAndStopItemsOnceTheyExistAndOpensHelpShareAndMessages() throws Exception {
        int[] items = {R.id.menu_service_pool, R.id.menu_zone_list, R.id.menu_stop_list};
        // Nulls WTService's static business, zone and stop data so the menu is first prepared with
        // none of them.
        for (String data : new String[] {"businessBean", "zoneList", "stopList"}) setStatic(WTService.class, data, null);
        openScreen();
        RoboMenu menu = new RoboMenu(a);
        // A RoboMenu lets the test create and prepare the menu directly and read each item's
        // visibility.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int item : items) assertFalse(menu.findItem(item).isVisible());
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return WTService.getZoneList() != null && !WTService.getStopList().isEmpty(); }
        });
        // Prepared again once zones and stops have arrived; the same three items must now be
        // visible.
        a.onPrepareOptionsMenu(menu);
        for (int item : items) assertTrue(menu.findItem(item).isVisible());
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.menu_help);
        Intent help = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, help.getAction());
        assertEquals("contact@app.example", help.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        sa.clickMenuItem(R.id.menu_share);
        Intent share = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        sa.clickMenuItem(R.id.menu_message);
        assertEquals(MessageListActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }
}
