/*
 * Holds the log-upload settings, starts with fixed defaults and overwrites them from a JSON string
 * given to the constructor and to later updateFromJson calls. isChina is fixed at construction and
 * selects which remote URL RemoteXLogUrl keeps. Interval and retention values from JSON are
 * accepted only when positive; URL and stat fields are replaced on every successful parse.
 * DEF_CONFIG is a lazily built instance with no JSON applied.
 */
package sg.bigo.opensdk.log

import app.log.LogUtil
import lib.common.sdk.tracelog.LocalXLogUrl
import app.settings.TraceSettings
import org.json.JSONObject
import sg.bigo.opensdk.utils.Log
import java.util.concurrent.TimeUnit

class XLogConfig(defaultConfig: String?, val isChina: Boolean) {

    /**
     * 轮询上传日志的间隔时间，单位毫秒
     **/
    var queryIntervalMillis = ONE_HOUR_MILLIS

    /**
     * Xlog 上传 Bfs 的地址
     */
    var xlogBfsUrl = ""

    /**
     * Xlog 上传 Bfs 中国区的地址
     */
    var xlogBfsCnUrl = ""

    /**
     * Xlog 保留时长，单位秒
     */
    var keepAliveTime = SEVEN_DAYS_SECONDS

    /**
     * 远程 Xlog 配置数据
     * key: xlog_http_url_cn
     * key: xlog_http_url
     */
    var remoteXLogUrl: RemoteXLogUrl? = null

    /**
     * 本地 Xlog 配置数据
     */
    var localXLogUrl: LocalXLogUrl

    /**
     * 上传 Xlog 文件开关
     **/
    var xlogEnable = true

    /**
     * 统计上报的地址
     **/
    var statHttpUrl: String? = null

    /**
     * localXLogUrl is assigned before updateFromJson because that method logs toString, which
     * reads it.
     */
    init {
        Log.i(TraceSettings.TAG, "XLogSetting init defaultConfig : $defaultConfig")
        localXLogUrl = LocalXLogUrl(isChina)
        updateFromJson(defaultConfig)
    }

    /**
     * 用 JSON 配置更新 xlog 信息
     */
    fun updateFromJson(jsonResult: String?) {
        try {
            jsonResult?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }?.run {
                // The JSON gives seconds, e.g. 600 becomes 600000 ms; a missing, zero or negative
                // value leaves the previous interval.
                val interval = optLong("xlog_query_interval", 0L) * 1000
                if (interval > 0) queryIntervalMillis = interval
                // optString returns an empty string for a missing key, so a parse without these
                // keys replaces the URLs with empty strings.
                remoteXLogUrl = RemoteXLogUrl(optString("xlog_http_url_cn"), optString("xlog_http_url"), isChina)
                xlogBfsUrl = optString("xlog_bfs_url")
                xlogBfsCnUrl = optString("xlog_bfs_url_cn")
                // Days become seconds, e.g. 3 gives 259200; a missing or non-positive value keeps
                // the previous retention.
                val keepAlive = optLong("xlog_cache_day", 0)
                val keepAliveSec = TimeUnit.DAYS.toSeconds(keepAlive)
                if (keepAliveSec > 0) {
                    keepAliveTime = keepAliveSec
                }
                // A missing key counts as 1, so uploads stay enabled; any other number turns them
                // off.
                xlogEnable = optInt("xlog_enable", 1) == 1
                statHttpUrl = optString("stat_http_url")
            }
        } catch (e: Exception) {
            // Only the JSONObject constructor can throw here, before any field changes, so
            // malformed JSON leaves every setting as it was.
            Log.e(TraceSettings.TAG, "XLogSetting parse error", e)
        }
        Log.i(TraceSettings.TAG, "XLogConfig after update : $this")
    }

    override fun toString(): String {
        return "XLogSetting" +
                "[isChina : $isChina, " +
                "remoteXLogUrl : $remoteXLogUrl, " +
                "loaclXLogUrl : $localXLogUrl, " +
                "xlogBfsUrl : $xlogBfsUrl, " +
                "xlogBfsCnUrl : $xlogBfsCnUrl " +
                "keeAliveTime : $keepAliveTime, " +
                "isXlogEnable : $xlogEnable, " +
                "statHttpUrl ： $statHttpUrl]"
    }

    class RemoteXLogUrl(cnxLogUrl: String?, xLogUrl: String?, isChina: Boolean) {

        /**
         * Only the URL matching the region flag is kept; the other is dropped.
         */
        var logUrl: String? = if (isChina) cnxLogUrl else xLogUrl

        override fun toString(): String {
            return "RemoteXLogUrl[xLogUrl : $logUrl]"
        }
    }

    companion object {
        /**
         * 默认的 Xlog 上传参数
         */
        val DEF_CONFIG by lazy {
            // The empty string makes updateFromJson skip parsing, so this instance keeps every
            // default with isChina false; the error is logged once, on first access.
            XLogConfig("", false).apply {
                LogUtil.error(TraceSettings.TAG, "error, resolvedLogConfig is null")
            }
        }

        /**
         * 3600000 ms. DEF_CONFIG is lazy, so it is built only after these constants are set and
         * reads their values, not zero.
         */
        val ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1)

        private val SEVEN_DAYS_SECONDS = TimeUnit.DAYS.toSeconds(7)
    }
}
