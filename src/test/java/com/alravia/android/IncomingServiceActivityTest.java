/*
 * Drives the in-service screen with Robolectric for a taxi that is already on duty. Each test has
 * the server push an offer, accepts it on the offer screen, and then checks the loaded service's
 * fields, map markers, status changes and the ways the screen closes. The accept helper is the
 * shared entry point: goOnDuty must run first, and the helper returns only once
 * IncomingServiceActivity's static service bean is set. Every closing path goes through
 * clickAndWaitUntilClosed, which also requires WTService's static taxi status to be back at
 * ONLINE.
 */
package com.alravia.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alravia.android.dialog.DestinationListDialog;
import com.alravia.android.dialog.SelectDestinationDialog;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;
import com.alravia.android.service.WTService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IncomingServiceActivityTest extends OnDutyTest {

    /** The driver accepts the pushed offer: the service screen it opens, loaded. */
    private ActivityController<IncomingServiceActivity> accept(String serviceId) throws Exception {
        // The server's offer call must answer 1 before the next started intent is taken as the
        // offer screen's launch intent.
        assertEquals(1, server.offer(serviceId));
        // nextStarted gives the intent of the screen the push launched, so the offer screen is
        // built exactly as the push opened it.
        ActivityController<NewServiceActivity> offer = Robolectric.buildActivity(NewServiceActivity.class, nextStarted()).setup();
        offer.get().findViewById(R.id.aincomingserviceBTaccept).performClick();
        // Accepting starts the service screen, and its intent is taken the same way; the offer
        // screen is destroyed only after that, leaving the service screen as the only live one.
        ActivityController<IncomingServiceActivity> c = Robolectric.buildActivity(IncomingServiceActivity.class, nextStarted()).setup();
        offer.destroy();
        // The service details arrive asynchronously, so returning before the static bean is set
        // would make the callers' text and marker checks race the load.
        idleUntil(() -> IncomingServiceActivity.getServiceBean() != null);
        return c;
    }

    private static String text(IncomingServiceActivity activity, int id) {
        // Converts the CharSequence to a String so that assertEquals can compare it with a
        // literal.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Marker marker(IncomingServiceActivity activity, int icon) {
        // Markers are told apart only by their icon's resource id; the loop returns the first
        // match.
        for (Marker m : ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers())
            if (m.getIcon().getResourceId() == icon) return m;
        // No marker has that icon, so a caller's getPosition on the result fails the test at that
        // point.
        return null;
    }

    private void clickAndWaitUntilClosed(IncomingServiceActivity activity, Runnable click) throws Exception {
        // The action runs first, then the main looper idles until the screen finishes; each way of
        // ending a service must leave the taxi ONLINE.
        click.run();
        idleUntil(activity::isFinishing);
        assertEquals(TaxiStatus.ONLINE, WTService.getTaxiStatus());
    }

    /** Waits for the customer-cancelled alert; its button closes the screen. */
    private void confirmCancelled(IncomingServiceActivity activity) throws Exception {
        // The alert is added as a dialog fragment after the cancel is processed, so the test waits
        // for it before reading its text.
        idleUntil(() -> fragment(activity, IncomingServiceActivity.FinishAlertDialog.class) != null);
        IncomingServiceActivity.FinishAlertDialog alert = fragment(activity, IncomingServiceActivity.FinishAlertDialog.class);
        assertEquals(activity.getString(R.string.dialog_alert_service_canceled), text(alert, R.id.dialogerrorTV));
        clickAndWaitUntilClosed(activity, () -> alert.getDialog().findViewById(R.id.dialogerrorBT).performClick());
    }

    @Test
    public void serviceInProgressDrawsPickupAndTrackAndEndsWhenTheCustomerCancels() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        ActivityController<IncomingServiceActivity> c = accept("1000000006");
        IncomingServiceActivity a = c.get();
        assertEquals("Via Laietana 30, 08003 Barcelona", text(a, R.id.aongoingTVaddress));
        assertEquals("Detalles: Crucero, cuatro pasajeros", text(a, R.id.aongoingTVdetails));
        assertEquals(a.getString(R.string.button_service_pickup) + " Tomàs Grau", text(a, R.id.aongoingBTpickup));
        // The expected time is formatted in the local zone, the same way the screen formats it, so
        // the check holds in any time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(JSONManager.sdfISO.parse("2030-06-16T18:00:00.000Z")),
                text(a, R.id.aongoingTVdate));
        // With no fix yet, the customer marker already sits at the service's pickup coordinates.
        assertEquals(new LatLng(41.3830, 2.1760), marker(a, R.drawable.marker_customer).getPosition());

        // Two fixes: the first stays as the accept marker and the second moves the taxi marker;
        // the track polyline then holds exactly these two points.
        fix(41.3880, 2.1700);
        fix(41.3850, 2.1730);
        // Location fixes alone do not change the status: the taxi stays INCOMING until pickup is
        // pressed.
        assertEquals(TaxiStatus.INCOMING, WTService.getTaxiStatus());
        assertEquals(new LatLng(41.3850, 2.1730), marker(a, R.drawable.marker_taxi).getPosition());
        assertEquals(new LatLng(41.3880, 2.1700), marker(a, R.drawable.marker_accept).getPosition());
        GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals("300 m", text(a, R.id.aongoingTVdistance));

        // Cancelling on the server produces the service_canceled push, whose intent nextStarted
        // returns on the next line.
        server.cancel("1000000006");
        c.newIntent(nextStarted()); // the service_canceled push brings the screen forward
        confirmCancelled(a);
        c.destroy();
    }

    @Test
    public void pickupThenDestinationFromTheGeocoderThenFinish() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        ActivityController<IncomingServiceActivity> c = accept("1000000001");
        IncomingServiceActivity a = c.get();
        // Pickup marks the service ONGOING on the server and in WTService, swaps the bottom bar
        // from pickup to finish, and opens the destination search dialog.
        a.findViewById(R.id.aongoingBTpickup).performClick();
        idleUntil(() -> fragment(a, SelectDestinationDialog.class) != null);
        assertEquals("ONGOING", server.getServiceStatus("1000000001"));
        assertEquals(TaxiStatus.ONGOING, WTService.getTaxiStatus());
        assertEquals(View.VISIBLE, a.findViewById(R.id.aongoingLLbottomfinish).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.aongoingLLbottompickup).getVisibility());

        SelectDestinationDialog search = fragment(a, SelectDestinationDialog.class);
        ((EditText) search.getDialog().findViewById(R.id.dialogselectdestinationET)).setText("sants");
        // The search for "sants" answers with a list dialog of matches; clicking row 0 sets that
        // place as the destination.
        search.getDialog().findViewById(R.id.dialogselectdestinationBTsearch).performClick();
        idleUntil(() -> fragment(a, DestinationListDialog.class) != null);
        ListView list = (ListView) fragment(a, DestinationListDialog.class).getDialog().findViewById(R.id.dialogdestinationlistLV);
        assertEquals(2, list.getCount()); // both places of the file with "Sants" in them
        assertEquals("Carrer de Sants 1, Barcelona", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);

        // The destination line adds the postal code to the chosen list text, and the destination
        // marker moves to that place's coordinates.
        assertEquals("Carrer de Sants 1, Barcelona, 08014", text(a, R.id.aongoingTVdestinationaddress));
        assertEquals(new LatLng(41.3760, 2.1370), marker(a, R.drawable.marker_destination).getPosition());
        fix(41.3858, 2.1665);
        // After a fix, the distance reads in Km with a comma as the decimal separator, whereas the
        // earlier check read "300 m".
        assertEquals("2,6 Km", text(a, R.id.aongoingTVdistance));
        // The navigator button starts a google.navigation URI built from the destination's
        // latitude and longitude.
        a.findViewById(R.id.aongoingBTnavigator).performClick();
        assertEquals("google.navigation:q=41.376,2.137", shadowOf(app).getNextStartedActivity().getDataString());

        // Finish closes the screen, returns the taxi to ONLINE, and leaves the server recording
        // the service as FINISH.
        clickAndWaitUntilClosed(a, () -> a.findViewById(R.id.aongoingBTfinish).performClick());
        assertEquals("FINISH", server.getServiceStatus("1000000001"));
        c.destroy();
    }

    @Test
    public void serviceMenuWaitingCallClientNotFoundAndCancel() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        ActivityController<IncomingServiceActivity> c = accept("1000000001");
        IncomingServiceActivity a = c.get();
        // The waiting item sets WAITING locally at once; the server shows WAIT only after the fix
        // that follows, so the test sends one and then waits for it.
        shadowOf(a).clickMenuItem(R.id.menu_service_waiting);
        assertEquals(TaxiStatus.WAITING, WTService.getTaxiStatus());
        fix(41.3858, 2.1665);
        idleUntil(() -> "WAIT".equals(server.getTaxiStatus(TAXI_ID)));

        shadowOf(a).clickMenuItem(R.id.menu_service_call);
        // Call opens the dialer with ACTION_DIAL and does not place the call; the number is the
        // customer's.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:611222333", dial.getDataString());
        IncomingServiceActivity.getServiceBean().setUser(null); // no customer: the business is called
        shadowOf(a).clickMenuItem(R.id.menu_service_call);
        assertEquals("tel:933000100", shadowOf(app).getNextStartedActivity().getDataString());

        // Client-not-found closes the screen and the server records CLIENT_NF; a second accepted
        // service then covers the driver's own cancel, CANCEL_T.
        clickAndWaitUntilClosed(a, () -> shadowOf(a).clickMenuItem(R.id.menu_service_client_notfound));
        assertEquals("CLIENT_NF", server.getServiceStatus("1000000001"));
        c.destroy();

        c = accept("1000000002");
        IncomingServiceActivity b = c.get();
        clickAndWaitUntilClosed(b, () -> shadowOf(b).clickMenuItem(R.id.menu_service_cancel));
        assertEquals("CANCEL_T", server.getServiceStatus("1000000002"));
        c.destroy();
    }

    @Test
    public void cancellationFoundByThePollOrByCode10AndAnUnreachableServer() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        // Destroying the accepted screen still leaves the service in the static bean, which the
        // plain intent below relies on.
        accept("1000000001").destroy();
        // The screen opened again for the loaded service polls it; the push is not brought forward
        ActivityController<IncomingServiceActivity> c =
                Robolectric.buildActivity(IncomingServiceActivity.class, new Intent(app, IncomingServiceActivity.class)).setup();
        IncomingServiceActivity a = c.get();
        server.cancel("1000000001");
        // The cancel push is consumed here and never handed to the screen, so only the screen's
        // own polling, run by idling 30 s, can find the cancellation.
        nextStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        confirmCancelled(a);
        c.destroy();

        c = accept("1000000002");
        IncomingServiceActivity b = c.get();
        server.cancel("1000000002");
        nextStarted();
        b.findViewById(R.id.aongoingBTpickup).performClick(); // servicebegin answers 10
        confirmCancelled(b);
        c.destroy();

        // A screen that the push's cancel opens shows the alert once it is in front
        accept("1000000005").destroy();
        server.cancel("1000000005");
        c = Robolectric.buildActivity(IncomingServiceActivity.class, nextStarted()).setup();
        confirmCancelled(c.get());
        c.destroy();

        c = accept("1000000010");
        IncomingServiceActivity d = c.get();
        // With the server stopped, pickup fails: a network-error toast is shown, the wait dialog
        // is gone, and the screen stays open with the service.
        server.stop();
        d.findViewById(R.id.aongoingBTpickup).performClick();
        idleUntil(() -> d.getString(R.string.dialog_neterror_text).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(fragment(d, WaitDialog.class));
        assertFalse(d.isFinishing());
        c.destroy();
    }
}
