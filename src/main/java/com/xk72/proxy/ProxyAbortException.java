package com.xk72.proxy;

/**
 * Thrown by a listener to drop a request: the client connection is closed without a response.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * The client is sent nothing at all, not even an error page.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
