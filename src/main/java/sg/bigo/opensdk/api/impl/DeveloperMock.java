/*
 * Obtains a channel token for a user. The uid comes from the argument when it is non-zero,
 * otherwise from an in-memory account-to-uid cache. If that also gives 0, the account is
 * registered through the user account manager and the returned uid is cached. With a uid known, a
 * TokenRequest carrying the app id, certificate and channel name is sent over the LBS link. The
 * callback gets the token, or the server or registration result code.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import java.util.HashMap;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.utils.Log;

import app.sdk.media.rtm.proto.TokenRequest;
import app.sdk.media.rtm.proto.TokenResponse;
import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.LbsApi;
import app.lbs.link2.LbsLinkManager;

public class DeveloperMock implements IDeveloperMock {
    private static final String TAG = Constants.getLogTag(DeveloperMock.class);
    private IAVContext mAVContext;
    private Context mContext;
    /**
     * The account-to-uid cache exists only for the life of this instance and is kept in memory.
     */
    private Repository mRepository = new Repository();

    public DeveloperMock(IAVContext avContext, Context context) {
        mAVContext = avContext;
        mContext = context;
    }

    private void getTokenInner(long uid, String channelName, String cert, @NonNull IDeveloperMock.CommonCallback<String> callback) {
        TokenRequest request = new TokenRequest();
        request.uid = uid;
        request.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        request.appCert = cert;
        request.channelName = channelName;
        Log.i(TAG, "getTokenInner PCS_Token " + request.toString());

        LbsApi lbs = mAVContext.getLbs();
        BaseLbsOperation<TokenResponse> operation = new BaseLbsOperation<TokenResponse>() {
            @Override
            public void onRes(TokenResponse token) {
                // A failed response reports its resCode through onError, and the token is never
                // passed to the callback.
                if (token.isSuccess()) {
                    Log.i(TAG, "getTokenInner PCS_TokenRes " + token.toString());
                    callback.onResult(token.token);
                } else {
                    Log.e(TAG, "getTokenInner failed: " + token.resCode);
                    callback.onError(token.resCode);
                }
            }
        };
        ((LbsLinkManager) lbs).sendRequest(request, operation);
    }

    @Override
    public void getToken(long uid, String channelName, String accountName, String appCert, @NonNull IDeveloperMock.CommonCallback<String> callback) {
        // A uid of 0 means "unknown", both from the caller and from the cache lookup.
        if (uid == 0) {
            uid = mRepository.getUid(accountName);
        }
        if (uid == 0) {  // can not get the uid, we get it from server.
            Log.i(TAG, "getToken can not get uid from cache , get it from server");
            mAVContext.getUserAccountManager().registerLocalUserAccount(accountName, new OnUserInfoNotifyCallback() {
                @Override
                public void onNotifyUserInfo(UserInfo userInfo) {
                    Log.i(TAG, "getToken success " + userInfo.toString());
                    // Caching the uid means later calls for the same account skip registration and
                    // go straight to the token request.
                    mRepository.saveAccountInfo(accountName, userInfo.uid);
                    getTokenInner(userInfo.uid, channelName, appCert, callback);
                }

                @Override
                public void onFailed(int resultCode) {
                    Log.i(TAG, "getToken failed " + resultCode);
                    callback.onError(resultCode);
                }
            });
        } else {
            Log.i(TAG, "getToken get uid from cache " + uid);
            getTokenInner(uid, channelName, appCert, callback);
        }
    }

    public class Repository {
        private HashMap<String, Long> mAccountToUids;

        private Repository() {
            mAccountToUids = new HashMap<>();
        }

        public void saveAccountInfo(String account, long uid) {
            mAccountToUids.put(account, uid);
        }

        public long getUid(String account) {
            // An account that is not cached gives 0, the same value getToken treats as unknown.
            return mAccountToUids.containsKey(account) ? mAccountToUids.get(account) : 0;
        }
    }

}
