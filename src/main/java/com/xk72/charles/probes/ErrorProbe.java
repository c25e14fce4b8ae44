package com.xk72.charles.probes;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.logging.Logger;

/** Logs exchanges that failed or were blocked. */
public class ErrorProbe extends ProxyAdapter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.probes.ErrorProbe");

    @Override
    public void transactionException(ProxyEvent event) {
        // The exception is printed by toString, which includes its class; a missing one prints as
        // null.
        logger.info("失败: " + event.getMethod() + " " + event.getHost() + ":" + event.getPortOrDefault() + " - " + event.getException());
    }

    @Override
    public void transactionBlocked(ProxyEvent event) {
        // A block without an exception logs an empty reason.
        logger.info("已阻止: " + event.getMethod() + " " + event.getHost() + " - " + (event.getException() == null ? "" : event.getException().getMessage()));
    }
}
