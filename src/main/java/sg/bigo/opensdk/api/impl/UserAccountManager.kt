/*
 * Maps string accounts to numeric uids through server requests on the LBS link, caching each
 * successful answer in a set that is locked on itself. The public lookups check the cache first
 * and call back at once on a hit. On a miss they send a request, and the response handler caches
 * the result and notifies the callback. Each cached result also replaces the local user info
 * through checkAndAddUserInfo. Registrations report UserEvent 22 whether they are served from the
 * cache or the server. The uid-list query bypasses the cache.
 */
package sg.bigo.opensdk.api.impl

import android.text.TextUtils
import sg.aestron.common.annotation.NonNull
import sg.bigo.opensdk.api.IUserAccountManagerEx
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback
import sg.bigo.opensdk.api.struct.AppConfig
import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.utils.Log
import app.audio2.AudioCommandDispatcher
import app.data.NetworkUtils as TimeUtils
import app.event.UserEvent
import app.lbs.link2.BaseLbsOperation
import app.lbs.link2.LbsLinkManager
import app.log.LogUtil
import app.rtm.proto.QueryAccountRequest
import app.rtm.proto.QueryAccountResponse
import app.rtm.proto.QueryUidListRequest
import app.rtm.proto.QueryUidListResponse
import app.rtm.proto.QueryUidRequest
import app.rtm.proto.QueryUidResponse
import app.rtm.proto.RegisterAccountRequest
import app.rtm.proto.RegisterAccountResponse

class UserAccountManager(
    private val mAVContext: AVContext
) : IUserAccountManagerEx {
    /**
     * Holds whatever setLocalUserInfo last received. Every successful server reply, including
     * plain queries, overwrites it through checkAndAddUserInfo.
     */
    private var mUserInfo: UserInfo? = UserInfo(0, "")
    /**
     * checkAndAddUserInfo keeps at most one entry per uid and one per account. Every read and
     * write locks on this set.
     */
    private val mUserInfos = HashSet<UserInfo>()
    private var mAppConfig: AppConfig = AppConfig()

    /**
     * Sends a RegisterAccountRequest with the app id, the account and a dispatcher sequence. The
     * response is handled asynchronously: on success it is cached and passed to the callback, on
     * failure the server code goes to onFailed, and either way a UserEvent 22 is reported.
     */
    private fun registerLocalUserAccountToServer(
        userAccount: String?,
        callback: OnUserInfoNotifyCallback
    ) {
        val regReq = RegisterAccountRequest()
        regReq.appId = mAVContext.developerInfo.appIdStr
        regReq.userAccount = userAccount
        regReq.sequence = AudioCommandDispatcher.getSequence()
        regReq.uri = 5416
        LogUtil.info(TAG, "registerLocalUserAccountToServer: " + regReq.toString())

        // Taken before sending, so regTime covers the round trip. For example, a start at 1000 and
        // a response at 1250 gives 250.
        val regStartTs = TimeUtils.getServerTime()
        (mAVContext.lbs as LbsLinkManager).sendRequest(
            regReq,
            object : BaseLbsOperation<RegisterAccountResponse>() {
                override fun onRes(res: RegisterAccountResponse) {
                    LogUtil.info(TAG,"registerLocalUserAccountToServer\$onNotifyUserInfo " + res.toString())
                    val regTime = (TimeUtils.getServerTime() - regStartTs).toInt()
                    var userInfo: UserInfo
                    if (res.isSuccess) {
                        userInfo =
                            UserInfo(res.uid, res.userAccount)
                        checkAndAddUserInfo(userInfo)
                        callback.onNotifyUserInfo(userInfo)
                    } else {
                        Log.e(TAG, "registerLocalUserAccountToServer\$onFailed $res")
                        // This placeholder with uid 0 is used only for the event and is never
                        // cached.
                        userInfo = UserInfo(0, userAccount)
                        callback.onFailed(res.resCode)
                    }
                    mAVContext.statisticsManager.notifyEvent(
                        UserEvent(22).apply {
                            put("resCode", res.resCode)
                            put("regTime", regTime)
                            put("useLocal", false)
                            // The uid and account are added only when resCode is 200, while the
                            // branch above follows isSuccess.
                            if (res.resCode == 200) {
                                put("uid", userInfo.uid)
                                put("userAccount", userInfo.userAccount)
                            }
                        }
                    )
                }
            })
    }

    /**
     * Looks up an account on the server. It works like registration but reports no event, and on
     * failure it passes the server's resCode to onFailed.
     */
    private fun queryUserInfoFormServer(userAccount: String?, callback: OnUserInfoNotifyCallback) {
        val req =
            QueryAccountRequest()
        req.appId = mAVContext.developerInfo.appIdStr
        req.userAccount = userAccount
        LogUtil.info(TAG, "queryUserInfoFormServer: req $req")

        (mAVContext.lbs as LbsLinkManager)
            .sendRequest(req, object : BaseLbsOperation<QueryAccountResponse>() {
                //QueryAccountResponse
                override fun onRes(res: QueryAccountResponse) {
                    LogUtil.info(TAG,"queryUserInfoFormServer\$onNotifyUserInfo: " + res.toString())
                    if (res.isSuccess) {
                        val userInfo =
                            UserInfo(res.uid, res.userAccount)
                        checkAndAddUserInfo(userInfo)
                        callback.onNotifyUserInfo(userInfo)
                    } else {
                        Log.e(TAG, "queryUserInfoFormServer\$onFailed: $res")
                        callback.onFailed(res.resCode)
                    }
                }
            })
    }

    /**
     * Looks up a uid on the server. On failure it always reports -2 instead of the server code.
     */
    private fun queryUserInfoFormServer(uid: Long, callback: OnUserInfoNotifyCallback) {
        val req = QueryUidRequest()
        req.uid = uid
        req.appId = mAVContext.developerInfo.appIdStr
        LogUtil.info(TAG, "queryUserInfoFormServer: req " + req.toString())

        (mAVContext.lbs as LbsLinkManager).sendRequest(req, object : BaseLbsOperation<QueryUidResponse>() {
                override fun onRes(res: QueryUidResponse) {
                    LogUtil.info(TAG,"queryUserInfoFormServer\$onNotifyUserInfo: " + res.toString())
                    if (res.isSuccess) {
                        val userInfo =
                            UserInfo(res.uid, res.userAccount)
                        checkAndAddUserInfo(userInfo)
                        callback.onNotifyUserInfo(userInfo)
                    } else {
                        Log.e(TAG, "queryUserInfoFormServer\$onFailed: $res")
                        callback.onFailed(-2)
                    }
                }
            })
    }

    /**
     * Removes every entry that shares the uid or the account, then adds the new one. If the set
     * holds (5,"a") and (7,"b"), adding (5,"b") leaves only (5,"b"). Matches are gathered into a
     * list first because removing from a HashSet while iterating it throws
     * ConcurrentModificationException.
     */
    private fun checkAndAddUserInfo(userInfo: UserInfo) {
        val uid = userInfo.uid
        val userAccount = userInfo.userAccount

        synchronized(mUserInfos) {
            val oldUserAccounts = ArrayList<UserInfo>()
            for (olderUserInfo in mUserInfos) {
                if (olderUserInfo.uid == uid ||
                    TextUtils.equals(olderUserInfo.userAccount, userAccount)
                ) {
                    oldUserAccounts.add(olderUserInfo)
                }
            }
            mUserInfos.removeAll(oldUserAccounts)
            mUserInfos.add(userInfo)
        }
        // Runs outside the lock and makes the new entry the local user info.
        setLocalUserInfo(userInfo)
    }

    /**
     * Returns null for a null or empty account. Entries with uid 0 are skipped, so only resolved
     * entries count as hits.
     */
    private fun findUseInfoByUserAccount(userAccount: String?): UserInfo? {
        if (TextUtils.isEmpty(userAccount)) {
            return null
        }
        synchronized(mUserInfos) {
            for (userInfo in mUserInfos) {
                if (!TextUtils.equals(userInfo.userAccount, userAccount) ||
                    userInfo.uid == 0L
                ) {
                    continue
                }
                return userInfo
            }
        }
        return null
    }

    /**
     * Returns null for uid 0. Entries with an empty account are skipped.
     */
    private fun findUseInfoByUid(uid: Long): UserInfo? {
        if (uid == 0L) {
            return null
        }
        synchronized(mUserInfos) {
            for (userInfo in mUserInfos) {
                if (userInfo.uid != uid ||
                    TextUtils.isEmpty(userInfo.userAccount)
                ) {
                    continue
                }
                return userInfo
            }
        }
        return null
    }

    /**
     * A null callback or an empty account throws IllegalArgumentException inside
     * queryUserInfoByAccount.
     */
    override fun getUserInfoByUserAccount(
        userAccount: String?,
        callback: OnUserInfoNotifyCallback?
    ) {
        queryUserInfoByAccount(userAccount, callback)
    }

    override fun getUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        queryUserInfoByUid(uid, callback)
    }

    /**
     * Always goes to the server, and the result is neither read from nor added to the cache. A
     * null uids list sends the request with whatever uidList the request object starts with.
     */
    override fun getUserInfoListByUids(uid: Long, uids: List<Long?>?, @NonNull callback: OnUserInfoListNotifyCallback) {
        val req = QueryUidListRequest()
        req.uid = uid
        if (uids != null) {
            req.uidList.addAll(uids)
        }
        req.appId = mAVContext.developerInfo.appIdStr
        (mAVContext.lbs as LbsLinkManager).sendRequest(req, object : BaseLbsOperation<QueryUidListResponse>() {
            override fun onRes(res: QueryUidListResponse) {
                if (res.isSuccess) {
                    callback.onNotifyUserInfoList(res.userInfoList)
                } else {
                    callback.onFailed(res.resCode)
                }
            }
        })
    }

    /**
     * On a cache hit the callback is called synchronously, and the event reports useLocal true
     * with regTime 0. An empty account is not rejected here: it always misses the cache and goes
     * to the server.
     */
    override fun registerLocalUserAccount(
        userAccount: String?,
        @NonNull callback: OnUserInfoNotifyCallback?
    ) {
        if (callback != null) {
            var userInfo =
                findUseInfoByUserAccount(userAccount)
            if (userInfo != null) {
                Log.e(
                    TAG,
                    "registerLocalUserAccount: is already registered userAccount " + userAccount + " callback " + callback
                )
                callback.onNotifyUserInfo(userInfo)

                mAVContext.statisticsManager.notifyEvent(
                    UserEvent(22).apply {
                        put("resCode", 200)
                        put("regTime", 0)
                        put("useLocal", true)
                        put("uid", userInfo.uid)
                        put("userAccount", userInfo.userAccount)
                    }
                )
                return
            }
            registerLocalUserAccountToServer(userAccount, callback)
        } else throw IllegalArgumentException("registerLocalUserAccount OnUserInfoNotifyCallback should not null")
    }

    /**
     * The account is checked before the callback, so an empty account with a null callback reports
     * the account error.
     */
    override fun queryUserInfoByAccount(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        if (!TextUtils.isEmpty(userAccount)) {
            if (callback != null) {
                var userInfo =
                    findUseInfoByUserAccount(userAccount)
                if (userInfo != null) {
                    Log.e(
                        TAG,
                        "queryUserInfoByAccount: is already registered userAccount " + userAccount + " callback " + callback
                    )
                    callback.onNotifyUserInfo(userInfo)
                    return
                }
                queryUserInfoFormServer(userAccount, callback)
            } else throw IllegalArgumentException("queryUserInfoByAccount OnUserInfoNotifyCallback should not null")
        } else throw IllegalArgumentException("userAccount should not be null or empty") //userAccount is empty
    }

    /**
     * A uid of 0 never hits the cache, so it always goes to the server.
     */
    override fun queryUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        if (callback != null) {
            var userInfo =
                findUseInfoByUid(uid)
            if (userInfo != null) {
                LogUtil.info(
                    TAG,
                    "queryUserInfoByUid: is already registered uid " + uid + " callback " + callback
                )
                callback.onNotifyUserInfo(userInfo)
                return
            }
            queryUserInfoFormServer(uid, callback)
        } else throw IllegalArgumentException("queryUserInfoByUid OnUserInfoNotifyCallback should not null")
    }

    /**
     * Accepts null, which clears the local user info.
     */
    override fun setLocalUserInfo(userInfo: UserInfo?) {
        mUserInfo = userInfo
    }

    companion object {
        private val TAG = Constants.getLogTag(UserAccountManager::class.java)
    }
}
