/*
 * The single-user form: one UserInfo on success, or an error code on failure.
 */
package sg.bigo.opensdk.api.callback;

import sg.bigo.opensdk.api.struct.UserInfo;

public interface OnUserInfoNotifyCallback {

    void onNotifyUserInfo(UserInfo userInfo);

    void onFailed(int errorCode);
}
