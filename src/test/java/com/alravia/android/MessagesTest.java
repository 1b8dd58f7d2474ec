/*
 * Walks the driver messages from end to end: WTService polls them, the status header's unread icon
 * appears, and the list screen shows rows with unread marks. Opening each message in the detail
 * screen shows its content and gets it marked READ on the server. The three controllers are fields
 * so that @After can tear down whichever ones are still alive. Screens are paused, stopped and
 * resumed by hand to follow the moves between them, and the helpers read rows straight from the
 * list fragment's adapter.
 */
package com.alravia.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alravia.android.service.WTService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends BackendTest {
    private ServiceController<WTService> service;
    private ActivityController<StatusActivity> status;
    private ActivityController<MessageListActivity> messages;

    @After
    public void stopAll() {
        // Torn down in reverse order of creation; a null field was never built or has already been
        // destroyed.
        if (messages != null) messages.pause().stop().destroy();
        if (status != null) status.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private int unreadIcon() {
        return status.get().findViewById(R.id.ftaxiinfoIVmessages).getVisibility();
    }

    private ListFragment list() {
        return (ListFragment) messages.get().getSupportFragmentManager().findFragmentById(R.id.amessagelistFlist);
    }

    private View row(int position) {
        // A new row view is built from the adapter on each call, so each check reflects the
        // adapter's current data.
        return list().getListAdapter().getView(position, null, list().getListView());
    }

    private boolean unread(int position) {
        return row(position).findViewById(R.id.rowmessageTVunread).getVisibility() == View.VISIBLE;
    }

    /**
     * Back on the list, which fetches the messages again; waits for that reply, as the row already
     * shows the tapped message read before it arrives.
     */
    private void reopenList() throws Exception {
        // Each fetch sets a new list object in the service, so a changed reference means the reply
        // has arrived.
        Object shown = WTService.getMessageList();
        messages.start().resume();
        idleUntil(() -> WTService.getMessageList() != shown);
    }

    /** Taps the row, opens the detail it asks for and goes back to the list; returns the web view's content. */
    private ShadowWebView open(int position, String title) {
        // The click records the detail intent; the list is then paused and stopped as if covered,
        // and reopenList resumes it.
        list().getListView().performItemClick(row(position), position, 0);
        Intent intent = shadowOf(messages.get()).getNextStartedActivity();
        messages.pause().stop();
        ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup();
        assertEquals(title, ((TextView) detail.get().findViewById(R.id.messagedetailTVtitle)).getText().toString());
        ShadowWebView web = shadowOf((WebView) detail.get().findViewById(R.id.messagedetailWV));
        // The detail is destroyed before returning, and the returned shadow still holds what the
        // web view loaded.
        detail.pause().stop().destroy();
        return web;
    }

    @Test
    public void messagesAreListedShownAndMarkedReadAndTheHeaderIconGoes() throws Exception {
        login(DRIVER, PASSWORD);
        service = Robolectric.buildService(WTService.class).create();
        status = Robolectric.buildActivity(StatusActivity.class).setup();
        assertEquals(View.GONE, unreadIcon());
        // The service polls the messages every 90 s; the header looks every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        idleUntil(() -> WTService.getMessageList() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The header's 10 s check finds unread messages in the polled list and shows the icon.
        assertEquals(View.VISIBLE, unreadIcon());

        status.get().findViewById(R.id.ftaxiinfoIVmessages).performClick();
        assertEquals(MessageListActivity.class.getName(),
                shadowOf(status.get()).getNextStartedActivity().getComponent().getClassName());
        status.pause().stop();
        messages = Robolectric.buildActivity(MessageListActivity.class).setup();
        // The list fills only after its own fetch, so the adapter appears later than setup.
        idleUntil(() -> list().getListAdapter() != null);
        assertEquals(3, list().getListAdapter().getCount());
        assertEquals("Normas de la parada del aeropuerto", ((TextView) row(0).findViewById(R.id.rowmessageTVtitle)).getText().toString());
        assertEquals(true, unread(0));
        assertEquals(true, unread(1));
        assertEquals(false, unread(2));
        // The full texts reach the service's list.
        assertEquals("http://example.org/avisos/aeropuerto.html", WTService.getMessageList().get(0).getText());

        // This message's text is a URL, and the detail loads it as a page; opening it makes the
        // server mark message 1 READ.
        assertEquals("http://example.org/avisos/aeropuerto.html", open(0, "Normas de la parada del aeropuerto").getLastLoadedUrl());
        idleUntil(() -> "READ".equals(server.getMessageStatus(1)));
        reopenList();
        assertEquals(false, unread(0));
        assertEquals(true, unread(1));

        // An HTML body is loaded with loadDataWithBaseURL as text/html, and the markup is kept as
        // it is.
        ShadowWebView.LoadDataWithBaseURL html = open(1, "Congreso en Fira Gran Via").getLastLoadDataWithBaseURL();
        assertEquals("text/html", html.mimeType);
        assertEquals(true, html.data.contains("<b>Fira Gran Via</b>"));
        idleUntil(() -> "READ".equals(server.getMessageStatus(2)));
        reopenList();
        assertEquals(false, unread(1));

        // Loaded as it is: loadData would read the "%" as the start of an escape.
        ShadowWebView.LoadDataWithBaseURL text = open(2, "Revisión ITV").getLastLoadDataWithBaseURL();
        assertEquals("text/plain", text.mimeType);
        assertEquals("Recuerda pasar la ITV antes del 30 de abril: el taller de la calle Aragó hace un 20% de descuento.", text.data);

        // Back on the status screen: no message is unread, the icon is gone.
        messages.destroy();
        messages = null;
        status.start().resume();
        // Resuming the status screen updates the header at once, without waiting for its 10 s
        // check.
        assertEquals(View.GONE, unreadIcon());
    }
}
