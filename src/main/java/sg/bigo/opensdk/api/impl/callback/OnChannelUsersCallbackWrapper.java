/*
 * Hands channel user-list results to the wrapped callback on the Handler's thread. It posts one
 * task per result and skips delivery when no callback was given.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;

public class OnChannelUsersCallbackWrapper implements OnChannelUsersCallback {

    @Nullable
    private OnChannelUsersCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnChannelUsersCallbackWrapper(OnChannelUsersCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onSuccess(int channelId, int total, List<Long> uids) {
        // The uids list is captured as received, with no copy made here, so the callback gets the
        // same list object the caller passed.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess(channelId, total, uids);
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
}
