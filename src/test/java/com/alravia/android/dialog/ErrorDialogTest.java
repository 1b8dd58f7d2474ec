/*
 * Checks the text ErrorDialog shows for an error code or a text id, hosting each dialog in a
 * LoginActivity built by Robolectric. shown() adds a dialog once and idles the main looper so its
 * view exists; later calls only read the view again, so a code set after the dialog is showing
 * must change the text already on screen. A code set after a text id decides what is shown.
 */
package com.alravia.android.dialog;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alravia.android.LoginActivity;
import com.alravia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The texts the error dialog shows for the server's error codes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
    private final FragmentActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private String shown(ErrorDialog dialog) {
        // A dialog that is already added is not shown again; its existing view is read instead.
        if (!dialog.isAdded()) {
            dialog.show(host.getSupportFragmentManager(), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) dialog.getView().findViewById(R.id.dialogerrorTV)).getText().toString();
    }

    private String text(int id) {
        return host.getString(id);
    }

    @Test
    public void knownCodesShowTheirTextOthersTheNumber() {
        ErrorDialog dialog = new ErrorDialog();
        // 42 is overwritten before anything is shown, so only the last code set counts.
        dialog.setErrorCode(42);
        dialog.setErrorCode(666);
        assertEquals(text(R.string.error_banned_user), shown(dialog));
        dialog.setErrorCode(3);
        // Code 3 has no text of its own, so the dialog shows the number after "Error Code: ".
        assertEquals("Error Code: 3", shown(dialog));
        dialog.setErrorCode(70);
        assertEquals(text(R.string.error_invalid_app_cersion), shown(dialog));

        ErrorDialog other = new ErrorDialog();
        other.setErrorText(R.string.error_password);
        other.setErrorCode(11);
        assertEquals(text(R.string.error_service_already_asigned), shown(other));
    }
}
