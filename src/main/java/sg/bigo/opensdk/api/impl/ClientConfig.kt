/*
 * Holds the current app configuration and derives a country code from it. setAppConfig reports the
 * new config's switches as a statistics event and then stores it. getCountryCode prefers the
 * config's channel country code and otherwise falls back to the device locale, caching the result
 * in mCountryCode.
 */
package sg.bigo.opensdk.api.impl

import android.content.Context
import android.text.TextUtils
import app.event.UserEvent
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IClientConfig
import sg.bigo.opensdk.api.struct.AppConfig

class ClientConfig(
    private val mAVContext: IAVContext,
    private val mContext: Context
) : IClientConfig {
    private var mCountryCode: String? = null
    private var mAppConfig: AppConfig = AppConfig()

    /**
     * A non-empty channel code always wins and overwrites the cache. The locale is read only while
     * the cache is empty, so a cached channel code stays in use after a config without one is set.
     */
    override fun getCountryCode(): String? {
        if (!TextUtils.isEmpty(mAppConfig.mChannelCountryCode)) {
            mCountryCode = mAppConfig.mChannelCountryCode
            return mCountryCode
        }

        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = mContext.resources.configuration.locale.country
        }
        return mCountryCode
    }

    override fun setAppConfig(appConfig: AppConfig?) {
        var appConfig = appConfig
        // A null config is replaced with defaults, so neither the event nor getAppConfig ever sees
        // null.
        if (appConfig == null) {
            appConfig = AppConfig()
        }

        val event = UserEvent(44)
        // Packs three switches into bits: bit 0 is the hardware encoder, bit 1 the hardware
        // decoder and bit 2 the best-data-channel policy. For example, encoder plus policy gives 1
        // + 4 = 5.
        var flag = 0
        flag += (if (appConfig.mSupportHardwareEncoder) 1 else 0)
        flag += ((if (appConfig.mSupportHardwareDecoder) 1 else 0) shl 1)
        flag += ((if (appConfig.mEnablePickBestDataChannelPolicy) 1 else 0) shl 2)
        event.put("mChannelCountryCode", appConfig.mChannelCountryCode)
        event.put("flag", flag)
        // No-delay mode is sent as byte 1 when enabled and 2 when disabled, not as 0 and 1.
        event.put("noDelayMode", if (appConfig.mEnableNoDelayMode) 1.toByte() else 2.toByte())
        mAVContext.statisticsManager.notifyEvent(event)

        mAppConfig = appConfig
    }

    override fun getAppConfig(): AppConfig {
        return mAppConfig
    }
}
