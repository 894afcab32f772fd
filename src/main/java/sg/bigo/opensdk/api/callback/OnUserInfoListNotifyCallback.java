/*
 * Either the list of user infos or an int error code comes back.
 */
package sg.bigo.opensdk.api.callback;

import java.util.List;

import sg.bigo.opensdk.api.struct.UserInfo;

public interface OnUserInfoListNotifyCallback {

    void onNotifyUserInfoList(List<UserInfo> userInfoList);

    void onFailed(int errorCode);
}
