/*
 * Tests PushConnection both as WTService runs it and on its own, reaching private fields and the
 * private read method by reflection. The first test winds lastTestReceived back and moves the main
 * looper on a minute at a time to drive the periodic test message. It then checks that a stale
 * value closes the connection, that a new one comes up, and that stopping the server closes it
 * too. The second test checks that a refused push sends StatusActivity an intent whose error
 * dialog text follows the taxi's register status. The third feeds read a fixed text stream and
 * checks how messages are split and how test() writes one.
 */
package com.alravia.android.net;

import android.content.Intent;
import android.os.Looper;

import com.alravia.android.OnDutyTest;
import com.alravia.android.R;
import com.alravia.android.StatusActivity;
import com.alravia.android.enu.TaxiRegisterStatus;
import com.alravia.android.service.WTService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushConnectionTest extends OnDutyTest {

    /**
     * getDeclaredField on the runtime class finds only fields declared in that class, not
     * inherited ones; setAccessible opens private fields for reading and writing.
     */
    private static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Always returns false so that it can sit inside an idleUntil condition without ending the
     * wait.
     */
    private static boolean interrupt(Thread thread) {
        thread.interrupt();
        return false;
    }

    @Test
    public void connectsWithItsTokenAndStaysUpOnTestMessages() throws Exception {
        goOnDuty(DRIVER, PASSWORD, TAXI_ID);
        // The service's push connection object, which the code below also treats as a Thread.
        final Object push = field(service.get(), "pushConnection").get(service.get());
        // Each minute a test message goes out, and the answer to it is taken
        for (int i = 0; i < 2; i++) {
            // One second before now, so any answer taken after this point leaves a larger value.
            final long before = System.currentTimeMillis() - 1000;
            field(push, "lastTestReceived").setLong(push, before);
            // Sixty seconds of looper time send the next test message, and the wait ends when its
            // answer moves lastTestReceived past before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            idleUntil(() -> field(push, "lastTestReceived").getLong(push) > before);
        }
        assertTrue(PushConnection.isConnected());
        assertEquals(1, server.getPushConnections(TAXI_ID));

        // Two minutes without an answer close the connection; the next one (interrupted out of its
        // 10 s wait) stays up and is tested a minute later.
        field(push, "lastTestReceived").setLong(push, System.currentTimeMillis() - 121000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> !PushConnection.isConnected());
        // The || short-circuits, so interrupt runs only while no connection is up; it cuts the
        // reconnect wait short, returns false, and polling goes on until the new connection is up.
        idleUntil(() -> PushConnection.isConnected() || interrupt((Thread) push));
        // The new connection's starting value is the baseline that the test message a minute later
        // has to exceed.
        final long connected = field(push, "lastTestReceived").getLong(push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> field(push, "lastTestReceived").getLong(push) > connected);
        assertTrue(PushConnection.isConnected());

        // With the server gone, the connection has to drop without any action from the test.
        server.stop();
        idleUntil(() -> !PushConnection.isConnected());
    }

    @Test
    public void refusedPushShowsTheRegisterOrPushErrorOnTheStatusScreen() throws Exception {
        // This account's push is refused, and the first error shown is the incomplete-register
        // text.
        login("600333444", "secret2");
        service = Robolectric.buildService(WTService.class).create();
        Intent refused = nextStarted();
        assertEquals(StatusActivity.class.getName(), refused.getComponent().getClassName());
        assertFalse(PushConnection.isConnected());

        assertEquals(app.getString(R.string.error_incompleted_register), errorText(refused));
        // Once the cached taxi is marked REGISTERED, the same intent gives the push-connection
        // error, so the text is chosen from the register status when the intent is handled.
        WTService.getTaxiBean().setRegisterStatus(TaxiRegisterStatus.REGISTERED);
        assertEquals(app.getString(R.string.error_push_connection), errorText(refused));

        // A second refusal finds the dialog shown, and the dialog outlives a recreated screen.
        ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class).setup();
        status.newIntent(refused).newIntent(refused);
        status.recreate();
        assertNotNull(fragment(status.get(), StatusActivity.CloseAppErrorDialog.class));
        status.destroy();
    }

    /** The text of the error dialog that the intent brings up on a (singleTask) status screen. */
    private static String errorText(Intent intent) {
        // A new screen for each call, so the dialog read comes only from this intent.
        ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class).setup();
        status.newIntent(intent);
        String text = text(fragment(status.get(), StatusActivity.CloseAppErrorDialog.class), R.id.dialogerrorTV);
        status.destroy();
        return text;
    }

    @Test
    public void framesMessagesAsTypeLineTextLinesAndDot() throws Exception {
        PushConnection push = new PushConnection(app);
        // The stream has a leading blank line, a type line padded with spaces, a body over several
        // lines, a message with no body, and a last message with no closing dot.
        field(push, "br").set(push, new BufferedReader(new StringReader(
                "\n service \n<service>\n  <id>7</id>\n</service>\n.\ntest\n.\nresult\n<result/>")));
        Method read = PushConnection.class.getDeclaredMethod("read");
        read.setAccessible(true);
        // The type is trimmed, body lines are trimmed and joined with nothing between them, and an
        // empty body leaves "test " after the separating space.
        for (String message : new String[] {"service <service><id>7</id></service>", "test ", "result <result/>"}) {
            Message m = (Message) read.invoke(push);
            assertEquals(message, m.getType() + " " + m.getText());
        }
        try {
            // The last message ended with the stream and was still returned; a read on the
            // exhausted stream throws IOException, which reflection wraps in
            // InvocationTargetException.
            read.invoke(push);
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
        }

        StringWriter out = new StringWriter();
        field(push, "bw").set(push, new BufferedWriter(out));
        // test() writes the type line and the closing dot with no body, the same framing that read
        // takes apart.
        push.test();
        assertEquals("test\n.\n", out.toString());
    }
}
