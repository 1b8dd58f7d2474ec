package com.alravia.android.net.exception;

/**
 * The server answered, but not as expected: an error reply, or a reply that can not be read.
 * APIException and SessionException refine it.
 */
public class ServerException extends Exception {

    public ServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerException(String detailMessage) {
        super(detailMessage);
    }

    public ServerException(Throwable throwable) {
        super(throwable);
    }

    public ServerException() {
        super();
    }

}
