/*
 * Reports the outcome of setting a priority uid list by posting success or the failure code to the
 * wrapped callback on the Handler's thread. A null callback makes both results no-ops.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;

public class OnSetPriorityUidListCallbackWrapper implements OnSetPriorityUidListCallback {

    @Nullable
    private OnSetPriorityUidListCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnSetPriorityUidListCallbackWrapper(OnSetPriorityUidListCallback impl, @NonNull Handler handler) {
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
    public void onFailed(int resCode) {
        // resCode is passed through unchanged, and the wrapper does not interpret it.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(resCode);
            }
        });
    }
}
