/*
 * Lookups go by account or by uid, either one at a time or as a uid list. All of them answer
 * through the notify callbacks with either a result or an error code.
 */
package sg.bigo.opensdk.api;

import java.util.List;

import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * User accounts: the local account and the mapping between uids and user accounts.
 */
public interface IUserAccountManagerEx {

    void registerLocalUserAccount(String userAccount, OnUserInfoNotifyCallback callback);

    void getUserInfoByUserAccount(String userAccount, OnUserInfoNotifyCallback callback);

    void getUserInfoByUid(long uid, OnUserInfoNotifyCallback callback);

    /**
     * Takes a uid of its own in addition to the list of uids to look up.
     */
    void getUserInfoListByUids(long uid, List<Long> uids, OnUserInfoListNotifyCallback callback);

    void queryUserInfoByAccount(String userAccount, OnUserInfoNotifyCallback callback);

    void queryUserInfoByUid(long uid, OnUserInfoNotifyCallback callback);

    void setLocalUserInfo(UserInfo userInfo);
}
