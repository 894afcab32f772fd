/*
 * Parses a JSON token reply into token and saveDay, leaving null and 0 when the text is null or
 * empty, and logging instead of throwing when it is not valid JSON.
 */
package app.upload.model

import app.log.AppLogger
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

/**
 * 获取token的结果
 */
class TokenResult(val data: String?) {

    //{ "bfstoken":"<TOKEN>","saveday":30}//一般上传的是这样格式的json数据
    var token: String? = null
        private set
    var saveDay: Int = 0
        private set

    init {
        if (data != null && data.isNotEmpty()) {
            try {
                val jsonObj = JSONObject(data)
                // optString gives an empty string, not null, when bfstoken is absent.
                this.token = jsonObj.optString("bfstoken")
                this.saveDay = jsonObj.optInt("saveday")
            } catch (e: Exception) {
                AppLogger.errorWithThrowable(LOG_TAG, "XlogUploadResult parse error,", e)
            }

        }
    }

    companion object {
        val LOG_TAG = Constants.getLogTag("TraceLog_GetToken")
    }
}
