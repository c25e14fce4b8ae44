package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Counts, sizes, durations and speeds over every transaction under the given nodes. Sizes are
 * kept per part (Type) as min, max, total and the total of completed transactions (Dimension).
 */
public class TransactionSummary {
    /**
     * Type and Dimension ordinals index the size arrays, so reordering or adding constants changes
     * the layout every caller reads.
     */
    public enum Type { HANDSHAKE, HEADER, BODY, TOTAL }

    public enum Dimension { MIN, MAX, TOTAL, COMPLETED }

    private final Set<String> protocols = new TreeSet<>();
    /**
     * Indexed [Type][Dimension].
     */
    private final long[][] requestSizes = newSizes();
    private final long[][] responseSizes = newSizes();
    private final long[] overallSizes = newDimensions();
    private long requestTotal, responseTotal;
    /**
     * Each transaction falls in exactly one of completed, failed, blocked or incomplete. The four
     * always add up to totalCount.
     */
    private int totalCount, completedCount, incompleteCount, failedCount, blockedCount, keepAliveCount;
    private final Stat duration = new Stat(), dns = new Stat(), connect = new Stat(), tls = new Stat(), latency = new Stat();
    private final Stat requestDuration = new Stat(), responseDuration = new Stat();
    /**
     * A min rate stays Float.MAX_VALUE when no transaction had that speed; fixed() does not apply
     * to these fields.
     */
    private float minRate = Float.MAX_VALUE, maxRate, requestMinRate = Float.MAX_VALUE, requestMaxRate, responseMinRate = Float.MAX_VALUE, responseMaxRate;
    private long requestDivisor, responseDivisor;
    private Date startTime, endTime;

    /**
     * Running total, min, max and count of non-null values. A null value is neither added nor
     * counted.
     */
    private static final class Stat {
        long total, min = Long.MAX_VALUE, max;
        int count;

        void add(Long value) {
            if (value != null) {
                total += value;
                min = Math.min(min, value);
                max = Math.max(max, value);
                count++;
            }
        }

        long min() {
            // Gives 0 instead of Long.MAX_VALUE when nothing was added. max is already 0 in that
            // case.
            return count == 0 ? 0 : min;
        }
    }

    public TransactionSummary() {
    }

    /**
     * A null array throws NullPointerException. Null entries are skipped.
     */
    public TransactionSummary(ModelNode[] nodes) {
        for (ModelNode node : nodes) {
            addNode(node);
        }
    }

    private static long[][] newSizes() {
        long[][] sizes = new long[Type.values().length][];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = newDimensions();
        }
        return sizes;
    }

    private static long[] newDimensions() {
        long[] d = new long[Dimension.values().length];
        // MIN starts at Long.MAX_VALUE so the first size replaces it. fixed() reports it as 0 if
        // nothing was added.
        d[Dimension.MIN.ordinal()] = Long.MAX_VALUE;
        return d;
    }

    /**
     * Descends into non-transaction nodes only. A transaction's own children are not visited.
     */
    private void addNode(ModelNode node) {
        if (node instanceof Transaction) {
            add((Transaction) node);
        } else if (node != null) {
            List<ModelNode> children = node.getChildren();
            for (ModelNode child : children) {
                addNode(child);
            }
        }
    }

    /**
     * Min, max and total cover every transaction. COMPLETED adds only sizes of completed ones.
     */
    private static void addSize(long[] sizes, long size, boolean completed) {
        sizes[Dimension.MIN.ordinal()] = Math.min(sizes[Dimension.MIN.ordinal()], size);
        sizes[Dimension.MAX.ordinal()] = Math.max(sizes[Dimension.MAX.ordinal()], size);
        sizes[Dimension.TOTAL.ordinal()] += size;
        if (completed) {
            sizes[Dimension.COMPLETED.ordinal()] += size;
        }
    }

    private void add(Transaction t) {
        totalCount++;
        ProxyEventStatus status = t.getStatus();
        boolean completed = status == ProxyEventStatus.COMPLETE;
        if (completed) {
            completedCount++;
        } else if (status == ProxyEventStatus.EXCEPTION) {
            failedCount++;
        } else if (status == ProxyEventStatus.BLOCKED) {
            blockedCount++;
        } else {
            incompleteCount++;
        }
        if (t.getProtocolVersion() != null) {
            protocols.add(t.getProtocolVersion());
        }
        if (Boolean.TRUE.equals(t.getKeptAlive())) {
            keepAliveCount++;
        }
        addSize(requestSizes[Type.HANDSHAKE.ordinal()], t.getRequestHandshakeSize(), completed);
        addSize(requestSizes[Type.HEADER.ordinal()], t.getRequestHeaderSize(), completed);
        addSize(requestSizes[Type.BODY.ordinal()], t.getRequestSize(), completed);
        addSize(requestSizes[Type.TOTAL.ordinal()], t.getTotalRequestSize(), completed);
        addSize(responseSizes[Type.HANDSHAKE.ordinal()], t.getResponseHandshakeSize(), completed);
        addSize(responseSizes[Type.HEADER.ordinal()], t.getResponseHeaderSize(), completed);
        addSize(responseSizes[Type.BODY.ordinal()], t.getResponseSize(), completed);
        addSize(responseSizes[Type.TOTAL.ordinal()], t.getTotalResponseSize(), completed);
        addSize(overallSizes, t.getTotalSize(), completed);
        // The whole request with the body counted decoded, e.g. total 1200, body 700, decoded 2000
        // gives 2500. The same applies to the response.
        requestTotal += t.getTotalRequestSize() - t.getRequestSize() + t.getDecodedRequestSize();
        responseTotal += t.getTotalResponseSize() - t.getResponseSize() + t.getDecodedResponseSize();

        // A null timing leaves its Stat unchanged.
        Long d = TransactionTimings.duration(t, null);
        duration.add(d);
        dns.add(t.getDnsDuration());
        connect.add(t.getConnectDuration());
        tls.add(t.getSslDuration());
        latency.add(TransactionTimings.latency(t, null));
        Long reqD = TransactionTimings.requestDuration(t, null);
        Long respD = TransactionTimings.responseDuration(t, null);
        requestDuration.add(reqD);
        responseDuration.add(respD);
        Long speed = TransactionTimings.speed(t, null);
        if (speed != null) {
            // The long speed is widened to float for the comparison.
            minRate = Math.min(minRate, speed);
            maxRate = Math.max(maxRate, speed);
        }
        Long reqSpeed = TransactionTimings.requestSpeed(t, null);
        if (reqSpeed != null) {
            requestMinRate = Math.min(requestMinRate, reqSpeed);
            requestMaxRate = Math.max(requestMaxRate, reqSpeed);
            // Counts only transactions that had a request speed, not totalCount.
            requestDivisor++;
        }
        Long respSpeed = TransactionTimings.responseSpeed(t, null);
        if (respSpeed != null) {
            responseMinRate = Math.min(responseMinRate, respSpeed);
            responseMaxRate = Math.max(responseMaxRate, respSpeed);
            responseDivisor++;
        }
        // Keeps the earliest start and latest end. Transactions without a time are left out.
        if (t.getStartTime() != null && (startTime == null || t.getStartTime().before(startTime))) {
            startTime = t.getStartTime();
        }
        if (t.getEndTime() != null && (endTime == null || t.getEndTime().after(endTime))) {
            endTime = t.getEndTime();
        }
    }

    /**
     * Returns a copy, so callers cannot change the running sizes. An untouched MIN becomes 0.
     */
    private static long[] fixed(long[] sizes) {
        long[] copy = sizes.clone();
        if (copy[Dimension.MIN.ordinal()] == Long.MAX_VALUE) {
            copy[Dimension.MIN.ordinal()] = 0;
        }
        return copy;
    }

    private static long[][] fixed(long[][] sizes) {
        long[][] copy = new long[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            copy[i] = fixed(sizes[i]);
        }
        return copy;
    }

    /** The protocol versions seen, e.g. HTTP/1.1. */
    public Set<String> getTransactions() {
        return protocols;
    }

    public long[][] getRequestSizes() { return fixed(requestSizes); }
    public long[][] getResponseSizes() { return fixed(responseSizes); }
    public long[] getOverallSizes() { return fixed(overallSizes); }
    /** Request bytes with the bodies decoded. */
    public long getRequestTotal() { return requestTotal; }
    public long getResponseTotal() { return responseTotal; }
    public int getTotalCount() { return totalCount; }
    public int getCompletedCount() { return completedCount; }
    public int getIncompleteCount() { return incompleteCount; }
    public int getFailedCount() { return failedCount; }
    public int getBlockedCount() { return blockedCount; }
    public int getKeepAliveCount() { return keepAliveCount; }
    public int getDnsCount() { return dns.count; }
    public int getConnectCount() { return connect.count; }
    public int getTlsCount() { return tls.count; }
    public long getTotalDuration() { return duration.total; }
    public long getMinDuration() { return duration.min(); }
    public long getMaxDuration() { return duration.max; }
    public long getDnsTotalDuration() { return dns.total; }
    public long getDnsMinDuration() { return dns.min(); }
    public long getDnsMaxDuration() { return dns.max; }
    public long getConnectTotalDuration() { return connect.total; }
    public long getConnectMinDuration() { return connect.min(); }
    public long getConnectMaxDuration() { return connect.max; }
    public long getTlsTotalDuration() { return tls.total; }
    public long getTlsMinDuration() { return tls.min(); }
    public long getTlsMaxDuration() { return tls.max; }
    public long getLatencyTotal() { return latency.total; }
    public long getLatencyMin() { return latency.min(); }
    public long getLatencyMax() { return latency.max; }
    public float getMinRate() { return minRate; }
    public float getMaxRate() { return maxRate; }
    public float getRequestMinRate() { return requestMinRate; }
    public float getRequestMaxRate() { return requestMaxRate; }
    public float getResponseMinRate() { return responseMinRate; }
    public float getResponseMaxRate() { return responseMaxRate; }
    public long getRequestTotalDuration() { return requestDuration.total; }
    public long getResponseTotalDuration() { return responseDuration.total; }
    /**
     * Counts only transactions with a request duration.
     */
    public long getRequestTotalCount() { return requestDuration.count; }
    public long getResponseTotalCount() { return responseDuration.count; }
    public long getRequestDivisor() { return requestDivisor; }
    public long getResponseDivisor() { return responseDivisor; }
    public Date getStartTime() { return startTime; }
    public Date getEndTime() { return endTime; }
}
