/*
 * Collects channel statistic events into a current SDKReportInfo and sends finished reports over
 * HTTP from one background HandlerThread. start opens and persists the current record; event calls
 * append to it, and each media-data call or stop turns it into a new record with a trace id, added
 * to the capped reportData list. Each add wakes ReportTask, which sends the head record every
 * TASK_INTERVAL ms. Records that fail with a network error go to the OLD_CACHE file and are
 * reloaded once memory is empty. State changes run as posts on that thread, so they apply in call
 * order.
 */
package sg.bigo.opensdk.libreport

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.data.NetworkUtils
import sg.bigo.opensdk.libreport.cache.FileCache
import sg.bigo.opensdk.libreport.cache.ICache
import sg.bigo.opensdk.libreport.cache.LimitedArrList
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.report.HttpReport
import sg.bigo.opensdk.libreport.report.HttpReportFactory
import sg.bigo.opensdk.libreport.report.IReport
import sg.bigo.opensdk.libreport.report.StatReportUrl
import sg.bigo.opensdk.utils.Log

const val DEF_INTERVAL = 3000L // default
const val TAG = "StatisticReporter"
const val CacheName = "aestron_cache"
const val OLD_CACHE = "${CacheName}_old"
const val CUR_CACHE = "${CacheName}_cur"
/**
 * Size and count limits passed to FileCache; MAX_COUNT also caps reportData.
 */
const val MAX_SIZE = 100000L
const val MAX_COUNT = 500
const val TASK_INTERVAL = 500L

class StatisticReporter(val context: Context, reportUrl : StatReportUrl) {
    var joinChannelClientTs: Long = 0 // 本地时间戳
    var joinChannelSvcTs: Long = 0 // 服务器时间戳
    var createChannelTs: Long = 0
    /**
     * Milliseconds per report period; genIndex divides by it, so start must not pass zero.
     */
    var reportInterval: Int = DEF_INTERVAL.toInt()

    lateinit var handlerThread: HandlerThread
    lateinit var handler: Handler
    var reportData: LimitedArrList<SDKReportInfo>
    var curReportInfo: SDKReportInfo? = null
    var cacheMange: ICache<SDKReportInfo>
    var reportTask: ReportTask
    var cacaheEventList: MutableList<LibOpenEvent>
    /**
     * Drives sending: one record per run, then it reschedules itself while records remain.
     */
    inner class ReportTask(var report :  HttpReport<SDKReportInfo>) : Runnable {
        override fun run() {
            // Every add to reportData posts this task again, so pending copies are dropped first
            // to keep a single chain of runs.
            handler.removeCallbacks(this)

            if (reportData.isEmpty()) {
                val arrays = cacheMange.loadArr(OLD_CACHE)
                if (arrays != null) {
                    reportData.addAll(arrays)
                }
            }

            // Nothing in memory or on file: returns without rescheduling, and the next add
            // restarts the loop.
            if (reportData.isEmpty()) {
                return
            }
            reportData[0]?.let{
                // An invalid head is dropped unsent, and the task still reschedules below.
                if(!it.isValid()){
                    reportData.remove(it)
                    return@let null
                }

                val code = report.report(it)
                if (code == IReport.ReportResult.CODE_NOERR) {
                    if (reportData.size != 0 && reportData.size % 20 == 0) {
                        Log.e(TAG,
                            "report CODE_NOERR called \$ size: ${reportData.size} ,send data size ${it.size()}")
                    }
                    reportData.remove(it)
                } else if (code == IReport.ReportResult.CODE_NETWORK) {
                    Log.d(TAG,
                        "report CODE_NETWORK called \$ size: ${reportData.size} ,send data size ${it.size()}")
                    // Kept on file and removed from memory; the top of run reloads OLD_CACHE once
                    // the queue drains, so it is retried later.
                    cacheMange.instert(OLD_CACHE, it)
                    reportData.remove(it)
                } else if (code == IReport.ReportResult.CODE_DATAERR) {
                    Log.d(TAG,
                        "report CODE_DATAERR called \$ size: ${reportData.size} ,send data size ${it.size()}")
                    reportData.remove(it) // 数据异常，直接丢弃
                } else {
                    Log.d(TAG,
                        "report else called \$ size: ${reportData.size} ,send data size ${it.size()}")
                }
            }

            handler.postDelayed(this, TASK_INTERVAL)
        }
    }

    init {
        reportInterval = DEF_INTERVAL.toInt()
        // Adding or updating here is what starts the report loop.
        reportData = object : LimitedArrList<SDKReportInfo>(MAX_COUNT) {
            override fun notifyDataChanged(isAddorUpdate: Boolean) {
                if(isAddorUpdate){
                    handler.postDelayed(reportTask, TASK_INTERVAL)
                }
            }
        }
        reportTask = ReportTask(HttpReportFactory.createSDKReportReport(reportUrl))
        cacaheEventList = mutableListOf()
        cacheMange = object : FileCache<SDKReportInfo>(
            StringBuilder().apply {
                append(context.cacheDir.absolutePath)
                append("/")
                append(CacheName)
            }.toString(),
            MAX_SIZE, MAX_COUNT) {
            override fun toTypedArray(data: List<SDKReportInfo>): Array<SDKReportInfo>? {
                return data.toTypedArray()
            }

            override fun createNewData(): SDKReportInfo {
                return SDKReportInfo()
            }

        }
        handlerThread = HandlerThread("Statistic-report")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // On the handler thread, records from a previous run are queued: the OLD_CACHE array
        // first, then any unfinished current record.
        handler.post {
            val oldReportData = cacheMange.loadArr(OLD_CACHE)
            if (oldReportData != null) {
                Log.d(TAG, "StatisticRepoerter() called ${oldReportData}")
                reportData.addAll(oldReportData.toMutableList(), false)
            }
            val curReportData = cacheMange.load(CUR_CACHE)
             if(curReportData != null){
                 // A recovered current record is marked with state 2, the value leaveChannel sets,
                 // and CUR_CACHE is then emptied so it is not recovered twice.
                 curReportData.curState = 2.toByte()
                 reportData.add(curReportData)
                 cacheMange.save(CUR_CACHE, null) // 置空
             }
        }
    }

    /**
     * Returns null without a current record. Otherwise it stamps the trace id, merges the current
     * record into a fresh copy, and resets the current one, so each snapshot holds only data since
     * the previous one.
     */
    private fun genReportInfo(index:UInt):SDKReportInfo?{
        var ret :SDKReportInfo? = null
        ret = curReportInfo?.run {
            var  ret = SDKReportInfo()

            // 首次获取到数据，还没有发现 joinchannel事件，认为上报的是上次的数据
            // 如果例如libvbox之类渠道，第一次上报的数据本来就没有joinchannel事件，这时候需要状态需要修改为normal
            if (curState == 0.toByte() && !hasjoinChannelEvent(cEvents.eventList)) {
                curState = 1.toByte()
            }

            traceId = genTraceId(index)
            ret.merge(this)
            this.reset()
            ret
        }
        return ret
    }

    /**
     * True if any event in the list is joinChannelComplete; a null list gives false.
     */
    private fun hasjoinChannelEvent(list : MutableList<LibOpenEvent>?) : Boolean{
        list?.let {
            for (item in it){
                if(item.eventId == LibOpenEvents.EVENT_ID.joinChannelComplete){
                    return true
                }
            }
        }

        return false
    }

    /**
     * With no current record, events wait in cacaheEventList, except leaveChannel, which is
     * dropped. The next event that arrives with a current record flushes them.
     */
    fun addStaticticEvent(event: LibOpenEvent) {
        handler.post(object : Runnable {
            override fun run() {
                Log.d(TAG, "addStaticticEvent:${LibOpenEvents.EVENT_ID.getName(event.eventId)} ${event}")
            curReportInfo?.run {
                cEvents.eventList.add(event)
                // Buffered events go in after the event that triggered the flush.
                cEvents.eventList.addAll(cacaheEventList)
                cacaheEventList.clear()
                if(event.eventId == LibOpenEvents.EVENT_ID.leaveChannel){
                    curState = 2.toByte()
                }
            } ?: run{
                if(event.eventId != LibOpenEvents.EVENT_ID.leaveChannel){
                    cacaheEventList.add(event)
                }
            }
            }
        })
    }

    /**
     * seq becomes the low half of the snapshot's trace id. Without a current record nothing is
     * queued.
     */
    fun addStaticticEvent(audioData: ByteArray?, videoData: ByteArray?, seq: UInt) {
        handler.post(object : Runnable {
            override fun run() {

            genReportInfo(seq)?.let{
                it.audioData = (audioData)
                it.videoData = (videoData)
                reportData.add(it)
            }
            }
        })
    }


    public fun start(
        reportInfo: SDKReportInfo,
        roomCreateTs: Long,
        joinTs: Long,
        interval: Int,
        createChannelTs :Long
    ) {
        // Set on the caller thread before the post, so genIndex below already uses the new
        // timestamps.
        this.joinChannelClientTs = joinTs
        this.joinChannelSvcTs = roomCreateTs
        reportInterval = interval
        this.createChannelTs = createChannelTs

        var newReportInfo = reportInfo
        newReportInfo.traceId = genTraceId(genIndex())
        handler.post(object : Runnable {
            override fun run() {
                Log.d(TAG,
                    "start() called with: reportInfo = ${newReportInfo}, roomCreateTs = $roomCreateTs, joinTs = $joinTs, interval = $interval")
                // The previous record is queued whole, without the reset genReportInfo would do.
                curReportInfo?.let {
                    // 上一份数据直接加入reportdata发送
                    reportData.add(it)
                }
                curReportInfo = newReportInfo
                // Persisted so the init recovery can queue it if the process ends before stop.
                cacheMange.save(CUR_CACHE, curReportInfo)
            }
        })
    }

    // 停止上报
    public fun stop(audioData: ByteArray?, videoData: ByteArray?) {
        handler.post(object : Runnable {
            override fun run() {
                Log.d(TAG, "stop() called with: audioData = ${audioData}, videoData = ${videoData}")
                // A final snapshot carries the last media data; afterwards current and buffered
                // events are cleared.
                var  reportInfo = genReportInfo(genIndex())
                reportInfo?.let {
                    it.audioData = (audioData)
                    it.videoData = (videoData)
                    reportData.add(it)
                }
                curReportInfo = null
                cacaheEventList.clear()

                // Writes null to CUR_CACHE, so a finished session is not recovered on the next
                // start.
                cacheMange.save(CUR_CACHE, curReportInfo)
            }
        })
    }

    /**
     * Puts createChannelTs in the upper 32 bits and index in the lower 32. Example:
     * createChannelTs 5 and index 3 give 5 × 2^32 + 3 = 21474836483.
     */
    fun genTraceId(index: UInt): ULong {
        var ret = createChannelTs.toULong()
        ret = ret shl 32
        ret = ret or index.toULong()

        return ret
    }

    /**
     * Example: joinChannelSvcTs 10000, joinChannelClientTs 4000 and getServerTime 7000 give delay
     * 3000, corrected 13000, and with interval 3000, index 4.
     */
    fun genIndex(): UInt {
        if (joinChannelSvcTs == 0L) {
            // 尚未获得服务器时间戳
            return 0u
        }
        // (服务器时间戳 + 加入频道后经过的毫秒数) / 上报周期 = 周期序号
        val localDelay = NetworkUtils.getServerTime() - joinChannelClientTs // 加入频道后经过的本地时间
        val correctivSvcTs = joinChannelSvcTs + localDelay//经过校正后的时间
        val index = (correctivSvcTs / reportInterval)
        // toInt keeps only the low 32 bits before the unsigned conversion.
        return index.toInt().toUInt()
    }

    // 停止上报
    public fun stopReport(){
        // Drops every pending post, including queued events and the report loop; the thread itself
        // keeps running.
        handler.removeCallbacksAndMessages(null)
    }
}
