package com.xk72.proxy;

/**
 * Where an exchange stands; the last three are final.
 */
public enum ProxyEventStatus {
    /**
     * The order follows an exchange from the request head to the response body.
     */
    RECEIVING_REQUEST_HEADER,
    RECEIVING_REQUEST_BODY,
    CONNECTING,
    SENDING_REQUEST,
    RECEIVING_RESPONSE_HEADER,
    RECEIVING_RESPONSE_BODY,
    COMPLETE,
    EXCEPTION,
    BLOCKED
}
