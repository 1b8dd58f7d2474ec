/*
 * Tests leaving the app from the status screen while WTService runs, through the close-app menu
 * item and through the profile screen's close-session item. The @Before logs in, creates the
 * service, waits for its taxi bean and opens the status screen. awaitServiceStoppedAndScreenClosed
 * then feeds the last service intent the screen sent into that same service controller, since
 * Robolectric only records started services. Closing the app keeps the stored password, while
 * closing the session forgets it but keeps the login.
 */
package com.alravia.android;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alravia.android.preferences.WTPreferences;
import com.alravia.android.service.WTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Close app from the status menu, and the profile's close session. */
public class LogoutTest extends BackendTest {
    private ServiceController<WTService> service;
    private StatusActivity status;

    @Before
    public void loggedInWithServiceRunning() throws Exception {
        login(DRIVER, PASSWORD);
        service = Robolectric.buildService(WTService.class).create();
        // The service loads the taxi asynchronously, and the status screen is opened only after
        // the bean is there.
        idleUntil(() -> WTService.getTaxiBean() != null);
        status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The server must show the taxi logged in now, so that the later check that it is logged
        // out is meaningful.
        assertTrue(server.isLoggedIn(TAXI_ID));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Hands the service the start intent the screen sent last, waits for the screen to close. */
    private void awaitServiceStoppedAndScreenClosed() throws Exception {
        Intent last = null;
        // Every recorded start is drained, and only the most recent one is kept and used.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        assertEquals(WTService.class.getName(), last.getComponent().getClassName());
        // Flags 0 and start id 2; after this command the service must have called stopSelf and
        // logged the taxi out on the server.
        service.withIntent(last).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idleUntil(() -> status.isFinishing());
        assertFalse(server.isLoggedIn(TAXI_ID));
    }

    @Test
    public void closeAppStopsServiceLogsOutAndClosesScreen() throws Exception {
        shadowOf(status).clickMenuItem(R.id.menu_close_app);
        awaitServiceStoppedAndScreenClosed();
        assertEquals(PASSWORD, WTPreferences.getInstance(app).getPassword());
    }

    @Test
    public void closeSessionFromProfileForgetsPasswordKeepsLogin() throws Exception {
        shadowOf(status).clickMenuItem(R.id.menu_profile);
        Intent profileIntent = shadowOf(status).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        shadowOf(profile).clickMenuItem(R.id.menu_close_session);
        assertTrue(profile.isFinishing());
        ShadowActivity profileShadow = shadowOf(profile);
        // The profile's result code and intent are delivered by hand to the status screen, which
        // reacts by sending the stop intent to the service.
        shadowOf(status).receiveResult(profileIntent, profileShadow.getResultCode(), profileShadow.getResultIntent());

        awaitServiceStoppedAndScreenClosed();
        assertNull(WTPreferences.getInstance(app).getPassword());
        assertEquals(DRIVER, WTPreferences.getInstance(app).getLogin());

        // The system ends the stopped service; another driver logs in on the same phone.
        service.destroy();
        // A second driver logs in on the same phone; the header must then show that driver's name
        // and plate, not the first driver's.
        LoginActivity login = typeAndLogin("600333444", "secret2");
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The status screen is built from the intent the login screen started, as the real flow
        // would open it.
        status = Robolectric.buildActivity(StatusActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        service = Robolectric.buildService(WTService.class).create();
        idleUntil(() -> WTService.getTaxiBean() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the header's retry
        assertEquals("Marta Vidal", ((TextView) status.findViewById(R.id.ftaxiinfoTVname)).getText().toString());
        assertEquals("Matrícula: 5678 KLM", ((TextView) status.findViewById(R.id.ftaxiinfoTVplate)).getText().toString());
    }
}
