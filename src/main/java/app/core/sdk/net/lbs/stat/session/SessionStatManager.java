/*
 * Tracks open sessions in a concurrent map keyed by generated ids. Link events reach the item of
 * their session by cutting the link key at '#'; events whose session is gone are dropped.
 * reportStat removes a session and flattens it into a string map for the listener, so each session
 * is reported at most once.
 */
package app.core.sdk.net.lbs.stat.session;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.data.NetworkUtils;

/**
 * Keeps the open session stats and reports each one once to the listener. Link keys are
 * "sessionKey#n", so a link's records land in its session; other keys are not tracked.
 */
public class SessionStatManager {
    /**
     * Static, so session ids are unique across all managers in the process.
     */
    private static final AtomicInteger SESSION_IDS = new AtomicInteger();

    public final Context context;
    public final SessionStatListener listener;
    public final Map<String, SessionStat> sessionStats = new ConcurrentHashMap<>();
    public volatile boolean foreground = true;
    public long foregroundStartTime;

    /** Runs once the app has stayed in the background: reports every open session as timed out. */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Works on a copy of the keys so the set stays fixed while reportStat removes entries.
            for (String key : new ArrayList<>(sessionStats.keySet())) {
                reportStat(key, 2);
            }
        }
    };

    public SessionStatManager(Context context, SessionStatListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /** Opens a session of {@code type} and returns its key. */
    public String createStat(int type) {
        // The first key is "s1". Keys contain no '#', so getSessionKey maps "s1#2" back to "s1".
        String key = "s" + SESSION_IDS.incrementAndGet();
        sessionStats.put(key, new SessionStat(key, type));
        return key;
    }

    public String getSessionKey(String linkKey) {
        if (linkKey == null) {
            return "";
        }
        // "s3#1" yields "s3". A key without '#' is returned whole, so it matches only if it is a
        // session key itself. null gives "", which no session key equals.
        int hash = linkKey.indexOf('#');
        return hash < 0 ? linkKey : linkKey.substring(0, hash);
    }

    public SessionStat.StatItem getStatItem(SessionStat stat, String linkKey) {
        // Item maps are plain LinkedHashMaps, so every get, put and iteration holds the map's
        // lock; reportStat takes the same lock.
        synchronized (stat.items) {
            SessionStat.StatItem item = stat.items.get(linkKey);
            if (item == null) {
                item = new SessionStat.StatItem();
                stat.items.put(linkKey, item);
            }
            return item;
        }
    }

    private SessionStat.StatItem itemOf(String linkKey) {
        SessionStat stat = sessionStats.get(getSessionKey(linkKey));
        return stat == null ? null : getStatItem(stat, linkKey);
    }

    public void markConnResult(String linkKey, byte state) {
        SessionStat.StatItem item = itemOf(linkKey);
        if (item != null) {
            item.state = state;
        }
    }

    public void markConnError(String linkKey, byte error) {
        recordError(linkKey, error);
    }

    public void recordError(String linkKey, byte error) {
        SessionStat.StatItem item = itemOf(linkKey);
        if (item != null) {
            item.error = error;
        }
    }

    public void recordStep(String linkKey, byte step) {
        SessionStat.StatItem item = itemOf(linkKey);
        if (item != null) {
            item.steps.append(step).append(' ');
        }
    }

    /** Closes session {@code key} with {@code result} (0 ok, 1 failed, 2 timed out) and reports it. */
    public void reportStat(String key, int result) {
        // Removing first makes the report happen once: a second call, or timeoutTask at the same
        // time, finds null. The session is dropped even when no listener is set.
        SessionStat stat = sessionStats.remove(key);
        if (stat == null || listener == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("sessionType", String.valueOf(stat.type));
        data.put("result", String.valueOf(result));
        // Cost is the milliseconds elapsed since the stat was created.
        data.put("cost", String.valueOf(SystemClock.elapsedRealtime() - stat.startTime));
        data.put("foreground", foreground ? "1" : "0");
        List<String> links = new ArrayList<>();
        synchronized (stat.items) {
            for (SessionStat.StatItem item : stat.items.values()) {
                // One entry per link, as ip:port/linkType/state/error/steps followed by the extras
                // map's toString; a port stored as -1 prints as 65535.
                links.add(NetworkUtils.ipToString(item.ip) + ":" + (item.port & 0xFFFF) + "/" + item.linkType
                        + "/" + item.state + "/" + item.error + "/" + item.steps.toString().trim() + item.extras);
            }
        }
        data.put("links", links.toString());
        listener.onSessionStat("1", data);
    }
}
