package com.xk72.charles.probes;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.util.logging.Logger;

/** Logs how long each completed exchange took, DNS and connect included. */
public class TimingProbe extends ProxyAdapter {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.probes.TimingProbe");

    @Override
    public void transactionComplete(ProxyEvent event) {
        // Either time may be null; such exchanges are skipped rather than logged with a made-up
        // duration.
        if (event.getStartTime() != null && event.getEndTime() != null) {
            // The total runs from start to end, so the DNS and connect times are parts of it, not
            // extra.
            logger.fine(event.getHost() + event.getFile() + ": " + (event.getEndTime().getTime() - event.getStartTime().getTime())
                    + " ms (DNS " + event.getDnsDuration() + " ms, 连接 " + event.getConnectDuration() + " ms)");
        }
    }
}
