package com.alravia.android;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.stubs.backend.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the dispatch backend stand-in, started fresh from its
 * data file for each test on the port that the alravia.host setting names (see pom.xml), its
 * push side on the next port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /** The registered driver of stubs/backend/data.json. */
    protected static final String DRIVER = "600111222", PASSWORD = "secret1", TAXI_ID = "0000000001";

    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its session in statics, which outlive a test inside Robolectric's sandbox.
        setStatic(NetManager.class, "instance", null);
        // A service kept from another test would make the status screen reopen the service screen.
        setStatic(IncomingServiceActivity.class, "serviceBean", null);
        server = new DispatchServer();
        int port = URI.create(System.getProperty("alravia.host")).getPort();
        server.start(port, port + 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, where the replies of the app's network threads arrive, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the replies still in flight arrive and be handled, for a check that nothing followed them. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many runnables that the given class posted wait on the main queue. */
    protected static int pending(Class<?> owner) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int count = 0;
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m))
                if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == owner) count++;
        }
        return count;
    }

    /** Logs the driver in through NetManager, as LoginActivity does, and waits for the reply. */
    protected NetResponse login(String login, String password) throws Exception {
        final NetResponse[] reply = new NetResponse[1];
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                reply[0] = (NetResponse) msg.obj;
                return true;
            }
        });
        NetManager.getInstance(login, password, app).login(handler.obtainMessage());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return reply[0];
    }

    /** Opens the login screen, types the phone and the password and taps the login button. */
    protected static LoginActivity typeAndLogin(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.aloginETmsisdn)).setText(login);
        ((EditText) activity.findViewById(R.id.aloginETpassword)).setText(password);
        activity.findViewById(R.id.aloginBTlogin).performClick();
        return activity;
    }

    /** The activity's fragment of that type (a dialog it shows), or null. */
    protected static <T> T fragment(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
