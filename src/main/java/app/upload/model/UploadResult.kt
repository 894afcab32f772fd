/*
 * Parses an upload reply JSON into url, expire and the size divided by 1000, logging parse errors
 * instead of throwing.
 */
package app.upload.model

import app.log.AppLogger
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

/**
 * xlog上传结果
 */
class UploadResult(
        // 上传结果，一般应该是一行json字符串，例如：
        // {
        //   "url":"xlog_test/tmp_1521016453_20180314.xlog",
        //   "expire":"1521697359",
        //   "md5": "46E0883A53B63790422995812B9DD790",
        //   "size": "3526"
        // }
        val data: String) {
    var url: String = ""
        private set
    var expire: String = ""
    var sizeKb: Int = 0
        private set

    init {
        try {
            val jsonObj = JSONObject(data)
            url = jsonObj.optString("url")
            expire = jsonObj.optString("expire")
            val md5 = jsonObj.optString("md5")
            val sizeStr = jsonObj.optString("size")
            if (sizeStr != null && sizeStr.isNotEmpty()) {
                // A non-numeric size throws here and is logged, but url and expire set above are
                // kept. The division truncates, so "3526" gives 3.
                val size = java.lang.Long.valueOf(sizeStr)
                sizeKb = (size / 1000).toInt()
            }
        } catch (e: Exception) {
            AppLogger.errorWithThrowable(LOG_TAG, "XlogUploadResult parse error,", e)
        }
    }

    companion object {
        val LOG_TAG = Constants.getLogTag("TraceLog_UploadResult")
    }
}
