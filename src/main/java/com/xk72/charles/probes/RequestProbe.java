package com.xk72.charles.probes;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.logging.Logger;

/** Logs each request as it is passed on. */
public class RequestProbe extends ProxyAdapter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.probes.RequestProbe");

    @Override
    public void receivedRequest(ProxyEvent event) {
        // Logged at fine level, so it writes only when this logger is set to fine or lower.
        logger.fine("请求: " + event.getMethod() + " " + event.getProtocol() + "://" + event.getHost() + ":" + event.getPortOrDefault() + event.getFile());
    }
}
