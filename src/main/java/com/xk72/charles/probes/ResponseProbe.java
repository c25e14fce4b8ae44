package com.xk72.charles.probes;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.util.logging.Logger;

/** Logs the status of each response. */
public class ResponseProbe extends ProxyAdapter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.probes.ResponseProbe");

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        // Only HTTP headers have a first line; responses with any other header kind are not
        // logged.
        if (event.getResponseHeader() instanceof HttpFields) {
            logger.fine("响应: " + ((HttpFields) event.getResponseHeader()).getFirstLine() + " <- " + event.getHost());
        }
    }
}
