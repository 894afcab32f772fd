/*
 * Records a timeout for the request with a given seq in the owner's current ProtoSession, or
 * discards the request if the link is down. The request is counted against its URI without a
 * response time, so the report includes it in countTotal but in no bucket.
 */
package y.y.y.a.z.stat;

import android.util.Pair;

import sg.bigo.opensdk.utils.Log;

import app.lbs.link.LinkManager;

public class TimeoutTask implements Runnable {
    public final int seq;
    public final ProtoStatManager owner;

    public TimeoutTask(ProtoStatManager owner, int seq) {
        this.owner = owner;
        this.seq = seq;
    }

    @Override
    public void run() {
        ProtoSession stat = owner.currentStat;
        if (stat == null) {
            return;
        }
        if (!((LinkManager) owner.listener).connected.isConnected) {
            stat.discard(seq);
        } else {
            Log.e("LinkProtoMapLinkProtoMap", "markTimeout  seq = [" + seq + "] ");
            Pair<Integer, Integer> pair = stat.pendingRequests.get(seq);
            // The stored timeout is deleted before the pending check, so it is cleared even when
            // nothing is pending.
            stat.timeoutBySeq.delete(seq);
            if (pair == null) {
                return;
            }
            stat.pendingRequests.remove(seq);
            ProtoSession.Counter counter = stat.countersByUri.get(pair.first);
            // The counter is created when missing, so a URI that only ever timed out still appears
            // in the report.
            if (counter == null) {
                counter = new ProtoSession.Counter();
                stat.countersByUri.put(pair.first, counter);
            }
            // a timed-out request only raises the request count, capped at 255
            if (counter.count < 255) {
                counter.count++;
            }
            Log.w("LinkProtoMapLinkProtoMap", "#timeout:(uri: " + pair.first + "),seq:" + (seq & 0xffffffffL));
        }
    }
}
