/*
 * Host glue, not app code: starts the app as Android would, in its host Robolectric. It starts the
 * dispatch backend stand-in on 127.0.0.1 (port from the alravia.host setting, push port + 1),
 * resolves the manifest's MAIN/LAUNCHER activity, starts it with that intent, runs its lifecycle,
 * starts the services it asks for, lets the app run for a few seconds of its clock and prints what
 * the screen shows. Each argument is a driver's action on the screen shown:
 * "viewId=text" types text into that view, "viewId" taps it; after the actions it waits for the
 * activity they start and prints that screen too.
 */
package com.alravia.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alravia.stubs.backend.DispatchServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("launcher.actions", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        int port = URI.create(System.getProperty("alravia.host")).getPort();
        DispatchServer server = new DispatchServer();
        server.start(port, port + 1);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = show(intent);
            String actions = System.getProperty("launcher.actions");
            if (actions.isEmpty()) {
                return;
            }
            for (String action : actions.split("\n")) {
                String[] idAndText = action.split("=", 2);
                View view = activity.findViewById(app.getResources().getIdentifier(idAndText[0], "id", app.getPackageName()));
                if (idAndText.length == 2) {
                    ((EditText) view).setText(idAndText[1]);
                } else {
                    view.performClick();
                }
            }
            long deadline = System.currentTimeMillis() + 10000;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (next == null) {
                print(activity);
            } else {
                show(next);
            }
        } finally {
            server.stop();
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Class<? extends Service> serviceType = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(serviceType, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + textView.getText()
                    + "\"" + (textView.getHint() != null ? " hint \"" + textView.getHint() + "\"" : ""));
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
