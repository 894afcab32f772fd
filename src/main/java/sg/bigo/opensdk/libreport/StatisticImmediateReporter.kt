/*
 * Queues event batches and uploads them one at a time over HTTP on a dedicated handler thread.
 * Events go into the batch held in curReportInfo. That batch joins the reportData queue when it is
 * full, or when the queue is empty. ReportTask sends the head of the queue every TASK_INTERVAL ms.
 * Batches that fail for network reasons go to the OLD_CACHE file and are reloaded once the queue
 * drains. A timer and onEnterBackground write the in-progress batch to CUR_CACHE, and startup puts
 * it back into the queue. All shared state is touched only inside runnables posted to handler.
 */
package sg.bigo.opensdk.libreport

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import sg.bigo.opensdk.libreport.biz.ITimerRunner
import sg.bigo.opensdk.libreport.biz.Timer
import sg.bigo.opensdk.libreport.cache.FileCache
import sg.bigo.opensdk.libreport.cache.ICache
import sg.bigo.opensdk.libreport.cache.LimitedArrList
import sg.bigo.opensdk.libreport.proto.ImmediateLibEventConstant
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo
import sg.bigo.opensdk.libreport.report.HttpReport
import sg.bigo.opensdk.libreport.report.HttpReportFactory
import sg.bigo.opensdk.libreport.report.IReport
import sg.bigo.opensdk.libreport.report.StatReportUrl
import sg.bigo.opensdk.utils.Log

class StatisticImmediateReporter(
    context: Context,
    reportUrl: StatReportUrl,
    val sdkEventCreator: SDKEventCreator
) {
    companion object {
        const val TAG = "StatImmediateReporter"
        const val CacheName = "aestron_immediate_cache"

        /**
         * OLD_CACHE holds batches whose upload hit a network failure. CUR_CACHE holds the single
         * batch still being filled.
         */
        const val OLD_CACHE = "${CacheName}_old"
        const val CUR_CACHE = "${CacheName}_cur"

        /**
         * Size and count limits passed to FileCache. MAX_COUNT also caps the in-memory queue.
         */
        const val MAX_SIZE = 100 * 1000L
        const val MAX_COUNT = 500

        const val TASK_INTERVAL = 1500L
    }

    var handlerThread: HandlerThread
    lateinit var handler: Handler

    var reportData: LimitedArrList<ImmediateSDKReportInfo>
    var curReportInfo: ImmediateSDKReportInfo? = null

    var cacheMange: ICache<ImmediateSDKReportInfo>

    var reportTask: ReportTask

    var saveCurReportInfoTimer: Timer

    private fun saveCurReportData() {
        curReportInfo?.let {
            cacheMange.save(CUR_CACHE, it)
        }
    }

    fun onEnterBackground() {
        handler.post(Runnable {
            saveCurReportData()
        })
    }

    inner class ReportTask(var report: HttpReport<ImmediateSDKReportInfo>) : Runnable {
        override fun run() {
            // Drops any pending copy of this runnable, so only one send loop is ever scheduled.
            handler.removeCallbacks(this)

            // Reloads cached failures only after the in-memory queue is drained. This means
            // network retries wait behind fresh batches.
            if (reportData.isEmpty()) {
                val infos = (cacheMange.loadArr(OLD_CACHE))
                infos?.let {
                    logSimpleLoadArrResult(it)
                    reportData.addAll(infos)
                }
            }

            tryApplyCurReportInfo()

            // Returns without rescheduling, so the loop stays idle until notifyDataChanged(true)
            // posts it again.
            if (reportData.isEmpty()) {
                return
            }

            val info: ImmediateSDKReportInfo = reportData[0]
            // send

            val code = report.report(info)
            when (code) {
                IReport.ReportResult.CODE_NOERR -> {
                    // Logs only when the queue size before removal is a multiple of 20, for
                    // example 20, 40 or 60.
                    if (reportData.size != 0 && reportData.size % 20 == 0) {
                        Log.e(
                            TAG,
                            "report CODE_NOERR called $ size: ${reportData.size} ,send data size ${info.size()}"
                        )
                    }
                    reportData.remove(info)
                }
                IReport.ReportResult.CODE_NETWORK -> {
                    Log.d(
                        TAG,
                        "report CODE_NETWORK called $ size: ${reportData.size} ,send data size ${info.size()}"
                    )
                    // save to cache
                    cacheMange.instert(OLD_CACHE, info)
                    // The batch moves from memory to the file cache and is retried on a later
                    // reload.
                    reportData.remove(info)
                }

                IReport.ReportResult.CODE_DATAERR -> {
                    Log.d(
                        TAG,
                        "report CODE_DATAERR called $ size: ${reportData.size} ,send data size ${info.size()}"
                    )
                    // Batches rejected as bad data are dropped rather than retried.
                    reportData.remove(info)
                }
                else -> {
                    // Any other result keeps the batch at the head, so the same batch is resent on
                    // the next tick.
                    Log.d(
                        TAG,
                        "report else called $ size: ${reportData.size} ,send data size ${info.size()}"
                    )
                }
            }

            handler.postDelayed(this, TASK_INTERVAL)
        }
    }

    init {
        reportData = object : LimitedArrList<ImmediateSDKReportInfo>(MAX_COUNT) {
            // When report is true, the queue schedules a send TASK_INTERVAL ms later. ReportTask's
            // removeCallbacks then collapses duplicate schedules.
            override fun notifyDataChanged(report: Boolean) {
                handler?.apply {
                    if (report) postDelayed(reportTask, TASK_INTERVAL)
                }
            }
        }

        reportTask = ReportTask(HttpReportFactory.createImmediateSDKReportReport(reportUrl))
        cacheMange = object : FileCache<ImmediateSDKReportInfo>(
            "${context.cacheDir.absolutePath}/$CacheName",
            MAX_SIZE,
            MAX_COUNT
        ) {
            override fun toTypedArray(data: List<ImmediateSDKReportInfo>): Array<ImmediateSDKReportInfo> {
                return data.toTypedArray()
            }

            override fun createNewData(): ImmediateSDKReportInfo {
                return ImmediateSDKReportInfo()
            }
        }

        handlerThread = HandlerThread("Statistic-immediate-report")
        handlerThread.start()
        handler = Handler(handlerThread.looper)

        // Startup restore runs on the worker thread: cached failures first, then the saved
        // in-progress batch. CUR_CACHE is cleared after the batch is restored, so it is not
        // enqueued twice.
        handler.post(Runnable {

            val infos = (cacheMange.loadArr(OLD_CACHE))
            infos?.let {
                Log.d(TAG, "StatisticImmediateReporter() loadArr $infos")
                logSimpleLoadArrResult(it)
                reportData.addAll(it.toMutableList(), true)
            }

            val cur = cacheMange.load(CUR_CACHE)
            cur?.let {
                reportData.add(it)
                cacheMange.save(CUR_CACHE, null)
            }

        })

        // Periodically persists the in-progress batch so its events survive the process being
        // killed.
        saveCurReportInfoTimer = Timer(3000, object : ITimerRunner {
            override fun onTick() {
                saveCurReportData()
            }

        }, handler)
        saveCurReportInfoTimer.start()
    }

    fun logSimpleLoadArrResult(infos: Array<ImmediateSDKReportInfo>) {
    }

    /**
     * Enqueues a partly filled batch only when the queue is empty. Otherwise it keeps collecting
     * events until it is full or the queue drains. The CUR_CACHE copy is cleared once the batch is
     * queued.
     */
    internal fun tryApplyCurReportInfo() {
        curReportInfo?.apply {
            var curRInfo: ImmediateSDKReportInfo? = this
            if (!reportData.isEmpty()) {
                curRInfo = null
            }

            curRInfo?.let {
                reportData.add(this)
                curReportInfo = null
                cacheMange.save(CUR_CACHE, null)
            }
        }
    }

    fun addStaticticEvent(event: ImmediateLibOpenEvent) {
        handler.post(object : Runnable {
            override fun run() {
                Log.d(
                    TAG,
                    "addStaticticEvent:${ImmediateLibEventConstant.getName(
                        event.eventId
                    )} ${event}"
                )

                // The batch is created lazily through sdkEventCreator on the first event after the
                // previous batch was queued.
                if (curReportInfo == null) {
                    curReportInfo = sdkEventCreator.createSDKEvent()
                }

                curReportInfo?.cEvents?.add(event)

                curReportInfo?.apply {
                    if (this.isEventListFull) {
                        reportData.add(this)
                        curReportInfo = null
                    }
                }

                // With an empty queue, a single event moves straight into the queue as a one-event
                // batch. When uploads are backlogged, events accumulate in curReportInfo instead.
                tryApplyCurReportInfo()

            }
        })
    }
}
