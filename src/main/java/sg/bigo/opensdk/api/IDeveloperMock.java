/*
 * Results come back through CommonCallback, with either the value on success or an int error code.
 */
package sg.bigo.opensdk.api;

import sg.aestron.common.annotation.NonNull;

/**
 * Developer helpers that stand in for the app's own server, e.g. fetching a channel token.
 */
public interface IDeveloperMock {

    void getToken(long uid, String channelName, String accountName, String appCert,
                  @NonNull CommonCallback<String> callback);

    /**
     * Generic over the result type; getToken uses it with String.
     */
    interface CommonCallback<T> {
        void onResult(T result);

        void onError(int errorCode);
    }
}
