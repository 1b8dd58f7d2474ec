package com.alravia.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.alravia.android.net.PushConnection;
import com.alravia.android.service.WTService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Runs with the driver logged in and WTService up, its push connection to the stand-in open. */
public abstract class OnDutyTest extends BackendTest {

    protected ServiceController<WTService> service;

    /** Logs in, starts WTService as the status screen does and waits for the push connection. */
    protected void goOnDuty(String login, String password, final String taxiId) throws Exception {
        login(login, password);
        service = Robolectric.buildService(WTService.class).create();
        idleUntil(() -> PushConnection.isConnected() && server.getPushConnections(taxiId) == 1);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** A GPS fix, 5 s after the last one (the listeners ask for one each 5 s). */
    protected void fix(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a dialog's view. */
    protected static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** Waits for the next activity the app starts, from any thread. */
    protected Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
