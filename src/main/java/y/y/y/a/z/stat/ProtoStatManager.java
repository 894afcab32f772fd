/*
 * Collects per-URI request statistics in ProtoSession objects and reports them every three
 * minutes. The live session sits in currentStat. Connection events arrive through onConnStat and
 * become ConnStatTask runs, which open a session or retire it with rotateStat. Retired sessions
 * that hold counters wait in pendingStats. sendingTask, first scheduled from the constructor and
 * then rescheduling itself, folds each of them into a ProtoStatReport with bucketed response times
 * and hands its map to the reporter. Work goes through postOrRun, so it runs on the handler's
 * looper unless it is already being called from that thread.
 */
package y.y.y.a.z.stat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sdk.client.core.net.link.api.listener.ConnStatListener;
import app.core.sdk.net.lbs.stat.session.SessionStatListener;
import app.lbs.link.LinkManager;
import app.data.NetworkUtils;

public class ProtoStatManager implements ConnStatListener {
    /**
     * Retired sessions waiting for the next send. It is a copy-on-write list, so the send loop
     * iterates a snapshot of it.
     */
    public CopyOnWriteArrayList<ProtoSession> pendingStats = new CopyOnWriteArrayList<>();
    public ProtoSession currentStat;
    public Context context;
    public StatHost listener;
    public SessionStatListener reporter;
    public Handler handler;
    public Looper looper;
    public SparseBooleanArray enabledUris = new SparseBooleanArray();
    public SparseBooleanArray disabledUris = new SparseBooleanArray();

    public ProtoStatManager(Context context, StatHost listener, SessionStatListener reporter, Handler h) {
        this.context = context;
        this.listener = listener;
        this.reporter = reporter;
        handler = h;
        // Kept so postOrRun can tell whether the caller is already on the handler's thread.
        looper = h.getLooper();
        // The first send happens three minutes after construction, and sendingTask then re-posts
        // itself.
        postOrRun(sendingTask, TimeUnit.MINUTES.toMillis(3));
    }

    // runs at once when already on the handler's thread and no delay is asked for
    public final void postOrRun(final Runnable r, long delayMillis) {
        // A positive delay is always posted, even when the caller is on the handler's thread.
        if (looper == Looper.myLooper() && delayMillis <= 0) {
            r.run();
        } else {
            handler.postDelayed(r, delayMillis);
        }
    }

    public final void rotateStat() {
        // A session with no counters is dropped instead of queued, so empty sessions never reach a
        // report. Either way currentStat is cleared, and RecvTask and TimeoutTask record nothing
        // until a new session exists.
        if (currentStat != null) {
            if (currentStat.countersByUri.size() == 0) {
                // just discard it.
            } else {
                pendingStats.add(currentStat);
            }
        }
        currentStat = null;
    }

    @Override
    public void onConnStat(int state) {
        sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "#proto stat, onLinkdConnStat:" + state);
        // Without a listener the event is ignored, since ConnStatTask casts the listener to
        // LinkManager.
        if (listener == null) {
            return;
        }
        // With zero delay this runs inline when called on the handler's thread, and is posted
        // otherwise.
        postOrRun(new ConnStatTask(this, state), 0);
    }

    public Runnable sendingTask = new Runnable() {
        @Override
        public void run() {
            // Closes the running session first so its data joins pendingStats and is sent in this
            // same pass.
            rotateStat();

            // A new session opens only when the link is both ready and connected. Otherwise
            // currentStat stays null until a ConnStatTask with state 0 runs.
            if (((LinkManager) listener).isLinkReady() && ((LinkManager) listener).connected.isConnected) {
                byte netType = (byte) NetworkUtils.getNetworkType(context);
                currentStat = new ProtoSession(netType, 0, disabledUris);
            }
            Log.e("ProtoStatistic2", "run: mSendingTask");

            if (!pendingStats.isEmpty()) {
                for (ProtoSession ps : pendingStats) {
                    sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap", "export   ");
                    ProtoStatReport record = new ProtoStatReport();
                    record.netType = ps.netType;
                    record.clientIp = ps.clientIp;
                    // totalCount sums each counter's count and distinctCount sums the number of
                    // recorded times. Both feed only the log line after the loop.
                    int totalCount = 0;
                    int distinctCount = 0;
                    // countersByUri is read by index, giving one report item per URI whose counter
                    // is not null.
                    for (int i = 0; i < ps.countersByUri.size(); i++) {
                        ProtoSession.Counter counter = ps.countersByUri.valueAt(i);
                        if (counter != null) {
                            totalCount += counter.count;
                            distinctCount += counter.times.size();
                            int uri = ps.countersByUri.keyAt(i);
                            ProtoStatReport.ProtoStatItem item = new ProtoStatReport.ProtoStatItem(uri);
                            item.reqCount = counter.count;
                            int sumA = 0;
                            int sumB = 0;
                            int sumC = 0;
                            int sumD = 0;
                            int countA = 0;
                            int countB = 0;
                            int countC = 0;
                            int countD = 0;
                            // response time buckets in ms: (0,200], (200,500], (500,2000], above 2000
                            for (Integer time : counter.times) {
                                int t = time;
                                if (t > 0 && t <= 200) {
                                    sumA += t;
                                    countA++;
                                } else if (t > 200 && t <= 500) {
                                    sumB += t;
                                    countB++;
                                } else if (t > 500 && t <= 2000) {
                                    sumC += t;
                                    countC++;
                                } else if (t > 2000) {
                                    sumD += t;
                                    countD++;
                                }
                            }
                            // A bucket is filled only when its sum is positive, so empty buckets
                            // keep 0. Example: times 150, 300 and 2500 give avgTimeA 150 and
                            // resCountA 1, avgTimeB 300 and resCountB 1, avgTimeD 2500 and
                            // resCountD 1, while C stays 0. A time of 0 or below falls in no
                            // bucket. The integer average is narrowed to short.
                            if (sumA > 0 && countA > 0) {
                                item.avgTimeA = (short) (sumA / countA);
                                item.resCountA = countA;
                            }
                            if (sumB > 0 && countB > 0) {
                                item.avgTimeB = (short) (sumB / countB);
                                item.resCountB = countB;
                            }
                            if (sumC > 0 && countC > 0) {
                                item.avgTimeC = (short) (sumC / countC);
                                item.resCountC = countC;
                            }
                            if (sumD > 0 && countD > 0) {
                                item.avgTimeD = (short) (sumD / countD);
                                item.resCountD = countD;
                            }
                            record.protoList.add(item);
                        }
                    }
                    sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap",
                            "export proto stat, reqCount=" + totalCount + ", resCount=" + distinctCount);
                    record.clientVersion = 1828;
                    sg.bigo.opensdk.utils.Log.d("ProtoStatistic2", "PProtoStatReport --> " + record.toMap().toString());
                    // One report is sent for each pending session, as the map built by toMap.
                    reporter.onSessionStat("2", record.toMap());
                }

                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "sending report, size:" + pendingStats.size());
                // The list is cleared only after every pending session in the snapshot has been
                // passed to the reporter.
                pendingStats.clear();
            } else {
                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "run mSendingTask empty, size:" + pendingStats.size());
            }
            // Re-posts itself so sends repeat every three minutes.
            postOrRun(sendingTask, TimeUnit.MINUTES.toMillis(3));
        }
    };
}
