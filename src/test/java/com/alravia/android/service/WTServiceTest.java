/*
 * Runs WTService under Robolectric against the test backend and checks how it reacts to GPS
 * positions, how it tests zone membership, how it polls the pool and what an assigned service
 * does. drive() moves the main looper on 5 s and feeds one position through the shadow
 * LocationManager. serverHas() polls the backend until it holds a given status and latitude, so a
 * test alternates positions with checks on what the service kept and what the server received.
 * Private parts are reached by reflection: isInZone is invoked on a service that was built but not
 * created, and a static report time is set back. The pool tests move the looper on 30 s at a time
 * and compare the titles of the posted notifications.
 */
package com.alravia.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alravia.android.IncomingServiceActivity;
import com.alravia.android.OnDutyTest;
import com.alravia.android.bean.LoginBean;
import com.alravia.android.bean.VertexBean;
import com.alravia.android.bean.ZoneBean;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WTServiceTest extends OnDutyTest {

    /** A GPS fix 5 s after the previous one (the service asks for one every 5 s). */
    public static void drive(Application app, double lat, double lng, float speed, float accuracy) {
        // Five seconds pass before each position, matching the interval the service asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // The position is stamped with the shadow clock's elapsed time after that step.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling runs whatever the listener posted to the main thread before the test looks at the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serverHas(final String status, final double lat) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The latitude is compared exactly, so the value reported must reach the server
                // unchanged.
                return status.equals(server.getTaxiStatus(TAXI_ID)) && server.getTaxiPosition(TAXI_ID)[0] == lat;
            }
        });
    }

    @Test
    public void repliesArrivingAfterTheServiceIsDestroyedStartNothing() throws Exception {
        login(DRIVER, PASSWORD);
        // Created and destroyed inside the server lock, so the service's first requests get their
        // replies only after it is gone.
        synchronized (server) {
            Robolectric.buildService(WTService.class).create().destroy();
        }
        // Once those replies are in, nothing may be pending for WTService and no location listener
        // may remain registered.
        settle();
        assertEquals(0, pending(WTService.class));
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixesAreReportedOnFirstFixAfter100mOr60sAndNeverOffline() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        drive(app, 41.3850, 2.1640, 0, 10);
        serverHas("ON", 41.3850);
        Location first = WTService.getLastLocationReported();
        // 0.00045 degrees of latitude is about 50 m, under 100 m, so the last reported position
        // stays the same object.
        drive(app, 41.38545, 2.1640, 0, 10); // 50 m
        assertSame(first, WTService.getLastLocationReported());
        // Accuracy 300 keeps this position from being reported, yet getLastLocation still takes
        // it.
        drive(app, 41.3870, 2.1640, 0, 300); // too inaccurate
        assertEquals(41.3870, WTService.getLastLocation().getLatitude(), 0);
        assertSame(first, WTService.getLastLocationReported());
        // Measured from the last report at 41.3850: 0.00135 degrees is about 150 m, so this
        // position is sent.
        drive(app, 41.38635, 2.1640, 0, 10); // 150 m
        serverHas("ON", 41.38635);
        // Setting the last report time back 61 s makes the next position, only about 5 m further
        // on, due by time rather than by distance.
        setStatic(WTService.class, "lastNotificationTime", System.currentTimeMillis() - 61000);
        drive(app, 41.38640, 2.1640, 0, 10);
        serverHas("ON", 41.38640);
        // While OFFLINE nothing is sent, even after a move of nearly 1 km.
        WTService.setTaxiStatus(TaxiStatus.OFFLINE);
        drive(app, 41.3950, 2.1640, 0, 10);
        assertEquals(41.38640, WTService.getLastLocationReported().getLatitude(), 0);
    }

    @Test
    public void slowTaxiWithin100mOfAStopChecksInAndOver200mChecksOut() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        drive(app, 41.38808, 2.1700, 0, 10); // 120 m north of stop 1
        drive(app, 41.38745, 2.1700, 5, 10); // 50 m, too fast
        assertEquals(TaxiStatus.ONLINE, WTService.getTaxiStatus());
        // The same point at speed 1 is slow enough: the local status becomes STOP, and the server
        // then records the check-in at stop 1.
        drive(app, 41.38745, 2.1700, 1, 10);
        assertEquals(TaxiStatus.STOP, WTService.getTaxiStatus());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return server.getStopCheckIn(TAXI_ID) == 1; }
        });
        // 150 m lies between the 100 m check-in distance and the 200 m check-out distance, so the
        // status holds.
        drive(app, 41.38835, 2.1700, 0, 10); // 150 m
        assertEquals(TaxiStatus.STOP, WTService.getTaxiStatus());
        drive(app, 41.38925, 2.1700, 0, 10); // 250 m
        assertEquals(TaxiStatus.ONLINE, WTService.getTaxiStatus());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return server.getStopCheckIn(TAXI_ID) == 0; }
        });
    }

    /**
     * Takes latitude and longitude in alternating pairs, so it needs an even count of values.
     */
    private static ZoneBean zone(double... latLng) {
        ZoneBean zone = new ZoneBean();
        zone.setVertexList(new ArrayList<VertexBean>());
        for (int i = 0; i < latLng.length; i += 2) {
            VertexBean v = new VertexBean();
            v.setLat(latLng[i]);
            v.setLng(latLng[i + 1]);
            zone.getVertexList().add(v);
        }
        return zone;
    }

    private boolean inZone(ZoneBean zone, double lat, double lng) throws Exception {
        Method m = WTService.class.getDeclaredMethod("isInZone", Location.class, ZoneBean.class);
        m.setAccessible(true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The service is built but never created, so this call exercises only isInZone, with no
        // lifecycle behind it.
        return (Boolean) m.invoke(Robolectric.buildService(WTService.class).get(), l, zone);
    }

    @Test
    public void isInZone() throws Exception {
        // Vertices are (lat, lng) pairs; this square spans 0 to 10 on both axes.
        ZoneBean square = zone(0, 0, 0, 10, 10, 10, 10, 0);
        assertTrue(inZone(square, 5, 5));
        assertFalse(inZone(square, 5, 11));
        assertFalse(inZone(square, 11, 5));
        // a U open to the north: its arms are inside, the notch between them is not
        ZoneBean u = zone(0, 0, 10, 0, 10, 3, 4, 3, 4, 7, 10, 7, 10, 10, 0, 10);
        assertTrue(inZone(u, 8, 1));
        assertTrue(inZone(u, 2, 5));
        // (8, 5) lies in the notch between the arms, which covers lat 4 to 10 and lng 3 to 7.
        assertFalse(inZone(u, 8, 5));
        // a diamond: its centre lies on the latitude of its east and west vertices
        ZoneBean diamond = zone(0, 5, 5, 10, 10, 5, 5, 0);
        assertTrue(inZone(diamond, 5, 5));
        assertFalse(inZone(diamond, 5, 11));
    }

    private List<String> notifications() {
        List<String> titles = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(String.valueOf(shadowOf(n).getContentTitle()));
        return titles;
    }

    private void nextPoolPoll(final List<String> expected) throws Exception {
        // Thirty seconds of looper time start the next pool poll; the titles are then polled until
        // they match exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return notifications().equals(expected); }
        });
    }

    @Test
    public void poolNotificationShowsTheCountWhileOnlineOrAtAStop() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        // two expects exactly one notification, reporting a pool of 2; none expects no
        // notification at all.
        List<String> two = Arrays.asList("2 servicios en la bolsa"), none = new ArrayList<String>();
        nextPoolPoll(two);
        // A BUSY taxi gets no pool notification, and switching to STOP brings it back.
        WTService.setTaxiStatus(TaxiStatus.BUSY);
        nextPoolPoll(none);
        WTService.setTaxiStatus(TaxiStatus.STOP);
        nextPoolPoll(two);
        LoginBean other = JSONManager.login("600333444", "secret2", 1);
        // Another session accepts two services; with them gone, the next poll finds an empty pool
        // and the notification is removed.
        JSONManager.acceptService("1000000005", other);
        JSONManager.acceptService("1000000006", other);
        nextPoolPoll(none);
    }

    @Test
    public void assignedServiceOpensTheServiceScreen() throws Exception {
        // With this account, going on duty starts IncomingServiceActivity.
        goOnDuty("600555666", "secret3", "0000000003");
        assertEquals(IncomingServiceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
