/*
 * Tests the offer screen that opens when the server pushes a service to the on-duty taxi. Each
 * offer becomes a ViewPager page, built by a NewServiceFragment from its ServiceBean argument, and
 * is announced by speech and by vibration. A later push reaches the same screen through newIntent
 * and adds a page. Rejecting removes the current page, while accepting either starts
 * IncomingServiceActivity or shows a ServiceErrorDialog. Once no pages are left, the screen
 * finishes; if an error is showing, it finishes only after that error is dismissed.
 */
package com.alravia.android;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alravia.android.bean.ServiceBean;
import com.alravia.android.dialog.NetErrorDialog;
import com.alravia.android.net.JSONManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewServiceActivityTest extends OnDutyTest {

    private ActivityController<NewServiceActivity> offer(String serviceId) throws Exception {
        assertEquals(1, server.offer(serviceId));
        return Robolectric.buildActivity(NewServiceActivity.class, nextStarted()).setup();
    }

    /**
     * A page is found through the service id in its fragment's arguments; fragments without a view
     * are skipped, so a page not yet laid out gives null.
     */
    private static View page(NewServiceActivity activity, String serviceId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof NewServiceFragment && f.getView() != null
                    && serviceId.equals(((ServiceBean) f.getArguments().getSerializable("service")).getServiceId()))
                return f.getView();
        return null;
    }

    private static int pages(NewServiceActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.aincomingserviceVP)).getAdapter().getCount();
    }

    /**
     * Waits for the error dialog that a failed accept reply brings; callers use it only where the
     * accept is expected to fail.
     */
    private NewServiceActivity.ServiceErrorDialog accept(final NewServiceActivity activity) throws Exception {
        activity.findViewById(R.id.aincomingserviceBTaccept).performClick();
        idleUntil(() -> fragment(activity, NewServiceActivity.ServiceErrorDialog.class) != null);
        return fragment(activity, NewServiceActivity.ServiceErrorDialog.class);
    }

    @Test
    public void pushedOffersOpenOnePageEachAndAcceptStartsTheService() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        fix(41.3850, 2.1640); // 200 m from the pickup of 1000000001
        ActivityController<NewServiceActivity> c = offer("1000000001");
        NewServiceActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.aincomingserviceVP);
        // The page title and the spoken text both give the 200 m distance, with "metros" spelled
        // out for speech.
        assertEquals("Servicio a 200 m", pager.getAdapter().getPageTitle(0).toString());
        View page = page(a, "1000000001");
        assertEquals("200 m", ((TextView) page.findViewById(R.id.aincomingserviceTVdistance)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.aincomingserviceIVcreditcard).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.aincomingserviceIVeurotaxi).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.aincomingserviceIVspecialdestination).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.aincomingserviceTVscheduled).getVisibility());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Servicio a 200 metros", tts.getLastSpokenText());
        // The offer also vibrates for 1500 ms.
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // A second offer, scheduled, adds its page
        assertEquals(1, server.offer("1000000006"));
        // The second push is handed to the open screen as a new intent; a second page and a second
        // spoken announcement follow.
        c.newIntent(nextStarted());
        assertEquals(2, pages(a));
        assertEquals(2, tts.getSpokenTextList().size());
        pager.setCurrentItem(1);
        page = page(a, "1000000006");
        assertEquals(new SimpleDateFormat("HH:mm").format(JSONManager.sdfISO.parse("2030-06-16T18:00:00.000Z")),
                ((TextView) page.findViewById(R.id.aincomingserviceTVscheduled)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.aincomingserviceIVpool).getVisibility());

        // Rejecting it removes its page; accepting the first takes that service
        a.findViewById(R.id.aincomingserviceBTreject).performClick();
        assertEquals(1, pages(a));
        a.findViewById(R.id.aincomingserviceBTaccept).performClick();
        assertEquals(IncomingServiceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("ASSIGNED", server.getServiceStatus("1000000001"));
        c.destroy();
    }

    @Test
    public void acceptAnsweredTakenCancelledOrUnreachableAndRejectOfTheLastOffer() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        ActivityController<NewServiceActivity> c = offer("1000000001");
        NewServiceActivity a = c.get();
        assertEquals(1, server.offer("1000000002"));
        c.newIntent(nextStarted());
        // Another driver logs in and takes 1000000002 first, so this taxi's accept of that page is
        // answered as already assigned.
        JSONManager.acceptService("1000000002", JSONManager.login("600555666", "secret3", 1));
        ((ViewPager) a.findViewById(R.id.aincomingserviceVP)).setCurrentItem(1);

        // The failed offer's page is removed and the other one stays; dismissing the error leaves
        // the screen open.
        NewServiceActivity.ServiceErrorDialog error = accept(a);
        assertEquals(1, pages(a));
        assertNull(page(a, "1000000002"));
        assertNotNull(page(a, "1000000001"));
        assertEquals(app.getString(R.string.error_service_already_asigned), text(error, R.id.dialogerrorTV));
        error.getDialog().findViewById(R.id.dialogerrorBT).performClick();
        assertFalse(a.isFinishing());

        // The last offer taken too: the screen, even recreated, closes once the error is read
        JSONManager.acceptService("1000000001", JSONManager.login("600555666", "secret3", 1));
        accept(a);
        assertEquals(0, pages(a));
        // Recreating keeps the error dialog as a fragment; with no pages left, dismissing it
        // finishes the new screen.
        c.recreate();
        error = fragment(c.get(), NewServiceActivity.ServiceErrorDialog.class);
        error.getDialog().findViewById(R.id.dialogerrorBT).performClick();
        assertTrue(c.get().isFinishing());
        c.destroy();

        c = offer("1000000010");
        final NewServiceActivity b = c.get();
        server.cancel("1000000010"); // the customer gives up before the driver accepts
        error = accept(b);
        // Code 10 is shown as raw code text, and after dismissal the offer still has its page.
        assertEquals("Error Code: 10", text(error, R.id.dialogerrorTV));
        error.getDialog().findViewById(R.id.dialogerrorBT).performClick();
        assertEquals(1, pages(b));
        // With the server stopped, accept shows the network-error dialog; rejecting this last
        // offer then closes the screen.
        server.stop();
        b.findViewById(R.id.aincomingserviceBTaccept).performClick();
        idleUntil(() -> fragment(b, NetErrorDialog.class) != null);
        b.findViewById(R.id.aincomingserviceBTreject).performClick();
        assertTrue(b.isFinishing());
        c.destroy();
    }
}
