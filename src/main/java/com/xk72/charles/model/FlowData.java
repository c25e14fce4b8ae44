package com.xk72.charles.model;

import java.io.Serializable;

/** Bytes moved between two instants (milliseconds since the epoch). */
public class FlowData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Immutable; Flow replaces an entry instead of changing it.
     */
    public final long startTime;
    public final long endTime;
    public final int bytes;

    public FlowData(long startTime, long endTime, int bytes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytes = bytes;
    }
}
