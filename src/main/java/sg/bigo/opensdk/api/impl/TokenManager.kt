/*
 * Runs two reusable main-thread timers over a token's lifetime: a warning that fires
 * MIN_TOKEN_EXPIRE_TIME seconds before expiry, and an expiry task. The expiry task asks for a new
 * token, reports the expiry and leaves the channel. updateTokenExpireTask cancels any pending
 * timers, stamps both with the new token and posts them again. onTokenVerifyError and
 * stopCheckTask cancel the timers without reposting. Because the same two Runnables are reused,
 * they must be removed before they are posted again, or they would run twice.
 */
package sg.bigo.opensdk.api.impl

import app.event.UserEvent
import app.data.MainThreadHandler
import sg.bigo.opensdk.api.ITokenManager

class TokenManager(
    private val mAvContext: AVContext
) : ITokenManager {

    companion object {
        /**
         * Also the lead time of the warning timer, subtracted from the token lifetime in
         * updateTokenExpireTask.
         */
        const val MIN_TOKEN_EXPIRE_TIME = 30 // unit: second
    }

    private val mTokenWillExpireTask: TokenTimer = TokenTimer(true, "", mAvContext)
    private val mTokenExpireTask: TokenTimer = TokenTimer(false, "", mAvContext)

    /**
     * Only cancels the timers and updates their token. Nothing fires again until the next
     * updateTokenExpireTask.
     */
    override fun onTokenVerifyError(token: String?) {
        MainThreadHandler.getInstance().removeCallbacks(mTokenWillExpireTask)
        MainThreadHandler.getInstance().removeCallbacks(mTokenExpireTask)
        mTokenWillExpireTask.setToken(token)
        mTokenExpireTask.setToken(token)
    }

    override fun updateTokenExpireTask(token: String?, timeInSec: Int) {
        MainThreadHandler.getInstance().removeCallbacks(mTokenWillExpireTask)
        MainThreadHandler.getInstance().removeCallbacks(mTokenExpireTask)

        mTokenWillExpireTask.setToken(token)
        mTokenExpireTask.setToken(token)

        // For a 120-second token, the warning is posted after (120 - 30) * 1000 = 90000 ms.
        MainThreadHandler.getInstance().postDelayed(
            mTokenWillExpireTask,
            ((timeInSec - MIN_TOKEN_EXPIRE_TIME) * 1000).toLong()
        )
        // The expiry task runs at the full lifetime, for example 120 * 1000 = 120000 ms.
        MainThreadHandler.getInstance().postDelayed(mTokenExpireTask, (timeInSec * 1000).toLong())
    }

    override fun stopCheckTask() {
        MainThreadHandler.getInstance().removeCallbacks(mTokenWillExpireTask)
        MainThreadHandler.getInstance().removeCallbacks(mTokenExpireTask)
    }

    /**
     * mIsWarning picks the branch in run(). The token must be non-null by the time the timer runs,
     * because both branches apply !! to it.
     */
    class TokenTimer(
        private val mIsWarning: Boolean,
        private var mToken: String?,
        private val mAvContext: AVContext
    ) : Runnable {

        fun setToken(token: String?) {
            mToken = token
        }

        override fun run() {
            if (mIsWarning) {
                mAvContext.avEngineCallback.onTokenPrivilegeWillExpire(mToken)
                mAvContext.statisticsManager.notifyEvent(
                    UserEvent(26).apply {
                        put("token", mToken!!)
                        put("tokenType", 3.toShort())
                        put("tokenLeftTs", 30)
                    }
                )
            } else {
                mAvContext.avEngineCallback.onRequestToken()
                mAvContext.statisticsManager.notifyEvent(
                    UserEvent(26).apply {
                        put("token", mToken!!)
                        put("tokenType", 2.toShort())
                        put("tokenLeftTs", 0)
                    }
                )
                // Leaving the channel comes after onRequestToken and the event, so the callback
                // and the report happen while still in the channel.
                mAvContext.channelManager.leaveChannel()
            }
        }
    }
}
