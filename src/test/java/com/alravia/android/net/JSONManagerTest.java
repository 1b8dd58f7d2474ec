/*
 * Calls JSONManager against the test backend to check the error codes login gives and the rules
 * for signed calls. failure() runs a call and returns the exception it threw, failing the test
 * when nothing was thrown, and code() reads the APIException code from that exception. One session
 * succeeds on two calls in a row. A new LoginBean that copies its id and secret is refused with
 * CODE_SEQUENCE, a wrong secret gives an APIException, and any call after logout gives a
 * SessionException.
 */
package com.alravia.android.net;

import com.alravia.android.BackendTest;
import com.alravia.android.bean.LoginBean;
import com.alravia.android.net.exception.APIException;
import com.alravia.android.net.exception.SessionException;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The signature, sequence and error-code rules that every call rests on. */
public class JSONManagerTest extends BackendTest {

    private static Exception failure(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e;
        }
        // fail throws AssertionError, so the null return below is never reached; it only lets the
        // method end.
        fail("no error");
        return null;
    }

    private static int code(Callable<?> call) {
        // A failure of any other type makes this cast throw ClassCastException, which also fails
        // the test.
        return ((APIException) failure(call)).getCode();
    }

    @Test
    public void loginErrorCodes() {
        assertEquals(NetResponse.CODE_PASSWORD, code(() -> JSONManager.login(DRIVER, "wrong", 1)));
        assertEquals(NetResponse.CODE_BANNED_USER, code(() -> JSONManager.login("600777888", "secret4", 1)));
        // App version 0 is refused, while version 1 passes in the other logins here.
        assertEquals(NetResponse.CODE_INVALID_VERSION, code(() -> JSONManager.login(DRIVER, PASSWORD, 0)));
    }

    @Test
    public void signedCallsNeedTheSecretAndARisingSequence() throws Exception {
        LoginBean session = JSONManager.login(DRIVER, PASSWORD, 1);
        assertEquals(TAXI_ID, JSONManager.getTaxiInfo(session).getId());
        assertEquals(TAXI_ID, JSONManager.getTaxiInfo(session).getId());

        // The same session with its count started again reuses a sequence number.
        final LoginBean replay = new LoginBean();
        // Only the id and secret are copied; the new bean's own count starts over, so its first
        // call repeats a number the server has already seen.
        replay.setSessionId(session.getSessionId());
        replay.setSessionSecret(session.getSessionSecret());
        assertEquals(NetResponse.CODE_SEQUENCE, code(() -> JSONManager.getTaxiInfo(replay)));
        replay.setSessionSecret("not the secret");
        assertTrue(failure(() -> JSONManager.getTaxiInfo(replay)) instanceof APIException);

        JSONManager.logout(session);
        assertTrue(failure(() -> JSONManager.getTaxiInfo(session)) instanceof SessionException);
    }
}
