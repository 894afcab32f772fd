/*
 * Holds the counters for one connected period of the link, identified by network type and client
 * IP. Requests waiting for an answer sit in pendingRequests and, when needed, in timeoutBySeq,
 * both keyed by seq. Finished requests end as a timeout count or a response time in their URI's
 * Counter.
 */
package y.y.y.a.z.stat;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The request counts of one connected period of the link: per URI how many requests went
 * unanswered in time and how long the others took; requests still waiting are kept by seq as
 * (uri, send time in uptime ms), with their own timeout when it isn't the default.
 */
public class ProtoSession {
    /** One URI's results: timeouts (at most 255) and response times in ms. */
    public static class Counter {
        public int count;
        public final List<Integer> times = new ArrayList<>();

        public void addTime(int ms) {
            times.add(ms);
        }
    }

    public final byte netType;
    public final int clientIp;
    public final SparseArray<Counter> countersByUri = new SparseArray<>();
    public final SparseArray<Pair<Integer, Integer>> pendingRequests = new SparseArray<>();
    public final SparseIntArray timeoutBySeq = new SparseIntArray();
    /** URIs counted without a timeout: every answer counts as a response time. */
    public final SparseBooleanArray noTimeoutUris;

    public ProtoSession(byte netType, int clientIp, SparseBooleanArray noTimeoutUris) {
        this.netType = netType;
        this.clientIp = clientIp;
        // Stored by reference, so later changes the creator makes to the set are seen here.
        this.noTimeoutUris = noTimeoutUris;
    }

    /** Forgets request {@code seq}: its result can't be told (the link went down meanwhile). */
    public void discard(int seq) {
        pendingRequests.remove(seq);
        // Both maps are cleared, so a later request reusing this seq doesn't inherit the old
        // timeout; removing an unknown seq does nothing.
        timeoutBySeq.delete(seq);
    }
}
