/*
 * Moves join-channel results onto the thread of the given Handler. Each result method posts a task
 * that, when it runs, forwards its arguments to the wrapped callback. A null callback turns every
 * result into a posted no-op.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;

public class JoinChannelCallbackWrapper implements JoinChannelCallback {

    @Nullable
    private JoinChannelCallback mImpl;
    @NonNull
    private Handler mHandler;

    public JoinChannelCallbackWrapper(JoinChannelCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onSuccess(ChannelInfo channelInfo) {
        // Returns at once. The callback runs later on the Handler's looper, after any tasks
        // already queued there.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess(channelInfo);
            }
        });
    }

    @Override
    public void onFailed(int resCode) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(resCode);
            }
        });
    }

    @Override
    public void onTokenVerifyError(final String channelName) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onTokenVerifyError(channelName);
            }
        });
    }
}
