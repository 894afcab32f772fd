/*
 * Polls a server for a pending log-upload task and uploads matching local log files through a
 * chain of three requests: a token request, a file upload through LogUploader, and an
 * UploadRequest that sends the uploaded file's url, expiry and size. startQueryUploadLoop
 * schedules queryRunnable on the main-thread handler, which calls queryWhetherUploadXlog and
 * reposts itself every queryIntervalMillis while autoUploadEnabled and xlogEnable stay true.
 * queryCallback turns a reported task into a list of yyyyMMdd dates and calls uploadXlog. The
 * shared uploading flag lets only one upload chain run at a time, and the steps report their
 * outcomes through TraceLogUtils.report and the optional callback.
 */
package sg.bigo.opensdk.log

import android.annotation.SuppressLint
import android.os.Looper
import app.log.AppLogger
import app.log.LogUtil
import app.data.MainThreadHandler
import app.data.Response
import app.device.DeviceIdUtils
import app.settings.TraceSettings
import lib.common.sdk.tracelog.XlogUploader
import app.upload.model.TokenResult
import app.upload.model.UploadFileParams
import app.upload.model.UploadResult
import lib.common.sdk.tracelog.request.TokenRequest
import lib.common.sdk.tracelog.request.UploadEntry
import lib.common.sdk.tracelog.request.UploadRequest
import lib.common.sdk.tracelog.request.XlogQueryRequest
import app.context.AppContextHolder
import app.data.NetworkUtils
import app.logupload.LogUploader
import lib.common.xlog.upload.UploadTask
import lib.common.xlog.upload.executor.UploadExecutor
import sg.bigo.opensdk.api.IUpLoadLogCallBack
import sg.bigo.opensdk.api.impl.AVContext
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.utils.Log
import stats.common.core.trace.TraceLogUtils
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 国内外日志文件上传管理器 (BFS)
 **/
class TraceLogUploader(private val avContext: AVContext) : XlogUploader {

    /**
     * 是否允许查询 Xlog
     **/
    var autoUploadEnabled = false

    /**
     * 上次查询 Xlog 时间.
     **/
    private var lastQueryTime = 0L

    /**
     * 是否正在上传
     **/
    private val uploading: AtomicBoolean by lazy { AtomicBoolean(false) }

    /**
     *
     * post query response
     */
    private val queryCallback: (Response?) -> Unit = { response ->
        TraceLogUtils.report(avContext, 1, 1, response?.code ?: 64500)
        response?.takeIf { it.isSuccess() }?.let {
            LogUtil.info(TAG, "query response : $it")
            it.result?.optString("data")?.let { dataStr ->
                val uploadFileParams = UploadFileParams(dataStr)
                // Only a task count of exactly 1 starts an upload; any other count, including 0,
                // ends here after logging.
                if (uploadFileParams.taskCount == 1) {
                    LogUtil.info(TAG, "exist upload xlog task, before uploadXlog ")
                    // When taskInfo is null the dates come from TraceLogUtils.getDefaultDates(3)
                    // instead of the start and end times.
                    val dates = uploadFileParams.taskInfo?.let { taskInfo ->
                        // 逐日收集起止时间之间的日期 (yyyyMMdd)
                        val list = ArrayList<String>()
                        try {
                            // Each pass formats the current date, then adds one calendar day
                            // through Calendar, so month and year boundaries roll over correctly.
                            var date = Date().apply { time = taskInfo.startTime }
                            val endDate = Date().apply { time = taskInfo.endTime }
                            val format = SimpleDateFormat("yyyyMMdd")
                            // Dates step by whole days from the start instant up to the end's
                            // day, also when the end's time of day is earlier than the start's.
                            // Example: start 10:00 on day 1 and end 09:00 on day 3 gives days 1
                            // to 3.
                            val endDay = format.format(endDate)
                            // When startTime is after endTime the loop doesn't run and an empty
                            // list is returned; the default dates replace only a null taskInfo,
                            // not an empty list.
                            while (taskInfo.startTime <= taskInfo.endTime && format.format(date) <= endDay) {
                                val cal = Calendar.getInstance()
                                cal.time = date
                                list.add(format.format(cal.time))
                                cal.add(Calendar.DATE, 1)
                                Log.i("TraceLogUtils", "list : $list")
                                date = cal.time
                            }
                        } catch (e: Exception) {
                            Log.e("TraceLogUtils", "getXlogDates error", e)
                        }
                        list
                    } ?: TraceLogUtils.getDefaultDates(3)
                    // An upload started from a query passes no callback and uploadType 1, so its
                    // outcome shows only in logs and reports.
                    uploadXlog(null, dates, 1)
                } else {
                    LogUtil.info(TAG, "not exist upload xlog task")
                }
            }
        }
    }

    /**
     * Start a automatic query until xlog enable is false
     */
    private val queryRunnable: Runnable by lazy {
        // The runnable reposts itself only after checking both flags, so turning either flag off
        // ends the loop after the next run.
        Runnable {
            if (autoUploadEnabled && TraceSettings.config.xlogEnable) {
                queryWhetherUploadXlog()
                MainThreadHandler.getInstance().postDelayed(queryRunnable, TraceSettings.config.queryIntervalMillis)
            }
        }
    }

    /**
     * Query whether has a xlog upload task, request response is [queryCallback]
     */
    override fun queryWhetherUploadXlog() {
        AppLogger.warn(TAG, "queryWhetherUploadXlog")
        if (!autoUploadEnabled) {
            LogUtil.info(TAG, "queryWhetherUploadXlog but enableAutoUploadXlog is false, so return")
            return
        }
        if (!TraceSettings.config.xlogEnable) {
            LogUtil.info(TAG, "queryWhetherUploadXlog but log enable is false, so return")
            return
        }
        // lastQueryTime is set right after the request is started, and startQueryUploadLoop
        // measures its delay from it.
        XlogQueryRequest(avContext.developerInfo.appIdStr, queryCallback).start()
        lastQueryTime = System.currentTimeMillis()
    }

    /**
     * start check whether upload xlog loop query
     */
    override fun startQueryUploadLoop() {
        if (!TraceSettings.config.xlogEnable) {
            LogUtil.info(TAG, "startQueryWeatherUploadLoop but xlog enable is false, so return")
            return
        }
        if (!autoUploadEnabled) {
            LogUtil.info(TAG, "startQueryWeatherUploadLoop but xlog query loop enable is false, so return")
            AppLogger.info(TAG, "stopQueryWeatherUploadLoop")
            MainThreadHandler.getInstance().removeCallbacks(queryRunnable)
            return
        }
        // Removing any pending run first keeps only one queued runnable, however often this method
        // is called.
        MainThreadHandler.getInstance().removeCallbacks(queryRunnable)
        val timeSpan = System.currentTimeMillis() - lastQueryTime
        LogUtil.info(TAG, "startQueryWeatherUploadLoop, It's ${timeSpan / 1000}s since the last query, " +
                "queryWhetherUploadXlogInterval : ${TraceSettings.config.queryIntervalMillis / 1000}s")
        // The next query waits out the rest of the interval, e.g. an interval of 3600000 ms with
        // the last query 1200000 ms ago gives a delay of 2400000 ms. A last query time of 0 or a
        // negative span (the clock moved back) posts at once.
        if (timeSpan < TraceSettings.config.queryIntervalMillis && timeSpan >= 0) {
            MainThreadHandler.getInstance().postDelayed(queryRunnable, TraceSettings.config.queryIntervalMillis - timeSpan)
        } else {
            MainThreadHandler.getInstance().post(queryRunnable)
        }
    }

    /**
     * 上传 xlog 日志文件
     */
    fun uploadXlog(callback: IUpLoadLogCallBack?, dates: List<String>, uploadType: Int) {
        try {
            if (!TraceSettings.config.xlogEnable) {
                LogUtil.info(TAG, "uploadXlog but log enable is false, so return")
                callback?.onCompletion(6)
                return
            }
            if (!NetworkUtils.isNetworkAvailable(AppContextHolder.context)) {
                AppLogger.warn(TAG, "uploadXlog but network is unAvailable, so return")
                callback?.onCompletion(1)
                return
            }
            // Atomically claims the upload; every exit of the chain below sets the flag back to
            // false, so a second call while a chain runs gets code 5.
            if (!uploading.compareAndSet(false, true)) {
                AppLogger.warn(TAG, "uploadXlog is processing, return")
                callback?.onCompletion(5)
                return
            }
            LogUtil.info(TAG, "upload xlog, start getBfsToKen")
            TokenRequest(avContext.developerInfo.appIdStr) { response ->
                val tokenResult = TokenResult(response?.result?.optString("data"))
                // Any uploadType other than 1 is reported as 2, e.g. 3 becomes 2.
                val realUploadType = if (uploadType == 1) 1 else 2
                TraceLogUtils.report(avContext, 2, realUploadType.toByte(), response?.code ?: 64500)
                val token = tokenResult.token
                // A missing or empty token ends the chain here with code 2, before any files are
                // read.
                if (token.isNullOrEmpty()) {
                    LogUtil.error(TAG, "getBfsToKen failed, can not uplodad xlog")
                    uploading.set(false)
                    callback?.onCompletion(2)
                } else {
                    LogUtil.info(TAG, "getBfsToKen success, start uploadXlog, dates : $dates")
                    val saveDay = tokenResult.saveDay
                    val config = LogUploader.UploadConfig()
                    // The token is passed as the config's logDir, and DateFileFilter limits the
                    // upload to files named with one of the dates.
                    config.logDir = token
                    config.filter = DateFileFilter(dates)
                    config.callback = object : LogUploader.UploadCallback {
                        @SuppressLint("SimpleDateFormat")
                        override fun onResponse(statusCode: Int, responseBody: String?) {
                            try {
                                val realUploadType = if (uploadType == 1) 1 else 2
                                LogUtil.info(TAG, "uploadXlog onUploadSuccess statusCode : $statusCode, responseBody : $responseBody, saveDay : $saveDay")
                                TraceLogUtils.report(avContext, 3, realUploadType.toByte(), statusCode)
                                // A null or empty body ends the chain with code 3 even when the
                                // transport reported a response.
                                if (responseBody == null || responseBody.isEmpty()) {
                                    LogUtil.error(TAG, "uploadXlog success but xlog sdk not return result json, so fail")
                                    uploading.set(false)
                                    callback?.onCompletion(3)
                                } else {
                                    val uploadRet = UploadResult(responseBody)
                                    val calendar = Calendar.getInstance()
                                    // Calendar is lenient by default, so adding saveDay can move
                                    // past the end of the year, e.g. day 360 plus 7 becomes day 2
                                    // of the next year; the result is formatted as yyyy-MM-dd.
                                    calendar.set(Calendar.DAY_OF_YEAR, calendar[Calendar.DAY_OF_YEAR] + saveDay)
                                    uploadRet.expire = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
                                    // Only a non-empty url is sent on to UploadRequest; otherwise
                                    // the chain ends with code 4.
                                    if (uploadRet.url.isNotEmpty()) {
                                        LogUtil.info(TAG, "uploadXlog success, start report xlog to web")
                                        UploadRequest(UploadEntry(
                                            avContext.developerInfo.appIdStr,
                                            uploadRet.url,
                                            uploadRet.expire,
                                            uploadRet.sizeKb,
                                            uploadType
                                        ) { response2 ->
                                            val realUploadType2 = if (uploadType == 1) 1 else 2
                                            TraceLogUtils.report(avContext, 4, realUploadType2.toByte(), response2?.code ?: 64500)
                                            LogUtil.warn(TAG, "finish report xlog, result : $response2")
                                            val success = response2?.isSuccess() ?: false
                                            // Success gives 0 and a failed or null response gives
                                            // 4; the flag is cleared after the callback returns,
                                            // so a new upload started inside the callback is
                                            // refused with code 5.
                                            callback?.onCompletion(if (success) 0 else 4)
                                            uploading.set(false)
                                        }).start()
                                    } else {
                                        LogUtil.error(TAG, "uploadXlog success but xlog sdk return invalid json, so fail")
                                        callback?.onCompletion(4)
                                        uploading.set(false)
                                    }
                                }

                            } catch (e: Exception) {
                                // An exception here clears the flag and reports failure.
                                LogUtil.error(TAG, "onUploadSuccess error", e)
                                uploading.set(false)
                                callback?.onCompletion(4)
                            }
                        }

                        // A transport failure reports code 3 to the callback and sends the error
                        // code as the step-3 report.
                        override fun onError(errorCode: Int, message: String?, cause: Throwable?) {
                            LogUtil.error(TAG, "uploadXlog onUploadFailure errorCode : $errorCode, message : $message, cause : $cause")
                            callback?.onCompletion(3)
                            uploading.set(false)
                            val realUploadType = if (uploadType == 1) 1 else 2
                            TraceLogUtils.report(avContext, 3, realUploadType.toByte(), errorCode)
                        }
                    }
                    config.appId = DeviceIdUtils.getDeviceId(AppContextHolder.context)
                    val localXlogUrlConfig = TraceSettings.config
                    // serverUrl is set only when the region's URL (China or other) is non-empty;
                    // otherwise the config keeps its own serverUrl.
                    val bfsUrl = if (localXlogUrlConfig.isChina) localXlogUrlConfig.xlogBfsCnUrl else localXlogUrlConfig.xlogBfsUrl
                    if (!bfsUrl.isNullOrEmpty()) {
                        val xlogSetting = TraceSettings.config
                        config.serverUrl = if (xlogSetting.isChina) xlogSetting.xlogBfsCnUrl else xlogSetting.xlogBfsUrl
                    }
                    // On the main thread the upload is handed to UploadExecutor; on any other
                    // thread, such as the token callback's, LogUploader.uploadLogs is called
                    // directly with the same config values.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        UploadExecutor.executor.execute(UploadTask(config))
                    } else {
                        LogUploader.uploadLogs(
                            config.callback,
                            config.appId,
                            0,
                            "1000",
                            config.serverUrl,
                            config.logDir,
                            config.filter
                        )
                    }
                }
            }.start()
        } catch (e: Exception) {
            LogUtil.error(TAG, "uploadXlog error", e)
        }
    }

    /**
     * Accepts a file when its name contains any of the given date strings; a null or empty name,
     * or an empty date list, accepts nothing.
     */
    class DateFileFilter(dates: List<String>) : FileFilter {
        private val dates = dates

        override fun accept(pathname: File?): Boolean {
            pathname?.name?.takeIf { it.isNotEmpty() }?.let {
                for (date in dates) {
                    if (it.contains(date)) {
                        return true
                    }
                }
            }
            return false
        }
    }

    companion object {
        private val TAG = Constants.getLogTag("TraceLog_Uploader")
    }
}
