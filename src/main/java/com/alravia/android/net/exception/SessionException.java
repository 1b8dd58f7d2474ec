/*
 * A ServerException subtype with no state of its own; each constructor passes its message and
 * cause to the superclass.
 */
package com.alravia.android.net.exception;

public class SessionException extends ServerException {

    public SessionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SessionException(String detailMessage) {
        super(detailMessage);
    }

    public SessionException(Throwable throwable) {
        super(throwable);
    }

    public SessionException() {
        super();
    }

}
