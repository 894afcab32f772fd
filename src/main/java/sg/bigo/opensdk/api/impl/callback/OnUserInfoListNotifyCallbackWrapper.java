/*
 * Delivers user info list notifications and failure codes to the wrapped callback on the Handler's
 * thread. The null check on the callback happens inside each posted task, not at post time.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoListNotifyCallbackWrapper implements OnUserInfoListNotifyCallback {

    @Nullable
    private OnUserInfoListNotifyCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnUserInfoListNotifyCallbackWrapper(OnUserInfoListNotifyCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onNotifyUserInfoList(List<UserInfo> userInfo) {
        // The list is captured by reference and read only when the task runs, so changes the
        // caller makes to it before then are visible to the callback.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onNotifyUserInfoList(userInfo);
            }
        });
    }

    @Override
    public void onFailed(int errorCode) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(errorCode);
            }
        });
    }
}
