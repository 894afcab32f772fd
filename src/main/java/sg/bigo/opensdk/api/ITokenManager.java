/*
 * timeInSec is in seconds; stopCheckTask ends the checking that updateTokenExpireTask sets up.
 */
package sg.bigo.opensdk.api;

/**
 * The channel token: its expiry timers and a token the server refused.
 */
public interface ITokenManager {

    void onTokenVerifyError(String token);

    void updateTokenExpireTask(String token, int timeInSec);

    void stopCheckTask();
}
