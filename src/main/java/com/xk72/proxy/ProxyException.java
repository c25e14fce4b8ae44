package com.xk72.proxy;

/**
 * A failure of one proxied exchange, raised by the engine or by a listener to stop it.
 */
public class ProxyException extends Exception {

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public ProxyException(Throwable cause) {
        super(cause);
    }
}
