/*
 * Checks the profile screen end to end. After logging in and creating WTService, the test waits
 * until the service holds both the taxi and the business data, then builds ProfileActivity and
 * checks every label, both photos and the three menu actions. The service controller is kept in a
 * field so the @After method can destroy it even when an assertion fails partway. The screen is
 * built only after the service's data is present, because the label assertions run straight after
 * setup with no wait.
 */
package com.alravia.android;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alravia.android.service.WTService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends BackendTest {
    /**
     * Assigned only after login succeeds; it stays null if login throws, which is why stopService
     * checks it before destroying.
     */
    private ServiceController<WTService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * Reads a label by view id; the cast throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The stand-in serves a 64 x 64 placeholder for every photo. */
    private static boolean photo(ProfileActivity a, int id) {
        // Any other drawable, or none at all, fails the check, so idleUntil keeps waiting until
        // the downloaded bitmap is set.
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    @Test
    public void profileShowsDriverCarAddressBillingAndPhotosAndItsMenuActs() throws Exception {
        login(DRIVER, PASSWORD);
        service = Robolectric.buildService(WTService.class).create();
        // Both beans must be present before the screen is built, since nothing below waits for the
        // labels.
        idleUntil(() -> WTService.getTaxiBean() != null && WTService.getBusinessBean() != null);

        // setup runs the full create, start and resume sequence, so the labels are filled by the
        // time c.get() returns.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity a = c.get();
        assertEquals("Jordi Puig", text(a, R.id.aprofileTVname));
        assertEquals("Licencia: 1234 (Barcelona)", text(a, R.id.aprofileTVlicense));
        assertEquals("Teléfono: 600111222", text(a, R.id.aprofileTVmsisdn));
        assertEquals("Email: jordi.puig@example.org", text(a, R.id.aprofileTVemail));
        assertEquals("Matrícula: 1234 HBC", text(a, R.id.aprofileTVplate));
        assertEquals("Marca: Toyota", text(a, R.id.aprofileTVbrand));
        assertEquals("Modelo: Prius+", text(a, R.id.aprofileTVmodel));
        assertEquals("Acepta tarjeta: Sí", text(a, R.id.aprofileTVcreditcard));
        assertEquals("Eurotaxi: No", text(a, R.id.aprofileTVeurotaxi));
        assertEquals("Dirección: Carrer de Mallorca 123", text(a, R.id.aprofileTVaddress));
        assertEquals("Ciudad: Barcelona", text(a, R.id.aprofileTVaddresscity));
        assertEquals("Código postal: 08036", text(a, R.id.aprofileTVaddresspc));
        assertEquals("Nombre fiscal: Jordi Puig Soler", text(a, R.id.aprofileTVbillingname));
        assertEquals("Dirección fiscal: Carrer de Mallorca 123, 08036 Barcelona", text(a, R.id.aprofileTVbillingaddress));
        assertEquals("CIF: 12345678Z", text(a, R.id.aprofileTVcif));
        assertEquals("Cuenta bancaria: ES9121000418450200051332", text(a, R.id.aprofileTVbankaccount));
        // Both photos come from the stand-in's photo paths.
        idleUntil(() -> photo(a, R.id.aprofileIVphoto) && photo(a, R.id.aprofileIVfleet));

        ShadowActivity shadow = shadowOf(a);
        shadow.clickMenuItem(R.id.menu_service_history);
        // Service history opens as a plain started activity, read back from the shadow's queue of
        // started intents.
        assertEquals(ServiceHistoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.menu_change_password);
        // Change password hands off to a browser with ACTION_VIEW; only the presence of
        // change_password in the URL is checked, not the full address.
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("change_password"));
        // Choosing change password also finishes this screen, so a fresh instance is built for the
        // close-session item.
        assertTrue(a.isFinishing());

        ProfileActivity b = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(b).clickMenuItem(R.id.menu_close_session);
        // Close session starts nothing; it reports back through the result code for the calling
        // screen to act on.
        assertEquals(ProfileActivity.RESULT_CLOSE_SESSION, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }
}
