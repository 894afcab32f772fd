/*
 * Runs paged channel-user queries one at a time. Callers queue a callback under a page index, and
 * only one page request is in flight. The request goes through the audio service when it is
 * connected, otherwise through the video service. handleResult and handleTimeout resolve the
 * in-flight page's callbacks and start the next pending page. Leaving the channel, or a result for
 * a different sid, fails every queued callback with -1. The public entry points and the connect
 * listeners are synchronized on this instance, which guards the shared queue.
 */
package sg.bigo.opensdk.api.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.utils.Log;

import app.log.LogUtil;
import app.audio.AudioStateListener;
import app.audio.ChannelConfig;

public class ChannelUserQueryImpl {
    private static final String TAG = "ChannelUserQueryImpl";

    private static final int PAGE_NONE = -1;

    /**
     * Insertion order makes the oldest queued page the next one sent. Repeated queries for the
     * same page share one request and are all answered by its result.
     */
    private Map<Integer, List<OnChannelUsersCallback>> mPendingQuery = new LinkedHashMap<>();
    /**
     * The page index of the request now in flight, or PAGE_NONE when none is in flight. A value
     * other than PAGE_NONE blocks new sends.
     */
    private int mQueryingPageIdx = PAGE_NONE;

    private IAVContext mIAVContext;
    private boolean mVSConnected;
    private boolean mMSConnected;

    public ChannelUserQueryImpl(ChannelManager channelManager, IAVContext iavContext) {
        mIAVContext = iavContext;

        channelManager.addChannelCallback(new IChannelCallback.Simple() {
            @Override
            public void onLeaveChannel() {
                ChannelUserQueryImpl.this.handleLeaveChannel();
            }
        });
        iavContext.getAudioService().addConnectStateListener(this::onMSConnectedStateChanged);
        iavContext.getVideoService().addConnectStateListener((AudioStateListener) this::onVSConnectedStateChanged);
    }

    private void doQuery(int pageIdx) {
        ChannelConfig mediaSdkState = mIAVContext.getMediaSdkState();
        long sid = mediaSdkState.sid;
        LogUtil.info(TAG, "doQuery: " + pageIdx);

        // If neither service is connected, nothing is sent and mQueryingPageIdx stays PAGE_NONE.
        // The page then waits in mPendingQuery until a connect-state change retries it.
        if (mMSConnected) {
            mIAVContext.getAudioService().queryChannelUsers(sid, pageIdx);
            mQueryingPageIdx = pageIdx;
        } else if (mVSConnected) {
            mIAVContext.getVideoService().queryChannelUsers(sid, pageIdx);
            mQueryingPageIdx = pageIdx;
        }
    }

    private synchronized void onMSConnectedStateChanged(boolean connected) {
        mMSConnected = connected;
        tryDoPendingQuery();
    }

    private synchronized void onVSConnectedStateChanged(boolean connected) {
        mVSConnected = connected;
        tryDoPendingQuery();
    }

    /**
     * Not synchronized itself. Every caller shown is a synchronized method, so the queue checks
     * and the send happen under the instance lock.
     */
    private void tryDoPendingQuery() {
        // if other query is pending, let's wait.
        if (mQueryingPageIdx != PAGE_NONE) {
            return;
        }
        // firstly, find out the pending callbacks
        if (mPendingQuery.isEmpty()) {
            return;
        }
        // then check we are connected to VS or MS
        if (mVSConnected || mMSConnected) {
            // finally we do the query
            Map.Entry<Integer, List<OnChannelUsersCallback>> entry = mPendingQuery.entrySet().iterator().next();
            // Sends the first page but leaves it in mPendingQuery. It is removed only when
            // handleResult or handleTimeout resolves it.
            doQuery(entry.getKey());
        }
    }

    private synchronized void handleLeaveChannel() {
        for (List<OnChannelUsersCallback> callbacks : mPendingQuery.values()) {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(-1);
            }
        }
        mPendingQuery.clear();
        mQueryingPageIdx = PAGE_NONE;
    }

    public synchronized void query(int pageIdx, @NonNull OnChannelUsersCallback callback) {
        LogUtil.info(TAG, "query: " + pageIdx);
        // add callback to pending query list firstly.
        List<OnChannelUsersCallback> callbacks = mPendingQuery.get(pageIdx);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mPendingQuery.put(pageIdx, callbacks);
        }
        callbacks.add(callback);
        // do the pending query
        tryDoPendingQuery();
    }

    public synchronized void handleResult(long[] result) {
        // Cleared before validation. A malformed result does not start the next query itself, but
        // it no longer blocks the next query() or connect change from sending one.
        mQueryingPageIdx = PAGE_NONE;
        // The expected layout is [sid, pageIdx, pageTotal, resultCode, user...]. Example: {42, 0,
        // 3, 200, 7, 8} is page 0 of 3 with users [7, 8].
        if (result == null || result.length < 4) {
            Log.e(TAG, "handleResult params invalid: " + Arrays.toString(result));
            return;
        }
        long sid = result[0];
        int pageIdx = (int) result[1];
        int pageTotal = (int) result[2];
        int resultCode = (int) result[3];
        LogUtil.info(TAG, "handleResult, sid: " + sid
                + ",pageIdx: " + pageIdx
                + ",totalPage: " + pageTotal
                + ",resCode: " + resultCode
                + ",size: " + (result.length - 4));
        // sid check
        ChannelConfig channelConfig = mIAVContext.getMediaSdkState();
        if (sid != channelConfig.sid) {
            Log.e(TAG, "sid not equal, result sid: " + sid + ", current sid: " + channelConfig.sid);
            // A result for another sid is treated like leaving the channel: all pending callbacks
            // fail with -1 and the queue empties.
            handleLeaveChannel();
            return;
        }

        // The page's entry is removed on success and on failure alike. A later query for the same
        // page therefore starts a new request.
        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(pageIdx);
        if (callbacks == null) {
            Log.e(TAG, "can not find pending callback for page: " + pageIdx);
            tryDoPendingQuery();
            return;
        }

        // Only 200 counts as success. Any other code is passed unchanged to onFailed.
        if (resultCode == 200) {
            List<Long> users = new ArrayList<>();
            for (int i = 4; i < result.length; i++) {
                users.add(result[i]);
            }
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onSuccess(pageIdx, pageTotal, users);
            }
        } else {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(resultCode);
            }
        }
        // do more queries
        tryDoPendingQuery();
    }

    public synchronized void handleTimeout(long[] errorInfo) {
        Log.e(TAG, "handleTimeout: " + Arrays.toString(errorInfo) + ", querying page: " + mQueryingPageIdx);
        // The timeout applies to whichever page is in flight; errorInfo is only logged. With
        // nothing in flight the call does nothing.
        int pageIdx = mQueryingPageIdx;
        if (pageIdx == PAGE_NONE) {
            return;
        }

        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(pageIdx);
        if (callbacks != null) {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(-1);
            }
        }
        mQueryingPageIdx = PAGE_NONE;
        tryDoPendingQuery();
    }
}
