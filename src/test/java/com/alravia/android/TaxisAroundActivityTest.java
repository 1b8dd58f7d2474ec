/*
 * Checks the map of taxis around: markers for taxis and stops, their periodic refreshes, the
 * stop-radius circles and zone polygons toggled from the menu, the single error dialog on refused
 * requests, and the icon chosen for each taxi status and stop count. Markers are compared by their
 * icon's drawable resource, sorted wherever the map's marker order is not fixed. The first test
 * logs in a second driver through JSONManager to change what the server returns between refreshes.
 */
package com.alravia.android;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alravia.android.bean.LocationBean;
import com.alravia.android.bean.LoginBean;
import com.alravia.android.bean.StopBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;
import com.alravia.android.service.WTService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TaxisAroundActivityTest extends BackendTest {
    private ServiceController<WTService> service;
    private ActivityController<TaxisAroundActivity> screen;

    @After
    public void stopAll() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private GoogleMap map() {
        // Reaches the map through the fragment of the current screen, so it can only be called
        // after screen is built.
        return ((SupportMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Collects icon resources in the order the map returns its markers.
     */
    private List<Integer> icons() {
        List<Integer> icons = new ArrayList<Integer>();
        for (Marker m : map().getMarkers()) icons.add(m.getIcon().getResourceId());
        return icons;
    }

    @Test
    public void mapShowsTaxisAndStopsRefreshesAndTogglesCirclesAndZones() throws Exception {
        login(DRIVER, PASSWORD);
        service = Robolectric.buildService(WTService.class).create();
        idleUntil(() -> WTService.getZoneList() != null);
        screen = Robolectric.buildActivity(TaxisAroundActivity.class).setup();
        // Stand-in: taxis INCO, ON, BUSY, ONGO, INCO drawn (OFF, STOP, WAIT not); stops hold 1, 2, 0, 0 taxis.
        List<Integer> expected = Arrays.asList(R.drawable.marker_taxi_inco, R.drawable.marker_taxi_on, R.drawable.marker_taxi_busy,
                R.drawable.marker_taxi_ongo, R.drawable.marker_taxi_inco, R.drawable.marker_stop_1, R.drawable.marker_stop_2,
                R.drawable.marker_stop, R.drawable.marker_stop);
        // Both lists are sorted so that only which icons appear counts, not their order.
        Collections.sort(expected);
        idleUntil(() -> { List<Integer> icons = icons(); Collections.sort(icons); return expected.equals(icons); });

        // Another driver comes online and queues at stop 3: the 15 s and 45 s refreshes show it.
        LoginBean other = JSONManager.login("600333444", "secret2", 1);
        JSONManager.stopCheckIn(3, other);
        // The second driver, ONLINE at this position, adds one taxi marker, taking the count from
        // 9 to 10 after the 15 s refresh.
        JSONManager.sendStatus(41.38, 2.142, TaxiStatus.ONLINE, other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idleUntil(() -> map().getMarkers().size() == 10);
        // 30 s more makes 45 s, the stop refresh; stop 3 now holds one taxi, so a second
        // marker_stop_1 icon appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> Collections.frequency(icons(), R.drawable.marker_stop_1) == 2);

        // The menu item toggles the circles: four of radius 80 on the first click, none on the
        // second.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_stop_radius);
        assertEquals(4, map().getCircles().size());
        assertEquals(80, map().getCircles().get(0).getRadius(), 0);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_stop_radius);
        assertEquals(0, map().getCircles().size());

        shadowOf(screen.get()).clickMenuItem(R.id.menu_view_zones);
        List<Polygon> zones = map().getPolygons();
        assertEquals(3, zones.size());
        // "#E53935": fill alpha 64, stroke alpha 172, same RGB.
        assertEquals(0x40E53935, zones.get(0).getFillColor());
        assertEquals(0xACE53935, zones.get(0).getStrokeColor());
        assertEquals(4, zones.get(0).getPoints().size());
        shadowOf(screen.get()).clickMenuItem(R.id.menu_view_zones);
        assertEquals(0, map().getPolygons().size());

        // Away and back: the refreshes start again and show the other driver gone off duty.
        screen.pause();
        JSONManager.sendStatus(41.38, 2.142, TaxiStatus.OFFLINE, other);
        screen.resume();
        idleUntil(() -> map().getMarkers().size() == 9);
    }

    @Test
    public void bothFirstRequestsRefusedShowOneErrorDialog() throws Exception {
        login(DRIVER, PASSWORD);
        // Changing the password on the server makes both first requests of this session fail.
        server.changePassword(TAXI_ID, "changed");
        screen = Robolectric.buildActivity(TaxisAroundActivity.class).setup();
        settle();
        int dialogs = 0;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) if (f instanceof ErrorDialog) dialogs++;
        // The two refused requests must still yield a single ErrorDialog.
        assertEquals(1, dialogs);
    }

    @Test
    public void markerFollowsTaxiStatusAndStopCount() throws Exception {
        ArrayList<StopBean> stops = new ArrayList<StopBean>();
        // Stops numbered 0 to 6 cover every marker step: 0 plain, 1 to 5 numbered, 6 the "more"
        // marker.
        for (int num = 0; num <= 6; num++) {
            StopBean stop = new StopBean();
            stop.setLocation(new LocationBean());
            stop.setNum(num);
            stops.add(stop);
        }
        WTService.setStopList(stops);
        ArrayList<TaxiBean> taxis = new ArrayList<TaxiBean>();
        // One taxi per TaxiStatus value; the expected list has four taxi markers, so the other
        // values draw none.
        for (TaxiStatus status : TaxiStatus.values()) {
            TaxiBean taxi = new TaxiBean();
            taxi.setLocation(new LocationBean());
            taxi.setStatus(status);
            taxis.add(taxi);
        }
        // Recreated screen: it draws the saved taxis and the stops the service holds.
        Bundle saved = new Bundle();
        saved.putSerializable("taxiList", taxis);
        // Creating from the saved bundle means the taxi list needs no request, so icons are read
        // at once and in list order.
        screen = Robolectric.buildActivity(TaxisAroundActivity.class).create(saved).start().resume();
        assertEquals(Arrays.asList(R.drawable.marker_taxi_on, R.drawable.marker_taxi_busy, R.drawable.marker_taxi_inco,
                R.drawable.marker_taxi_ongo, R.drawable.marker_stop, R.drawable.marker_stop_1, R.drawable.marker_stop_2,
                R.drawable.marker_stop_3, R.drawable.marker_stop_4, R.drawable.marker_stop_5, R.drawable.marker_stop_more),
                icons());
    }
}
