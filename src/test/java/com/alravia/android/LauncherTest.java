/*
 * Checks that the app's launcher intent names LoginActivity, and that a login screen built from
 * that same intent inflates the phone number, password and login button views. It runs under
 * Robolectric's own runner with no server setup.
 */
package com.alravia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentStartsTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, which
        // would fail the next line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // Building the screen from the launcher intent, rather than from a bare class, checks that
        // this intent can start it.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(R.id.aloginETmsisdn));
        assertNotNull(activity.findViewById(R.id.aloginETpassword));
        assertNotNull(activity.findViewById(R.id.aloginBTlogin));
    }
}
