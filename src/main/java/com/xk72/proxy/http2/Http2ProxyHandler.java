package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

import java.util.Collection;

/**
 * HTTP/2 is not spoken: the proxy offers clients and servers only http/1.1 by ALPN, so no server
 * push can arrive. The one call made of it is kept for when it is.
 */
public final class Http2ProxyHandler {
    private Http2ProxyHandler() {
    }

    /**
     * Refuses server push on the event's connection when any of the locations could match a pushed
     * resource, noting why. Over HTTP/1.1 there is no push, so nothing is to be done.
     */
    public static void disablePushPromises(ProxyEvent event, Collection<?> locations, String reason) {
    }
}
