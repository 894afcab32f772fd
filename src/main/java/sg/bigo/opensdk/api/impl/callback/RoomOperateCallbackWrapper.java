/*
 * Posts room operation success or failure to the wrapped callback on the Handler's thread. It uses
 * the same post-then-null-check shape as the other callback wrappers.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;

public class RoomOperateCallbackWrapper implements RoomOperateCallback {

    @Nullable
    private RoomOperateCallback mImpl;
    @NonNull
    private Handler mHandler;

    public RoomOperateCallbackWrapper(RoomOperateCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onSuccess() {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess();
            }
        });
    }

    @Override
    public void onFailed(int errorCode) {
        // errorCode reaches the callback unchanged. The wrapper keeps no success or failure state
        // and does not map the code.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(errorCode);
            }
        });
    }
}
