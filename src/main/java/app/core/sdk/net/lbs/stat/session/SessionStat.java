/*
 * Record of one session: a key, a type, and a start stamp taken from the elapsed-realtime clock at
 * construction. Per-link items are kept in insertion order, so reports list links in the order
 * they were first touched.
 */
package app.core.sdk.net.lbs.stat.session;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** One session of LBS use (a connect, or requests made while the link was down) and its links. */
public class SessionStat {
    /** One link tried in the session: where to, how, how far it got. */
    public static class StatItem {
        public final Map<String, String> extras = new HashMap<>();
        public int ip;
        /**
         * Ports above 32767 are stored as negative values. The report masks them with 0xFFFF, so
         * 50000 prints as 50000.
         */
        public short port;
        public String proxyIp;
        public byte linkType;
        public byte state;
        public byte error;
        public final StringBuilder steps = new StringBuilder();
    }

    public final String key;
    public final int type;
    public final long startTime = SystemClock.elapsedRealtime();
    public final Map<String, StatItem> items = new LinkedHashMap<>();

    public SessionStat(String key, int type) {
        this.key = key;
        this.type = type;
    }
}
