/*
 * Delivers a single user's info, or a failure code, to the wrapped callback by posting a task to
 * the given Handler, so the callback runs on that Handler's thread.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoNotifyCallbackWrapper implements OnUserInfoNotifyCallback {

    @Nullable
    private OnUserInfoNotifyCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnUserInfoNotifyCallbackWrapper(OnUserInfoNotifyCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onNotifyUserInfo(UserInfo userInfo) {
        // userInfo is forwarded as is, including null. Only the wrapped callback is checked for
        // null.
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onNotifyUserInfo(userInfo);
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
