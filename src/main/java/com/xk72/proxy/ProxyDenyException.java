package com.xk72.proxy;

/**
 * Thrown by a listener to refuse a request: the client gets an error response.
 */
public class ProxyDenyException extends ProxyException {

    /**
     * The client gets an error response rather than a silent close.
     */
    public ProxyDenyException(String message) {
        super(message);
    }
}
