/*
 * Keeps, per sid, a copy of the last muted map and compares each new push with it, so only flips
 * come back. The callback registered in the constructor clears every sid on leave under the same
 * lock as update, so a clear never lands halfway through a comparison. Each call returns a new
 * map, so the caller can iterate it without holding the lock.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;

/**
 * The servers' mute state of each channel (by sid) as last pushed with the mic seats; update gives
 * the users whose state differs from the last push. A user first seen counts as unmuted before.
 * Leaving the channel forgets it all, so a new join reports the state afresh.
 */
class ServerMutedStatus {
    private final Map<Long, Map<Long, Boolean>> mStatusBySid = new HashMap<>();

    ServerMutedStatus(IAVContext avContext) {
        avContext.getChannelManager().addChannelCallback(new IChannelCallback.Simple() {
            @Override
            public void onLeaveChannel() {
                synchronized (ServerMutedStatus.this) {
                    mStatusBySid.clear();
                }
            }
        });
    }

    synchronized Map<Long, Boolean> update(long sid, Map<Long, Boolean> mutedStatus, long localUid) {
        // The push is copied, so later changes to the caller's map do not alter the stored state;
        // a null push counts as an empty seat list.
        Map<Long, Boolean> now = mutedStatus == null ? new HashMap<Long, Boolean>() : new HashMap<>(mutedStatus);
        // put stores the copy and returns the previous push for this sid, which is null on the
        // first push since a join, so storing and comparing happen in one locked step.
        Map<Long, Boolean> last = mStatusBySid.put(sid, now);
        Map<Long, Boolean> changed = new LinkedHashMap<>();
        for (Map.Entry<Long, Boolean> e : now.entrySet()) {
            if (e.getKey() == localUid) {
                continue;
            }
            boolean muted = Boolean.TRUE.equals(e.getValue());
            // A null or missing value counts as unmuted. Users present only in the last push are
            // never reported. Example: last {5=true, 7=false}, now {5=true, 7=true, 8=false},
            // localUid 8: only 7=true is returned.
            boolean before = last != null && Boolean.TRUE.equals(last.get(e.getKey()));
            if (muted != before) {
                changed.put(e.getKey(), muted);
            }
        }
        return changed;
    }
}
