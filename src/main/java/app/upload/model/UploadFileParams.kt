/*
 * Parses the log file parameters JSON, building TaskInfo from taskinfo only when taskcount is
 * exactly 1. Parse errors are logged, and the fields keep their defaults of 0 and null.
 */
package app.upload.model

import app.log.AppLogger
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

/**
 * 文件本身的信息
 */
class UploadFileParams(
        // 日志文件参数，一般也是json，例如：
        // {"taskcount":1,
        //  "taskinfo":{"taskid":"1","sendtime":"11111","starttime":1400000000,"endtime":1500000000,"appidstr":"","uuid":"xxxxxxx","handler":""}
        // }
        // taskcount不为1时不解析taskinfo
        val data: String) {

    var taskCount: Int = 0
        private set
    var taskInfo: TaskInfo? = null
        private set

    val isSingleTask: Boolean
        get() = taskCount == 1

    init {
        try {
            val jsonObj = JSONObject(data)
            taskCount = jsonObj.optInt("taskcount")
            // For any count other than 1, including a missing taskcount read as 0, taskInfo stays
            // null.
            if (isSingleTask) {
                // optString returns the nested object as JSON text, which TaskInfo parses again; a
                // missing key gives an empty string, and TaskInfo then keeps zero times.
                val taskStr = jsonObj.optString("taskinfo")
                taskInfo = TaskInfo(taskStr)
            }
        } catch (e: Exception) {
            AppLogger.errorWithThrowable(LOG_TAG, "UploadFileParams parse error,", e)
        }

    }

    class TaskInfo(val data: String?) {
        // starttime/endtime是epoch时间，单位是秒，这里转为毫秒
        var startTime: Long = 0
            private set
        var endTime: Long = 0
            private set

        init {
            if (data != null && data.isNotEmpty()) {
                try {
                    val jsonObj = JSONObject(data)
                    val taskId = jsonObj.optString("taskid")
                    val sendTime = jsonObj.optString("sendtime")
                    val appIdStr = jsonObj.optString("appidstr")
                    val uuid = jsonObj.optString("uuid")
                    // Seconds become milliseconds, so 1400000000 gives 1400000000000, and a
                    // missing key reads as 0.
                    this.startTime = jsonObj.optLong("starttime") * 1000
                    this.endTime = jsonObj.optLong("endtime") * 1000
                    val handler = jsonObj.optString("handler")
                } catch (e: Exception) {
                    AppLogger.errorWithThrowable(LOG_TAG, "TaskInfo parse error,", e)
                }

            }
        }
    }

    companion object {
        val LOG_TAG = Constants.getLogTag("TraceLog_FileParams")
    }
}
