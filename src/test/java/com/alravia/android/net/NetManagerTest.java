package com.alravia.android.net;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alravia.android.BackendTest;
import com.alravia.android.preferences.WTPreferences;
import com.alravia.android.service.WTService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ended session is renewed silently; a refused renewal stops WTService. */
public class NetManagerTest extends BackendTest {

    /** Runs one NetManager call and waits for its reply on the main looper. */
    private static NetResponse call(Consumer<Message> action) throws Exception {
        final NetResponse[] reply = new NetResponse[1];
        Handler handler = new Handler(msg -> {
            reply[0] = (NetResponse) msg.obj;
            return true;
        });
        action.accept(handler.obtainMessage());
        idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void endedSessionIsRenewedAndTheCallsRepeated() throws Exception {
        login(DRIVER, PASSWORD);
        server.expireSessions(TAXI_ID);
        // The service's first calls, made at once, all meet the ended session.
        ServiceController<WTService> service = Robolectric.buildService(WTService.class).create();
        try {
            idleUntil(() -> WTService.getTaxiBean() != null && WTService.getBusinessBean() != null);
            assertEquals(TAXI_ID, WTService.getTaxiBean().getId());
            assertTrue(server.isLoggedIn(TAXI_ID));
            assertNull(shadowOf(app).getNextStoppedService());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void refusedRenewalStopsServiceAndForgetsPassword() throws Exception {
        login(DRIVER, PASSWORD);
        // The driver changed the password on the web: the running service's calls meet an ended session.
        server.changePassword(TAXI_ID, "changed");
        ServiceController<WTService> service = Robolectric.buildService(WTService.class).create();
        try {
            final Intent[] stopped = new Intent[1];
            idleUntil(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
            assertEquals(WTService.class.getName(), stopped[0].getComponent().getClassName());
            assertNull(WTPreferences.getInstance(app).getPassword());
            assertEquals(DRIVER, WTPreferences.getInstance(app).getLogin());
            // Later calls fail without asking the server until new credentials are given.
            assertEquals(NetResponse.CODE_ERROR, call(m -> NetManager.getInstance(app).getTaxiInfo(m)).getStatus());
            assertFalse(server.isLoggedIn(TAXI_ID));
        } finally {
            service.destroy();
        }
    }
}
