/*
 * A ServerException that also carries an integer API code, fixed when constructed; PushConnection
 * reads the code to decide whether to stop retrying or just reconnect.
 */
package com.alravia.android.net.exception;

public class APIException extends ServerException {

    /**
     * Set by every constructor and has no setter.
     */
    private int					code;

    public APIException(int code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.code = code;
    }

    public APIException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    public APIException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }

    public APIException(int code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

}
