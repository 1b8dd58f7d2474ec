/*
 * Exercises the three service lists, ended history, scheduled and pool, each a ListFragment inside
 * its own screen, reading rows by asking the adapter for new views. Tests log in first, then build
 * a screen with open, which stores the controller in the screen field so stopAll can tear it down
 * before destroying any service. Two tests hold the server object's lock while the screen is
 * built, turned or closed, so those steps happen while its list request is still unanswered. The
 * scheduled-row test feeds a reply to the fragment as a handler message to check row formatting
 * without a request.
 */
package com.alravia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.service.WTService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ServiceListsTest extends BackendTest {
    private ServiceController<WTService> service;
    /**
     * Wildcard type so one field holds whichever screen the test opened; list() reads fragments
     * from it, so it must be set before list is called.
     */
    private ActivityController<? extends ActionBarActivity> screen;

    @After
    public void stopAll() {
        // The screen goes before the service so its fragments stop first; a test that has already
        // destroyed the screen sets this field to null to avoid a second destroy.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private ListFragment open(Class<? extends ActionBarActivity> type, int fragmentId) {
        screen = Robolectric.buildActivity(type).setup();
        return list(fragmentId);
    }

    private ListFragment list(int fragmentId) {
        return (ListFragment) screen.get().getSupportFragmentManager().findFragmentById(fragmentId);
    }

    /**
     * Counts zero while the adapter is still unset, so polling before the first reply gives 0
     * instead of a NullPointerException.
     */
    private static int count(ListFragment f) {
        return f.getListAdapter() == null ? 0 : f.getListAdapter().getCount();
    }

    /**
     * Passing no view to recycle makes the adapter build a new row each call, reflecting its
     * current data.
     */
    private static View row(ListFragment f, int position) {
        return f.getListAdapter().getView(position, null, f.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Turns a UTC time such as 2025-03-01T10:00Z into the dd/MM/yyyy HH:mm text in the JVM's
     * default zone, so expected dates match wherever the test runs; with a UTC default that
     * example gives 01/03/2025 10:00.
     */
    private static String date(String iso) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(utc.parse(iso));
    }

    @Test
    public void historyListsEndedServicesWithDateAddressAndIcons() throws Exception {
        login(DRIVER, PASSWORD);
        // Turned while the list is on its way: the new screen asks for it again.
        synchronized (server) {
            open(ServiceHistoryActivity.class, R.id.aservicehistoryFlist);
            screen.recreate();
        }
        // Fetched again after recreate, because the earlier fragment belonged to the destroyed
        // activity.
        ListFragment list = list(R.id.aservicehistoryFlist);
        // Three rows show that the recreated screen received its own answer.
        idleUntil(() -> count(list) == 3);
        View row = row(list, 0);
        assertEquals(date("2025-03-01T10:00Z"), text(row, R.id.rowservicehistoryTVdate));
        assertEquals("Plaça de Catalunya, 08002 Barcelona", text(row, R.id.rowservicehistoryTVaddress));
        assertEquals(View.VISIBLE, visibility(row, R.id.rowservicehistoryIVcreditcard));
        assertEquals(View.GONE, visibility(row, R.id.rowservicehistoryIVeurotaxi));
        assertEquals(View.GONE, visibility(row, R.id.rowservicehistoryIVpool));
        assertEquals(View.VISIBLE, visibility(row, R.id.rowservicehistoryIVspecialdestination));
        ImageView special = (ImageView) row.findViewById(R.id.rowservicehistoryIVspecialdestination);
        // The special-destination icon is identified by the resource it was created from.
        assertEquals(R.drawable.icon_airport, shadowOf(special.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(row(list, 2), R.id.rowservicehistoryIVpool));
    }

    @Test
    public void scheduledListShowsTheDriversServicesAndRefreshesEachMinute() throws Exception {
        login(DRIVER, PASSWORD);
        ListFragment list = open(ServiceScheduledActivity.class, R.id.aservicescheduledFlist);
        idleUntil(() -> count(list) == 1);
        View row = row(list, 0);
        assertEquals(date("2030-06-15T07:30Z"), text(row, R.id.rowservicescheduledTVdate));
        assertEquals("08008 Barcelona", text(row, R.id.rowservicescheduledTVaddress));
        assertEquals(View.GONE, visibility(row, R.id.rowservicescheduledTVstop));

        // The driver turns the screen and takes a scheduled ride from the pool: the list shows it
        // after a minute.
        screen.recreate();
        ListFragment turned = list(R.id.aservicescheduledFlist);
        // Accepts pool service 1000000006 directly through NetManager with no UI, then waits for
        // the server to record it before moving the clock.
        NetManager.getInstance(app).acceptServiceScheduled(null, "1000000006");
        idleUntil(() -> "ASSIGNED".equals(server.getServiceStatus("1000000006")));
        // A full minute fires the list's periodic refresh; the newly assigned service then appears
        // as the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> count(turned) == 2);
        assertEquals("08003 Barcelona", text(row(turned, 1), R.id.rowservicescheduledTVaddress));

        // Closed before its list arrives: the late reply starts no refresh.
        screen.pause().stop().destroy();
        // Built and destroyed while holding the lock, so the reply can only arrive after the
        // screen is gone; screen is set to null so stopAll does not destroy it again.
        synchronized (server) {
            open(ServiceScheduledActivity.class, R.id.aservicescheduledFlist);
            screen.pause().stop().destroy();
            screen = null;
        }
        settle();
        // Nothing for the fragment class may remain queued once the late reply has been handled.
        assertEquals(0, pending(ServiceScheduledFragment.class));
    }

    @Test
    public void scheduledRowShowsTheHourWithinFourHoursThePostalCodeAndTownAndTheStop() throws Exception {
        StopBean stop = new StopBean();
        stop.setId(2);
        stop.setName("Estació de Sants");
        // The stop list is set before the screen opens so the row can turn stop id 2 into its
        // name.
        WTService.setStopList(new ArrayList<StopBean>(Arrays.asList(stop)));
        login(DRIVER, PASSWORD);
        ListFragment list = open(ServiceScheduledActivity.class, R.id.aservicescheduledFlist);
        idleUntil(() -> count(list) == 1);

        // Two hours ahead with the minute forced to 05 stays within four hours, so the row shows
        // only the hour: at 14:20 this gives 16:05 and the text "A las 16:05", still 1 h 45 min
        // away.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 2);
        soon.set(Calendar.MINUTE, 5);
        ServiceBean s = new ServiceBean();
        s.setServiceId("1");
        s.setDate(soon.getTime());
        s.setPickup(new LocationBean());
        s.getPickup().setAddress("Carrer de Sants 79, 08014 Barcelona, Spain");
        s.setStopId(2);
        // The reply is passed to the fragment as a message with what 1 and replaces the list
        // already loaded.
        NetResponse reply = new NetResponse();
        reply.setResponseObject(new ArrayList<ServiceBean>(Arrays.asList(s)));
        ((android.os.Handler.Callback) list).handleMessage(Message.obtain(null, 1, reply));

        View row = row(list, 0);
        assertEquals("A las " + soon.get(Calendar.HOUR_OF_DAY) + ":05", text(row, R.id.rowservicescheduledTVdate));
        // Only the postal code and town are taken from the full pickup address.
        assertEquals("08014 Barcelona", text(row, R.id.rowservicescheduledTVaddress));
        assertEquals(View.VISIBLE, visibility(row, R.id.rowservicescheduledTVstop));
        assertEquals("Estació de Sants", text(row, R.id.rowservicescheduledTVstop));
    }

    @Test
    public void poolIsNotifiedWithItsCountListedAndATapOpensTheOffer() throws Exception {
        login(DRIVER, PASSWORD);
        service = Robolectric.buildService(WTService.class).create();
        // Both the taxi and the pool must be loaded before the clock moves, or the 30 s poll would
        // have no status to act on.
        idleUntil(() -> WTService.getTaxiBean() != null && WTService.getPoolList() != null);
        // The pool is asked for every 30 s; an ONLINE taxi is told of it in the status bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("2 servicios en la bolsa", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap's PendingIntent may carry a back stack; the last saved intent is the one shown,
        // and it must open the pool screen.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(ServicePoolActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        ListFragment list = open(ServicePoolActivity.class, R.id.aservicepoolFlist);
        // The pool screen fills from the data the service already holds, so the count is checked
        // without waiting.
        assertEquals(2, count(list));
        View row = row(list, 0);
        assertEquals("Gran Via de les Corts Catalanes 600, 08007 Barcelona", text(row, R.id.rowservicepoolTVaddress));
        assertEquals(View.GONE, visibility(row, R.id.rowservicepoolIVscheduled));
        assertEquals(View.VISIBLE, visibility(row(list, 1), R.id.rowservicepoolIVscheduled));

        // Tapping the first row opens the offer screen and passes that service as a serializable
        // extra.
        list.getListView().performItemClick(row, 0, 0);
        Intent offer = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(NewServiceActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("1000000005", ((ServiceBean) offer.getSerializableExtra("serviceBean")).getServiceId());
    }
}
