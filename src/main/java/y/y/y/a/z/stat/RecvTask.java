/*
 * Records the response to one sent request, identified by seq, in the owner's current
 * ProtoSession. The pending entry for seq pairs the request's URI with its send time on the uptime
 * clock. The elapsed time is charged to that URI's counter, unless the link is down, in which case
 * the request is discarded. TimeoutTask handles the other outcome for the same seq.
 */
package y.y.y.a.z.stat;

import android.os.SystemClock;
import android.util.Pair;

import sg.bigo.opensdk.utils.Log;

import app.lbs.link.LbsRequest;
import app.lbs.link.LinkManager;

public class RecvTask implements Runnable {
    public final int seq;
    public final ProtoStatManager owner;

    public RecvTask(ProtoStatManager owner, int seq) {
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
            Log.i("LinkProtoMapLinkProtoMap", "markRecv  seq = [" + seq + "] ");
            Pair<Integer, Integer> pair = stat.pendingRequests.get(seq);
            // No entry means nothing is pending for this seq, so the response is ignored.
            if (pair == null) {
                return;
            }
            stat.pendingRequests.remove(seq);
            // Example: a request sent at uptime 1000 and handled at 1350 gives 350 ms.
            int respTime = (int) SystemClock.uptimeMillis() - pair.second;
            ProtoSession.Counter counter = stat.countersByUri.get(pair.first);
            if (counter == null) {
                counter = new ProtoSession.Counter();
                stat.countersByUri.put(pair.first, counter);
            }
            // URIs in noTimeoutUris record every response time. Others are checked against the
            // timeout stored for this seq, or LbsRequest.TIMEOUT_MS when none is stored.
            if (!stat.noTimeoutUris.get(pair.first, false)) {
                int timeout = stat.timeoutBySeq.get(seq, LbsRequest.TIMEOUT_MS);
                stat.timeoutBySeq.delete(seq);
                // a response later than its timeout only raises the request count
                if (respTime > timeout) {
                    if (counter.count < 255) {
                        counter.count++;
                    }
                } else {
                    counter.addTime(respTime);
                }
            } else {
                counter.addTime(respTime);
            }
            Log.i("LinkProtoMapLinkProtoMap",
                    "#recv:(uri: " + pair.first + "),seq:" + (seq & 0xffffffffL) + ",resp time:" + respTime + "ms");
        }
    }
}
