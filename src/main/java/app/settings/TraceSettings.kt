/*
 * Keeps the trace log configuration parsed from remote settings and falls back to the default
 * config until parseConfig runs. Each parse updates or creates the config and caches non-empty
 * data in shared preferences. It then passes the stat report URL to the statistics manager.
 */
package app.settings

import android.content.Context
import app.context.AppContextHolder
import sg.bigo.opensdk.api.impl.AVContext
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.log.XLogConfig
import sg.bigo.opensdk.utils.Log

object TraceSettings {
    val TAG = Constants.getLogTag("TraceLog_Settings")
    private var loaded : XLogConfig? = null

    val config : XLogConfig
        get() = loaded ?: XLogConfig.DEF_CONFIG
    //获取到apollo settings数据
    fun parseConfig(context: AVContext, data: String?) {
        Log.i(TAG, "parseConfig data : $data")
        // The first call builds a new config, flagging country code CN case-insensitively; later
        // calls update the existing config in place.
        loaded = loaded?.apply { updateFromJson(data) } ?: XLogConfig(data, "CN".equals(context.clientConfig.countryCode, true))
        var realData = data
        if(realData.isNullOrEmpty()) {
            realData = null
        }
        val appContext = AppContextHolder.context
        if (realData != null && appContext != null) {
            val pre = appContext.getSharedPreferences("xlog_settings", Context.MODE_PRIVATE)
            val ed = pre.edit()
            ed.putString("xlog_settings_cache", realData)
            ed.apply()
        }
        context.statisticsManager.setReportUrl(config.statHttpUrl)
    }

    fun getTag() = TAG
}
