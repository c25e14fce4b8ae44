package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;

import java.util.Date;

/**
 * Durations (ms) and speeds (bytes per second) of a transaction from its recorded times. Each
 * returns {@code otherwise} when a time it needs is missing, or a speed's duration is 0.
 */
public final class TransactionTimings {
    private TransactionTimings() {
    }

    /**
     * If either date is null the result is otherwise. An end before the start gives a negative
     * value, not otherwise.
     */
    private static Long between(Date from, Date to, Long otherwise) {
        return from == null || to == null ? otherwise : Long.valueOf(to.getTime() - from.getTime());
    }

    private static Long rate(long bytes, Long millis, Long otherwise) {
        // This is bytes per second with integer division. For example, 5000 bytes over 250 ms
        // gives 20000. A missing, zero or negative duration gives otherwise.
        return millis == null || millis <= 0 ? otherwise : Long.valueOf(bytes * 1000L / millis);
    }

    private static Date requestBegin(Transaction t) {
        // Falls back to the start time when no request begin time was recorded.
        return t.getRequestBeginTime() != null ? t.getRequestBeginTime() : t.getStartTime();
    }

    public static Long duration(Transaction t, Long otherwise) {
        return between(t.getStartTime(), t.getEndTime(), otherwise);
    }

    public static Long requestDuration(Transaction t, Long otherwise) {
        return between(requestBegin(t), t.getRequestCompleteTime(), otherwise);
    }

    public static Long responseDuration(Transaction t, Long otherwise) {
        return between(t.getResponseBeginTime(), t.getEndTime(), otherwise);
    }

    /** From the end of the request to the first byte of the response. */
    public static Long latency(Transaction t, Long otherwise) {
        return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), otherwise);
    }

    public static Long speed(Transaction t, Long otherwise) {
        // Null is passed as the fallback so a missing duration reaches rate as null and yields
        // otherwise.
        return rate(t.getTotalSize(), duration(t, null), otherwise);
    }

    public static Long requestSpeed(Transaction t, Long otherwise) {
        return rate(t.getTotalRequestSize(), requestDuration(t, null), otherwise);
    }

    public static Long responseSpeed(Transaction t, Long otherwise) {
        return rate(t.getTotalResponseSize(), responseDuration(t, null), otherwise);
    }
}
