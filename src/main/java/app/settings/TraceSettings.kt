package app.settings

import android.content.Context
import app.context.AppContextHolder
import sg.bigo.opensdk.api.impl.AVContext
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.log.XLogConfig
import sg.bigo.opensdk.utils.Log

object TraceSettings {
    private val tag = Constants.getLogTag("TraceLog_Settings")
    private var config : XLogConfig? = null

    fun getConfig() : XLogConfig = config ?: XLogConfig.getDefaultConfig()
    //获取到apollo settings数据
    fun parseConfig(context: AVContext, data: String?) {
        Log.i(tag, "parseConfig data : $data")
        // Only an already loaded config is updated; when none exists the data is cached but config
        // stays null.
        config?.updateFromJson(data)
        var realData = data
        // An empty string is treated like null so that it never overwrites the cached settings.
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
        // Passes null when no config is loaded, not the default config's URL.
        context.statisticsManager.setReportUrl(config?.statHttpUrl)
    }

    fun getTag() = tag
}
