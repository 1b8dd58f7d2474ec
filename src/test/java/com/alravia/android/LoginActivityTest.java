/*
 * Exercises the login screen against the test server. The cases cover a typed login, login with a
 * stored password at start, the error dialogs for a wrong password or a down server, an empty
 * field, and the browser links. A successful login is judged by the screen starting StatusActivity
 * and finishing itself, and the password stays in WTPreferences only after a good login. The await
 * helpers idle the main looper until the asynchronous reply has been handled.
 */
package com.alravia.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.preferences.WTPreferences;
import com.alravia.android.service.WTService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen against the dispatch backend stand-in. */
public class LoginActivityTest extends BackendTest {

    /** Waits until the screen shows a dialog holding the given view, and gives that view. */
    private static View awaitDialogView(final int viewId) throws Exception {
        // Checking for the view, not just for any dialog, keeps an earlier dialog without that
        // view from ending the wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog().findViewById(viewId);
    }

    private static void awaitStatusScreen(LoginActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // peek leaves the intent recorded, so callers can still take it afterwards with
        // getNextStartedActivity.
        idleUntil(() -> shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity()
                .getComponent().getClassName().equals(StatusActivity.class.getName()));
        // The login screen must close itself once it has started the status screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginOpensStatusScreenAndStoresPassword() throws Exception {
        awaitStatusScreen(typeAndLogin(DRIVER, PASSWORD));
        assertEquals(PASSWORD, WTPreferences.getInstance(app).getPassword());
    }

    @Test
    public void screenRecreatedDuringLoginLogsInOnceWithTheStoredPassword() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity first = c.get();
        ((EditText) first.findViewById(R.id.aloginETmsisdn)).setText(DRIVER);
        ((EditText) first.findViewById(R.id.aloginETpassword)).setText(PASSWORD);
        // The click and the recreate both run while this thread holds the server's monitor, so a
        // server that answers under that lock cannot reply between them.
        synchronized (server) {
            first.findViewById(R.id.aloginBTlogin).performClick();
            c.recreate();
        }
        // The first screen's reply is dropped, and so is the wait dialog restored with the new one.
        awaitStatusScreen(c.get());
        settle();
        // One started intent is drained from the first screen's record, and no second one may
        // follow, so the login led to a status screen only once.
        shadowOf(first).getNextStartedActivity();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertNull(fragment(c.get(), WaitDialog.class));
    }

    @Test
    public void wrongPasswordShowsErrorTextAndForgetsIt() throws Exception {
        // A wrong password shows the password error text, clears any stored password and starts no
        // screen.
        LoginActivity activity = typeAndLogin(DRIVER, "wrong");
        TextView text = (TextView) awaitDialogView(R.id.dialogerrorTV);
        assertEquals(app.getString(R.string.error_password), text.getText().toString());
        assertNull(WTPreferences.getInstance(app).getPassword());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        // An empty password sends no request: no dialog appears, not even the wait dialog, and no
        // login is saved.
        typeAndLogin(DRIVER, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(WTPreferences.getInstance(app).getLogin());
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        // With the server stopped, the network-error dialog, found by its button, appears instead
        // of the status screen.
        server.stop();
        LoginActivity activity = typeAndLogin(DRIVER, PASSWORD);
        awaitDialogView(R.id.dialogneterrorBT);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedPasswordLogsInAtStart() throws Exception {
        WTPreferences preferences = WTPreferences.getInstance(app);
        preferences.setLogin(DRIVER);
        preferences.setPassword(PASSWORD);
        // With login and password stored, setup alone prefills the phone number and logs in
        // without a click.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DRIVER, ((EditText) activity.findViewById(R.id.aloginETmsisdn)).getText().toString());
        awaitStatusScreen(activity);

        // While WTService runs, the next start goes straight to the status screen.
        ServiceController<WTService> service = Robolectric.buildService(WTService.class).create();
        // The finally block destroys the service even when an assert fails, so it does not stay
        // running into later tests.
        try {
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals(StatusActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheBrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forgot-password opens an https page in the browser, and register opens the url_info
        // string.
        activity.findViewById(R.id.aloginTVforgotpassword).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https", forgot.getData().getScheme());
        activity.findViewById(R.id.aloginTVregister).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(app.getString(R.string.url_info), register.getDataString());
    }
}
