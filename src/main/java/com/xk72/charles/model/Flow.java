package com.xk72.charles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** How the bytes of one direction of a transaction arrived over time, for the flow chart. */
public class Flow implements Serializable {
    private static final long serialVersionUID = 1L;
    // Chunks closer together than this are merged, so a long download keeps a short list.
    private static final long MERGE_GAP = 100;

    private final List<FlowData> data = new ArrayList<>();

    public synchronized void add(long startTime, long endTime, int bytes) {
        int last = data.size() - 1;
        // Only the last chunk is compared, with times in milliseconds. For example, [0,50,1000]
        // then (120,200,500) gives [0,200,1500]; a start at 300 is 100 ms later and opens a new
        // chunk.
        if (last >= 0 && startTime - data.get(last).endTime < MERGE_GAP) {
            FlowData prev = data.get(last);
            // max keeps the end from moving back when a chunk arrives out of order.
            data.set(last, new FlowData(prev.startTime, Math.max(prev.endTime, endTime), prev.bytes + bytes));
        } else {
            data.add(new FlowData(startTime, endTime, bytes));
        }
    }

    /** Replaces the data with one span. */
    synchronized void reset(long startTime, long endTime, int bytes) {
        data.clear();
        data.add(new FlowData(startTime, endTime, bytes));
    }

    public synchronized List<FlowData> getData() {
        return new ArrayList<>(data);
    }
}
