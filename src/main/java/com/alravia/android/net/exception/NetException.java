package com.alravia.android.net.exception;

/**
 * The request did not reach the server or got no answer (no network, timeout, bad encoding).
 * NetThread reports it as NetResponse.CODE_NET_ERROR.
 */
public class NetException extends Exception {

    public NetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
