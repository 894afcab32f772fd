/*
 * onTokenVerifyError passes the channel name rather than an error code.
 */
package sg.bigo.opensdk.api.callback;

import sg.bigo.opensdk.api.impl.ChannelInfo;

/**
 * Result of joinChannel / joinChannelWithUserAccount / joinPKChannel: exactly one of the three
 * methods is called for each join.
 */
public interface JoinChannelCallback {

    void onSuccess(ChannelInfo channelInfo);

    void onFailed(int resCode);

    void onTokenVerifyError(String channelName);
}
