package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.model.Transaction;

import java.util.Date;

/**
 * Durations (ms) and speeds (bytes/s) of a transaction. A phase that has not ended is measured to
 * now when now is given, else it has no value (null).
 */
public final class TransactionTimings {

    private TransactionTimings() {
    }

    private static Long between(Date from, Date to, Date now) {
        if (to == null) {
            to = now;
        }
        return from == null || to == null ? null : to.getTime() - from.getTime();
    }

    private static Long speed(long bytes, Long duration) {
        return duration == null || duration <= 0 ? null : bytes * 1000L / duration;
    }

    public static Long getDuration(Transaction t, Date now) {
        return between(t.getStartTime(), t.getEndTime(), now);
    }

    public static Long getRequestDuration(Transaction t, Date now) {
        return between(t.getRequestBeginTime(), t.getRequestCompleteTime(), now);
    }

    public static Long getResponseDuration(Transaction t, Date now) {
        return between(t.getResponseBeginTime(), t.getEndTime(), now);
    }

    /** From the end of the request to the start of the response. */
    public static Long getLatency(Transaction t, Date now) {
        return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), now);
    }

    public static Long getSpeed(Transaction t, Date now) {
        return speed(t.getTotalSize(), getDuration(t, now));
    }

    public static Long getRequestSpeed(Transaction t, Date now) {
        return speed(t.getTotalRequestSize(), getRequestDuration(t, now));
    }

    public static Long getResponseSpeed(Transaction t, Date now) {
        return speed(t.getTotalResponseSize(), getResponseDuration(t, now));
    }
}
