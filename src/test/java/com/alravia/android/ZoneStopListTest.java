/*
 * Drives the zone list screen and then the stop list screen against the test backend, reading each
 * row's name and taxi count through the list adapter. Each screen is opened while the server lock
 * is held, and the test waits until the expected rows appear. A second session then checks in
 * through JSONManager, the main looper moves on 30 s, and the test waits for the changed count.
 * awayWhileReloading pauses and resumes a screen while a reload is under way and expects one
 * pending reload afterwards. Screens still held are torn down after each test, so a field must be
 * set to null once its screen is destroyed by hand.
 */
package com.alravia.android;

import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.alravia.android.bean.LoginBean;
import com.alravia.android.net.JSONManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ZoneStopListTest extends BackendTest {
    /**
     * Each controller stays null until its screen is opened, and goes back to null after a manual
     * destroy so that closeScreens does not tear it down a second time.
     */
    private ActivityController<? extends ActionBarActivity> zones, stops;

    @After
    public void closeScreens() {
        // Teardown follows the lifecycle order pause, stop, destroy, and only for a screen still
        // held.
        if (zones != null) zones.pause().stop().destroy();
        if (stops != null) stops.pause().stop().destroy();
    }

    private static ListFragment list(ActivityController<? extends ActionBarActivity> screen, int id) {
        // Looks the list up by its layout id in the activity's support fragment manager.
        return (ListFragment) screen.get().getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Opens the screen while the stand-in holds its answer back: the lists take answers only once
     * on screen, and in Robolectric a fast answer could otherwise come before the first layout.
     */
    private ActivityController<? extends ActionBarActivity> open(Class<? extends ActionBarActivity> type) {
        synchronized (server) {
            // setup() runs create, start, resume and the first layout inside the lock, so any
            // reply that needs the server lock can only arrive once the list is on screen.
            return Robolectric.buildActivity(type).setup();
        }
    }

    /** "name count" of a row, as the row shows it. */
    private static String row(ListFragment f, int position) {
        // Gives null instead of throwing while there is no adapter or it has too few rows, so
        // idleUntil can keep polling until data arrives; position 2, for example, needs at least 3
        // rows.
        if (f.getListAdapter() == null || f.getListAdapter().getCount() <= position) return null;
        // Builds a new row view with nothing to recycle, so the texts reflect the adapter's
        // current data.
        View row = f.getListAdapter().getView(position, null, f.getListView());
        return ((TextView) row.findViewById(R.id.rowzonelistTVname)).getText() + " "
                + ((TextView) row.findViewById(R.id.rowzonelistTVtaxis)).getText();
    }

    /** Away and back while a reload is on its way: one reload chain goes on. */
    private void awayWhileReloading(ActivityController<? extends ActionBarActivity> screen, Class<?> list) throws Exception {
        synchronized (server) {
            // Still holding the lock, 30 s pass so the periodic reload fires but its answer waits;
            // the pause and resume then happen while that reload is in flight.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            screen.pause().resume();
        }
        // Once the lock is released, the reload finishes; a pending count of exactly 1 for the
        // list class shows that the pause and resume did not start a second chain.
        idleUntil(() -> pending(list) > 0);
        settle();
        assertEquals(1, pending(list));
    }

    @Test
    public void zoneAndStopListsShowTaxiCountsAndRefreshEveryThirtySeconds() throws Exception {
        // The app logs in as the driver, and a second driver gets its own session through
        // JSONManager to change counts without touching the app's session.
        login(DRIVER, PASSWORD);
        LoginBean other = JSONManager.login("600333444", "secret2", 1);
        zones = open(ZoneListActivity.class);
        ListFragment zoneList = list(zones, R.id.azonelistFlist);
        // Waiting for the last row first means the whole list has loaded before rows 0 and 1 are
        // read.
        idleUntil(() -> "Sants 2".equals(row(zoneList, 2)));
        assertEquals("Ciutat Vella 2", row(zoneList, 0));
        assertEquals("Eixample 1", row(zoneList, 1));
        // Another driver enters the Eixample: the list shows it 30 s later.
        JSONManager.zoneCheckIn(2, other);
        // The 30 s step fires the next periodic reload, which picks up the check-in made just
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> "Eixample 2".equals(row(zoneList, 1)));
        awayWhileReloading(zones, ZoneListFragment.class);
        // Destroyed and cleared here, so the stop list part runs with no zone screen alive and
        // closeScreens skips it.
        zones.pause().stop().destroy();
        zones = null;

        stops = open(StopListActivity.class);
        ListFragment stopList = list(stops, R.id.astoplistFlist);
        idleUntil(() -> "Passeig de Gràcia - Diagonal 0".equals(row(stopList, 3)));
        assertEquals("Plaça de Catalunya 1", row(stopList, 0));
        assertEquals("Estació de Sants 2", row(stopList, 1));
        JSONManager.stopCheckIn(3, other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> "Sagrada Família 1".equals(row(stopList, 2)));
        awayWhileReloading(stops, StopListFragment.class);
    }
}
