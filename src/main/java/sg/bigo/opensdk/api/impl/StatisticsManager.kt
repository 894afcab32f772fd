/*
 * Collects SDK statistics on one background thread and turns them into report events. Each
 * incoming Event is posted to that thread, where the outer notifyEvent first records join, leave,
 * network and timing values into a StatManager and then hands the same event to ReportAdapter,
 * which builds a LibOpenEvent for it and queues it on a StatisticReporter. While a non-PK session
 * is joined, a Timer drives ReportAdapter.onTick to attach black-frame, audio and video data;
 * leaving queues final media data, stops the reporter and swaps in a fresh StatManager.
 * Application lifecycle, audio focus and volume changes come back in as DeviceEvents or listener
 * calls.
 */
package sg.bigo.opensdk.api.impl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.telephony.TelephonyManager
import app.device.DeviceIdUtils
import app.context.AppContextHolder
import app.stat.core.StatManager
import app.event.DeviceEvent
import app.event.Event
import app.event.SdkEvent
import app.event.StatisticEvent
import app.event.UserEvent
import app.data.NetworkUtils
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.libreport.StatisticImmediateReporter
import sg.bigo.opensdk.libreport.StatisticReporter
import sg.bigo.opensdk.libreport.biz.ITimerRunner
import sg.bigo.opensdk.libreport.biz.Timer
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents.EVENT_ID
import sg.bigo.opensdk.libreport.proto.LibOpenEvents.NODE_TYPE
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.report.StatReportUrl
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.stat.AudioManagerObserver
import sg.bigo.opensdk.utils.Log
import media.sdk.core.base.AudioFocusMonitor
import app.audio2.AudioCommandDispatcher

/**
 * Owns one StatManager, one HandlerThread with its Handler, and one ReportAdapter. notifyEvent and
 * notifyEventImmediately only post work to that thread, so most reads and writes of statManager
 * and of the adapter's fields happen there. setReportUrl, getElapsedTsFromJoinChannel, dump, the
 * activity lifecycle callbacks and the volume listener methods run on whichever thread calls them
 * instead.
 */
@SuppressLint("ServiceCast")
class StatisticsManager(avCtx: IAVContext) : IStatisticsManager {
    private val mAvContext = avCtx
    /**
     * Replaced by a new StatManager at the end of every leaveChannel report, so getStatManager
     * returns the current instance. A reference a caller kept from before a leave receives no
     * further writes from this class, because every write goes through this field.
     */
    private var statManager = StatManager(avCtx)
    override fun getStatManager() = statManager
    /**
     * Started in init before the handler is built from its looper. Each posted block then runs on
     * this thread one at a time, in posting order, so the state update for one event finishes
     * before the next event is handled.
     */
    private var sStatisticsHT = HandlerThread("bigosdk-Statistics")
    /**
     * Assigned in init before ReportAdapter is constructed, because the adapter's init passes this
     * handler to its Timer. Reordering those two lines in init would hand the Timer an unassigned
     * handler.
     */
    private var sStatisticsHandler: Handler
    /**
     * The single adapter. Each event reaches it only after the outer notifyEvent has updated
     * statManager for the same event.
     */
    private val report: ReportAdapter
    /**
     * Assigned last in init because it takes the adapter as its listener. The adapter uses it in
     * start, stop and the speakerphone branch, and none of those runs during construction.
     */
    private lateinit var volumeObserver: AudioManagerObserver

    /**
     * Turns each Event into LibOpenEvents for the session reporter, feeds timer ticks with media
     * data, and receives volume, headset and play-type callbacks. It reads the outer statManager
     * at the moment each event is built, so the values it reports are whatever the outer
     * notifyEvent stored just before.
     */
    inner class ReportAdapter : ITimerRunner,
        AudioManagerObserver.VolumeChangeListener {

        /**
         * Built once in init with the interval value and this adapter as its ITimerRunner. start()
         * restarts it and stop() halts it; nothing else controls it.
         */
        var reportTimer: Timer

        /**
         * Session reporter. A non-PK join result starts it with a header from exportPCSSDKEvent.
         * It then collects events and tick data, and a leaveChannel event stops it with final
         * media data. Its curReportInfo is null when no session header exists, which is why every
         * header update checks for null first.
         */
        private val reportImpl: StatisticReporter
        /**
         * Separate reporter for ImmediateLibOpenEvents. Those skip the session flow, and
         * onEnterBackground asks this reporter to send right away.
         */
        private val immediateReporter: StatisticImmediateReporter

        //音视频统计
        var interval: Long = 3 * 1000L
        /**
         * Holds at most one pending volume event. Type 6 user events and onVolumeChanged overwrite
         * it. The next user event of any other type or the next tick queues it, and leaving clears
         * it. So several volume changes within one 3000 ms interval reach the reporter only as the
         * last one.
         */
        var audioVolEvent: LibOpenEvent? = null
        /**
         * Last black-frame ratio seen by onTick, scaled by 1000 (0.25 is stored as 250). The next
         * tick compares against it to decide whether to emit a blackFrame event, and reset() sets
         * it back to 0 on leave.
         */
        var blackFrameRatio = 0f

        //当前的网络类型
        var networkType: Int

        init {
            // Seeds the cached network type. A first device event of type 0 that carries this same
            // type therefore produces no networkChangeEvent and leaves the header untouched.
            networkType = statManager.getNetType().toInt()
            // Needs sStatisticsHandler already assigned, which is why outer init builds the
            // handler before the adapter. The interval value is passed here by value, so assigning
            // interval later does not change this Timer's period.
            reportTimer = Timer(interval, this, sStatisticsHandler)
            // Each reporter gets its own StatReportUrl instance. setRemoteReportUrl later pushes
            // the same remote URL into both.
            reportImpl = StatisticReporter(mAvContext.context, createReportUrl())
            // The creator supplies the header record each time the immediate reporter builds a
            // report, so it reflects the statManager values current at that time.
            immediateReporter = StatisticImmediateReporter(mAvContext.context, createReportUrl(),
                ReportAdapterEventCreator(this))
        }

        private fun createReportUrl(): StatReportUrl {
            // Returns a new default StatReportUrl each time it is called. Any remote address is
            // applied afterwards through setRemoteReportUrl.
            return StatReportUrl()
        }

        /**
         * 处理用户行为事件
         */
        private fun handleUserEvent(event: UserEvent) {
            // Builds at most one LibOpenEvent per user event type. Most branches copy named fields
            // from the event into params and add a func label, all stamped with eventTs. A few
            // also drive the reporter: 23 stops reporting, 24 starts a session or refreshes the
            // room type, and 25 stops the timer and later closes the session. Unknown types
            // produce no event but still flush a parked volume event below.
            var libEvent: LibOpenEvent? = null
            when (event.type) {
                23 -> {
                    // Only the reporter is stopped here. The timer and volume receiver keep
                    // running until type 25 or the next start().
                    reportImpl.stopReport()
                }
                24 -> {
                    // A result flagged ispk does not start a session. It refreshes the room type
                    // on the current header, if one exists, and queues a joinPKChannel event, so
                    // PK joins leave the running session report and its timer in place.
                    if (event.getBoolean("ispk")) {
                        val reportInfo = reportImpl.curReportInfo
                        if (reportInfo != null) {
                            reportInfo.roomType = statManager.reportRoomType()
                        }
                        libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                            EVENT_ID.joinPKChannel, eventTs)
                        libEvent.params.add(
                            ParamInfo("createChannelTs", event.getLong("createChannelTs")))
                        libEvent.params.add(ParamInfo("resCode", event.getInt("resCode")))
                        libEvent.params.add(
                            ParamInfo("joinChannelTs", event.getLong("joinChannelTs")))
                        libEvent.params.add(ParamInfo("ispk", event.getBoolAsByte("ispk")))
                        libEvent.params.add(
                            ParamInfo("channel", event.getString("channelName")))
                        libEvent.params.add(ParamInfo("sid", event.getLong("sid")))
                        libEvent.params.add(ParamInfo("myUid", event.getLong("uid")))
                        libEvent.params.add(
                            ParamInfo("myChannel", event.getString("myChannel")))
                        libEvent.params.add(ParamInfo("func", "joinPKChannel"))
                    } else {
                        // On this path the outer handler has just copied this event's join fields
                        // into statManager, so the header and the timestamps passed here describe
                        // this join. start() then restarts the tick timer and registers the volume
                        // receiver.
                        reportImpl.start(exportPCSSDKEvent(event), statManager.startTs,
                            statManager.joinChannelTs, statManager.retryCount,
                            statManager.serverCreateTs)
                        start()
                    }
                }
                25 -> {
                    // Stops ticks and the volume receiver before the session is closed further
                    // down, once this leave event has been queued.
                    stop()
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.leaveChannel, eventTs)
                    // Uses the outer getElapsedTsFromJoinChannel. joinChannelTs still holds this
                    // session's value here, because statManager is only replaced after the event
                    // is queued. If joinChannelTs is 0, the duration is 0.
                    libEvent.params.add(
                        ParamInfo("duration",
                            elapsedTsFromJoinChannel))
                    libEvent.params.add(ParamInfo("func", "leaveChannel"))
                }
                47 -> {
                    // Leaving a PK channel keeps the main session running and only refreshes its
                    // header room type. By this point the outer handler has already cleared isPK
                    // and statCounters.
                    val reportInfo2 = reportImpl.curReportInfo
                    if (reportInfo2 != null) {
                        reportInfo2.roomType = statManager.reportRoomType()
                    }
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.leavePKChannel, eventTs)
                    libEvent.params.add(ParamInfo("func", "leavePKChannel"))
                }
                48 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.uploadXlogByUser, eventTs)
                    libEvent.params.add(ParamInfo("uuid", event.getString("uuid")))
                    libEvent.params.add(
                        ParamInfo("result_code", event.getInt("result_code")))
                }
                26 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.RENEW_TOKEN, eventTs)
                    libEvent.params.add(
                        ParamInfo("tokenType", event.getShort("tokenType")))
                    libEvent.params.add(
                        ParamInfo("tokenLeftTs", event.getInt("tokenLeftTs")))
                    libEvent.params.add(ParamInfo("func", "renewToken"))
                }
                18 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setBeautifyBigEye, eventTs)
                    libEvent.params.add(ParamInfo("level", event.getInt("level")))
                    libEvent.params.add(ParamInfo("func", "setBeautifyBigEye"))
                }
                17 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setBeautifyWhiteSkin, eventTs)
                    libEvent.params.add(ParamInfo("level", event.getInt("level")))
                    libEvent.params.add(ParamInfo("path", event.getString("path")))
                    libEvent.params.add(ParamInfo("func", "setBeautifyWhiteSkin"))
                }
                16 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setBeautifySmoothSkin, eventTs)
                    libEvent.params.add(ParamInfo("level", event.getInt("level")))
                    libEvent.params.add(ParamInfo("func", "setBeautifySmoothSkin"))
                }
                19 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setBeautifyThinFace, eventTs)
                    libEvent.params.add(ParamInfo("level", event.getInt("level")))
                    libEvent.params.add(ParamInfo("func", "setBeautifyThinFace"))
                }
                0 -> {
                    // The volume observer is notified before the speakerphone event is built, so
                    // any play-type change it reports through the listener methods arrives as a
                    // separate event.
                    volumeObserver.notifyAudioPlayTypeChanged()
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableSpeakerphone, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                    libEvent.params.add(
                        ParamInfo("func", "setEnableSpeakerphone"))
                }
                28 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.switchCamera, eventTs)
                    libEvent.params.add(
                        ParamInfo("frontCamera", event.getByte("frontCamera")))
                    libEvent.params.add(ParamInfo("func", "switchCamera"))
                }
                20 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setClientRole, eventTs)
                    libEvent.params.add(ParamInfo("role", event.getInt("role")))
                    libEvent.params.add(
                        ParamInfo("isInChannel", event.getByte("isInChannel")))
                    libEvent.params.add(ParamInfo("func", "setClientRole"))
                }
                1 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.liveTranscoding, eventTs)
                    // Types 1 and 30 use the same liveTranscoding id and the same size, rate and
                    // user fields. Only isStart (1 here, 0 in type 30) and the func label tell
                    // them apart.
                    libEvent.params.add(ParamInfo("isStart", 1.toByte()))
                    libEvent.params.add(
                        ParamInfo("width", event.getShort("width")))
                    libEvent.params.add(
                        ParamInfo("height", event.getShort("height")))
                    libEvent.params.add(
                        ParamInfo("bitRate", event.getShort("bitRate")))
                    libEvent.params.add(
                        ParamInfo("frameRate", event.getShort("frameRate")))
                    libEvent.params.add(ParamInfo("gop", event.getByte("gop")))
                    libEvent.params.add(ParamInfo("users", event.getString("users")))
                    libEvent.params.add(
                        ParamInfo("func", "setLiveTranscoding"))
                }
                30 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.liveTranscoding, eventTs)
                    libEvent.params.add(ParamInfo("isStart", 0.toByte()))
                    libEvent.params.add(
                        ParamInfo("width", event.getShort("width")))
                    libEvent.params.add(
                        ParamInfo("height", event.getShort("height")))
                    libEvent.params.add(
                        ParamInfo("bitRate", event.getShort("bitRate")))
                    libEvent.params.add(
                        ParamInfo("frameRate", event.getShort("frameRate")))
                    libEvent.params.add(ParamInfo("gop", event.getByte("gop")))
                    libEvent.params.add(ParamInfo("users", event.getString("users")))
                    libEvent.params.add(
                        ParamInfo("func", "stopLiveTranscoding"))
                }
                2 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.publishStreamUrl, eventTs)
                    // Types 2 and 3 share the publishStreamUrl id. isStart is 1 for add and 0 for
                    // remove, and the url is copied in both.
                    libEvent.params.add(ParamInfo("isStart", 1.toByte()))
                    libEvent.params.add(ParamInfo("url", event.getString("url")))
                    libEvent.params.add(ParamInfo("func", "addPublishStreamUrl"))
                }
                3 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.publishStreamUrl, eventTs)
                    libEvent.params.add(ParamInfo("isStart", 0.toByte()))
                    libEvent.params.add(ParamInfo("url", event.getString("url")))
                    libEvent.params.add(
                        ParamInfo("func", "removePublishStreamUrl"))
                }
                4 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableCustomVideoCapture,
                        eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                    libEvent.params.add(
                        ParamInfo("func", "enableCustomVideoCapture"))
                }
                31 -> {
                    // The new room type is also written into the current header, if there is one,
                    // so later uploads carry it. The outer handler has already stored it in
                    // statManager.roomType.
                    val tempType = event.getByte("roomType")
                    val reportInfo = reportImpl.curReportInfo
                    if (reportInfo != null) {
                        reportInfo.roomType = tempType
                    }
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.switchRoomType, eventTs)
                    libEvent.params.add(ParamInfo("roomType", tempType))
                }
                32 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.kickUser, eventTs)
                    libEvent.params.add(
                        ParamInfo("kickSize", event.getInt("kickSize")))
                }
                34 -> {
                    // Reuses the switchRoomType id from type 31 but carries only an enable flag
                    // and no func label.
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.switchRoomType, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                }
                11 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.attachRendererView, eventTs)
                    libEvent.params.add(
                        ParamInfo("viewHashCode", event.getInt("viewHashCode")))
                    libEvent.params.add(
                        ParamInfo("viewWidth", event.getInt("viewWidth")))
                    libEvent.params.add(
                        ParamInfo("viewHeight", event.getInt("viewHeight")))
                    libEvent.params.add(ParamInfo("func", "attachRendererView"))
                }
                6 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.adjustPlaybackSignalVolume,
                        eventTs)
                    // The type param comes from statManager.status passed through
                    // audioStrreamTypeForReport. It is not read from the event.
                    libEvent.params.add(ParamInfo("type",
                        audioStrreamTypeForReport(statManager.status)))
                    libEvent.params.add(ParamInfo("volume", event.getInt("volume")))
                    libEvent.params.add(ParamInfo("func", "adjustAudioMixingVolume"))
                    // The event is parked instead of queued. Setting libEvent to null keeps the
                    // code after the when from adding it now, and the next type 6 event replaces
                    // it, so only the latest volume is reported.
                    audioVolEvent = libEvent
                    libEvent = null
                }
                7 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableLocalAudio, eventTs)
                    libEvent.params.add(
                        ParamInfo("enabled", event.getBoolAsByte("enabled")))
                    libEvent.params.add(ParamInfo("func", "enableLocalAudio"))
                }
                8 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.muteLocalAudioStream, eventTs)
                    libEvent.params.add(
                        ParamInfo("enabled", event.getBoolAsByte("muted")))
                    libEvent.params.add(
                        ParamInfo("func", "muteLocalAudioStream"))
                }
                36 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setAllVideoMaxEncodeParams,
                        eventTs)
                    libEvent.params.add(
                        ParamInfo("maxType", event.getInt("maxType")))
                    libEvent.params.add(
                        ParamInfo("maxFrameRate", event.getInt("maxFrameRate")))
                    libEvent.params.add(ParamInfo("func", "setAllVideoMaxEncodeParams"))
                }
                37 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.startAudioMixing, eventTs)
                    libEvent.params.add(
                        ParamInfo("filePath", event.getString("filePath")))
                    libEvent.params.add(
                        ParamInfo("loopback", event.getBoolAsByte("loopback")))
                    libEvent.params.add(
                        ParamInfo("replace", event.getBoolAsByte("replace")))
                    libEvent.params.add(
                        ParamInfo("cycle", event.getString("cycle")))
                    libEvent.params.add(ParamInfo("func", "startAudioMixing"))
                }
                38 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.stopAudioMixing, eventTs)
                    libEvent.params.add(ParamInfo("func", "stopAudioMixing"))
                }
                39 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.pauseAudioMixing, eventTs)
                    libEvent.params.add(ParamInfo("func", "pauseAudioMixing"))
                }
                40 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.resumeAudioMixing, eventTs)
                    libEvent.params.add(ParamInfo("func", "resumeAudioMixing"))
                }
                45 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setMediaSideFlags, eventTs)
                    libEvent.params.add(
                        ParamInfo("start", event.getBoolAsByte("start")))
                    libEvent.params.add(ParamInfo("onlyAudioPublish",
                        event.getBoolAsByte("onlyAudioPublish")))
                    libEvent.params.add(ParamInfo("seiSendType",
                        event.getInt("seiSendType")))
                    libEvent.params.add(
                        ParamInfo("func", "setMediaSideFlags"))
                }
                46 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableInEarMonitoring, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                    libEvent.params.add(
                        ParamInfo("func", "enableInEarMonitoring"))
                }
                49 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setVideoCaptureOrientation, eventTs)
                    libEvent.params.add(ParamInfo("degree", event.getInt("degree")))
                    libEvent.params.add(
                        ParamInfo("func", "setVideoCaptureOrientation"))
                }
                50 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setVideoWatermark, eventTs)
                    libEvent.params.add(ParamInfo("x", event.getInt("x")))
                    libEvent.params.add(ParamInfo("y", event.getInt("y")))
                    libEvent.params.add(ParamInfo("w", event.getInt("w")))
                    libEvent.params.add(ParamInfo("h", event.getInt("h")))
                    libEvent.params.add(ParamInfo("func", "setVideoWatermark"))
                }
                33 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setupView, eventTs)
                    // Both local and remote setup share the setupView id. The func label is the
                    // only param that differs by isLocal, and isLocal is also sent as a byte.
                    if (event.getBoolean("isLocal")) {
                        libEvent.params.add(
                            ParamInfo("func", "setupLocalView"))
                    } else {
                        libEvent.params.add(
                            ParamInfo("func", "setupRemoteView"))
                    }
                    libEvent.params.add(
                        ParamInfo("isLocal", event.getBoolAsByte("isLocal")))
                    libEvent.params.add(ParamInfo("isMultiView",
                        event.getBoolAsByte("isMultiView")))
                    libEvent.params.add(ParamInfo("viewRenderMode",
                        event.getInt("viewRenderMode")))
                    libEvent.params.add(
                        ParamInfo("viewIsNull", event.getInt("viewIsNull")))
                    libEvent.params.add(
                        ParamInfo("viewHashCode", event.getInt("viewHashCode")))
                }
                55 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.clearFirstVideoFrameFlag,
                        eventTs)
                    libEvent.params.add(ParamInfo("uid", event.getLong("uid")))
                    libEvent.params.add(
                        ParamInfo("func", "clearFirstVideoFrameFlag"))
                }
                56 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.startPreview, eventTs)
                }
                57 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.stopPreview, eventTs)
                }
                58 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setCustomVideoCaptureEnable, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                }
                59 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setCustomAudioCaptureEnable, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                }
                52 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.joinChannelWithUid, eventTs)
                    libEvent.params.add(ParamInfo("uid", event.getLong("uid")))
                    libEvent.params.add(
                        ParamInfo("channel", event.getString("channelName")))
                    libEvent.params.add(ParamInfo("func", "joinChannel"))
                }
                53 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.joinChannelWithUserAccount, eventTs)
                    libEvent.params.add(
                        ParamInfo("channelName", event.getString("channelName")))
                    libEvent.params.add(
                        ParamInfo("userAccount", event.getString("userAccount")))
                    libEvent.params.add(
                        ParamInfo("func", "joinChannelWithUserAccount"))
                }
                69 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setChannelMode, eventTs)
                    libEvent.params.add(ParamInfo("profile", event.getByte("profile")))
                    libEvent.params.add(ParamInfo("func", "SetChannelMode"))
                }
                70 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.setVideoEncoderConfiguration,
                        eventTs)
                    libEvent.params.add(ParamInfo("width", event.getShort("width")))
                    libEvent.params.add(ParamInfo("height", event.getShort("height")))
                    libEvent.params.add(
                        ParamInfo("codeRate", event.getInt("codeRate")))
                    libEvent.params.add(
                        ParamInfo("frameRate", event.getByte("frameRate")))
                    libEvent.params.add(
                        ParamInfo("func", "SetVideoEncoderConfiguration"))
                }
                71 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableLocalAudioPlayer, eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                    libEvent.params.add(
                        ParamInfo("func", "EnableLocalAudioPlayer"))
                }
                72 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.enableFirstVideoFrameForMute,
                        eventTs)
                    libEvent.params.add(ParamInfo("enable", event.getByte("enable")))
                    libEvent.params.add(
                        ParamInfo("func", "EnableFirstVideoFrameForMute"))
                }
                else -> {
                }
            }
            // Any user event other than type 6 queues the parked volume event first, ahead of its
            // own event, so the reporter sees user actions in order. Example: types 6 (volume 40),
            // 6 (volume 60) and 37 in a row queue the volume-60 event and then startAudioMixing.
            val volEvent = audioVolEvent
            if (event.type != 6 && volEvent != null) {
                reportImpl.addStaticticEvent(volEvent)
                audioVolEvent = null
            }
            if (libEvent != null) {
                reportImpl.addStaticticEvent(libEvent)
                // The session is closed only after the leave event itself has been queued. A final
                // audio and a final video sample, each with its own genIndex, go to
                // reportImpl.stop. statManager is then replaced so the next join starts from empty
                // values, and reset clears the carried black-frame and volume state.
                if (libEvent.eventId == EVENT_ID.leaveChannel) {
                    val audioData = mAvContext.audioService.getAudioData(
                        reportImpl.genIndex().toInt(), NetworkUtils.getServerTime())
                    val videoData = mAvContext.videoService.getVideoData(
                        reportImpl.genIndex().toInt(), NetworkUtils.getServerTime())
                    reportImpl.stop(audioData, videoData)
                    // This drops every value the outer handler stored, including ones that can be
                    // set outside a session, such as the appConfig fields from type 44 and
                    // netType. After a leave they read from the new StatManager until they are set
                    // again.
                    statManager = StatManager(mAvContext)
                    reset()
                }
            }
        }

        /**
         * Maps AudioManager stream constants to report codes: STREAM_MUSIC (3) becomes 0 and
         * STREAM_VOICE_CALL (0) becomes 1. Any other value passes through unchanged, so
         * STREAM_RING (2) is reported as 2.
         */
        private fun audioStrreamTypeForReport(type: Int): Int {
            var audiostreamType = type
            when (audiostreamType) {
                AudioManager.STREAM_MUSIC -> {
                    audiostreamType = 0
                }
                AudioManager.STREAM_VOICE_CALL -> {
                    audiostreamType = 1
                }
            }
            return audiostreamType
        }

        /**
         * Clears only the adapter's carried state. networkType stays cached, and the timer has
         * already been halted by stop() in the leave path.
         */
        private fun reset() {
            blackFrameRatio = 0f
            audioVolEvent = null
        }

        /**
         * Builds one LibOpenEvent per known SDK event type and queues it right away. Unlike the
         * user handler, it never flushes the parked volume event. Type 29 also updates the IP
         * lists in statManager, and unknown types are ignored.
         */
        private fun handleSDKEvent(event: SdkEvent) {
            var libEvent: LibOpenEvent? = null
            when (event.type) {
                1 -> libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.MIC_INFO, eventTs)
                    .also {
                        // MIC_INFO covers two cases. Type byte 0 comes from the joined branch.
                        // Type byte 1 comes from the offline branch, which also carries a reason
                        // param; otherwise both share the same fields.
                        it.params.add(ParamInfo("type", 0.toByte()))
                        it.params.add(ParamInfo("sid", event.getLong("sid")))
                        it.params.add(ParamInfo("uid", event.getLong("uid")))
                        it.params.add(
                            ParamInfo("timestamp", event.getInt("timestamp")))
                        it.params.add(
                            ParamInfo("elapsed", event.getInt("elapsed")))
                        it.params.add(ParamInfo("num", event.getShort("num")))
                        it.params.add(
                            ParamInfo("vmuted", event.getBoolAsByte("vmuted")))
                        it.params.add(
                            ParamInfo("amuted", event.getBoolAsByte("amuted")))
                        it.params.add(ParamInfo("func", "onUserJoined"))
                    }
                2 -> libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.MIC_INFO, eventTs)
                    .also {
                        it.params.add(ParamInfo("type", 1.toByte()))
                        it.params.add(ParamInfo("sid", event.getLong("sid")))
                        it.params.add(ParamInfo("uid", event.getLong("uid")))
                        it.params.add(
                            ParamInfo("timestamp", event.getInt("timestamp")))
                        it.params.add(
                            ParamInfo("reason", event.getInt("reason")))
                        it.params.add(
                            ParamInfo("elapsed", event.getInt("elapsed")))
                        it.params.add(ParamInfo("num", event.getShort("num")))
                        it.params.add(
                            ParamInfo("vmuted", event.getBoolAsByte("vmuted")))
                        it.params.add(
                            ParamInfo("amuted", event.getBoolAsByte("amuted")))
                        it.params.add(ParamInfo("func", "onUserOffline"))
                    }
                0 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.SDK_ERROR, eventTs)
                    libEvent.params.add(
                        ParamInfo("errCode", event.getInt("errCode")))
                    libEvent.params.add(ParamInfo("func", "onError"))
                }
                22 -> {
                    //创建角色切换事件
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onClientRoleChanged, eventTs)
                    libEvent.params.add(ParamInfo("oldRole", event.getInt("oldRole")))
                    libEvent.params.add(ParamInfo("newRole", event.getInt("newRole")))
                    libEvent.params.add(
                        ParamInfo("func", "onClientRoleChanged"))
                }
                23 -> libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.onKicked, eventTs)
                24 -> {
                    //创建直播推流的事件
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onRtmpStreamingStateChanged,
                        eventTs)
                    libEvent.params.add(ParamInfo("url", event.getString("url")))
                    libEvent.params.add(ParamInfo("state", event.getInt("state")))
                    libEvent.params.add(
                        ParamInfo("errCode", event.getInt("errCode")))
                    libEvent.params.add(
                        ParamInfo("func", "onRtmpStreamingStateChanged"))
                }
                25 -> {
                    //创建连麦合图有更新的事件
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onTranscodingUpdated, eventTs)
                    libEvent.params.add(ParamInfo("func", "onTranscodingUpdated"))
                }
                26 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onLbsLinkEvent,
                        eventTs)
                    libEvent.params.add(
                        ParamInfo("connect",
                            event.getBoolAsByte("connect")))
                    // LbsTime is read as unsigned and converted with toLong, so a value above
                    // Long.MAX_VALUE would be reported as negative. The tls param below is always
                    // 0.
                    val LbsTime = event.getUnsignedLong("LbsTime")
                    libEvent.params.add(ParamInfo("LbsTime", LbsTime.toLong()))
                    libEvent.params.add(
                        ParamInfo("proxy", event.getBoolAsByte("proxy")))
                    libEvent.params.add(ParamInfo("ip", event.getInt("ip")))
                    libEvent.params.add(
                        ParamInfo("port", event.getInt("port")))
                    libEvent.params.add(ParamInfo("tls", 0.toByte()))
                    libEvent.params.add(
                        ParamInfo("func", "onLbsLinkReport"))
                }
                29 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.regetMediaServer,
                        eventTs)
                    libEvent.params.add(
                        ParamInfo("resCode", event.getShort("resCode")))
                    // useTime arrives as a Long and is truncated to Int for the report.
                    libEvent.params.add(ParamInfo("useTime",
                        event.getLong("useTime").toInt()))
                    // Compares old and new vs IP lists after converting both with
                    // AudioCommandDispatcher.transformIpList. They count as the same when the
                    // sizes match and every new entry is contained in the old list, so the order
                    // does not matter.
                    val tempVsIp = event.getList<IpInfo>("vsIp")
                    val oldVsIp = statManager.vsIpList
                    val oldVsipList = AudioCommandDispatcher.transformIpList(oldVsIp)
                    val tempVsList = AudioCommandDispatcher.transformIpList(tempVsIp)
                    var isSameVs = oldVsipList.size == tempVsList.size
                    if (isSameVs) {
                        for (temp in tempVsList) {
                            if (!oldVsipList.contains(temp)) {
                                isSameVs = false
                                break
                            }
                        }
                    }
                    // If the vs list changed, it is replaced, and the ms list is neither compared
                    // nor updated. sameIp is then 0 and statManager.msIpList keeps its earlier
                    // value until a later event with matching vs lists.
                    if (!isSameVs) {
                        statManager.vsIpList = tempVsIp
                    }
                    // The ms lists are compared only when the vs lists matched. The same
                    // size-plus-containment rule applies, and a changed ms list is stored.
                    var isSameMs = false
                    if (isSameVs) {
                        val tempMsIp = event.getList<IpInfo>("msIp")
                        val oldMsIp = statManager.msIpList
                        val oldMsipList = AudioCommandDispatcher.transformIpList(oldMsIp)
                        val tempMsList = AudioCommandDispatcher.transformIpList(tempMsIp)
                        isSameMs = oldMsipList.size == tempMsList.size
                        if (isSameMs) {
                            for (temp in tempMsList) {
                                if (!oldMsipList.contains(temp)) {
                                    isSameMs = false
                                    break
                                }
                            }
                        }
                        if (!isSameMs) {
                            statManager.msIpList = tempMsIp
                        }
                    }
                    // sameIp is 1 only when both lists matched. Example: old vs [A,B] and new vs
                    // [B,A] match; then old ms [C] against new ms [D] differs, so msIpList becomes
                    // [D] and sameIp is 0.
                    val sameBytes = (if (isSameMs) 1 else 0).toByte()
                    libEvent.params.add(ParamInfo("sameIp", sameBytes))
                    libEvent.params.add(
                        ParamInfo("func", "regetChannelReq"))
                }
                27 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.joinUuidEvent, eventTs)
                    libEvent.params.add(ParamInfo("uuid", event.getString("uuid")))
                    libEvent.params.add(ParamInfo("uid", event.getLong("uid")))
                    libEvent.params.add(
                        ParamInfo("result_code", event.getInt("result_code")))
                }
                28 -> {
                    //创建Xlog 结果上报事件
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.xlogNodeResultReportEvent,
                        eventTs)
                    libEvent.params.add(ParamInfo("uuid", event.getString("uuid")))
                    libEvent.params.add(
                        ParamInfo("upload_type", event.getByte("upload_type")))
                    libEvent.params.add(
                        ParamInfo("request_type",
                            event.getByte("request_type")))
                    libEvent.params.add(
                        ParamInfo("result_code", event.getInt("result_code")))
                }
                // The six first-remote audio and video events (types 8, 9, 11, 12, 13 and 16)
                // carry the same five params and differ only in event id and func label. The outer
                // handler has already stored the elapsed or time value of each in statManager for
                // dump.
                9 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteVideoPkgReceived,
                        eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteVideoPkgReceived"))
                        }
                12 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteVideoDecoded, eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteVideoDecoded"))
                        }
                13 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteVideoFrame, eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteVideoFrame"))
                        }
                8 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteAudioPkgReceived, eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteAudioPkgReceived"))
                        }
                16 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteAudioDecoded, eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteAudioDecoded"))
                        }
                11 -> libEvent =
                    LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.onFirstRemoteAudioFrame, eventTs)
                        .also {
                            it.params.add(ParamInfo("uid", event.getLong("uid")))
                            it.params.add(
                                ParamInfo("elapsed", event.getInt("elapsed")))
                            it.params.add(ParamInfo("reportCount", event.getInt("reportCount")))
                            it.params.add(ParamInfo("joinRole", event.getByte("joinRole")))
                            it.params.add(ParamInfo("curRole", event.getByte("curRole")))
                            it.params.add(
                                ParamInfo("func", "onFirstRemoteAudioFrame"))
                        }
                else -> {
                }
            }
            if (libEvent != null) {
                reportImpl.addStaticticEvent(libEvent)
            }
        }

        /**
         * Handles network, background and audio-focus device events. Network changes are
         * deduplicated against the cached networkType. Background and focus events are always
         * queued, since their sources in outer init create them.
         */
        private fun handleDevEvent(event: DeviceEvent) {
            var libEvent: LibOpenEvent? = null
            when (event.type) {
                0 -> {
                    val netType = event.getInt("type")
                    // Repeated events with an unchanged type are dropped. Example: cached type 1,
                    // then events 1, 2, 2 produce exactly one networkChangeEvent, for the 2. Even
                    // so, the outer handler refreshes statManager.netType on every type 0 event.
                    if (networkType != netType) {
                        networkType = netType
                        val curReportInfo = reportImpl.curReportInfo
                        if (curReportInfo != null) {
                            curReportInfo.net = NetworkUtils.getNetType(mAvContext.context)
                            // The header's net and isp are refreshed only while a session header
                            // exists. The getSystemService result is cast straight to
                            // TelephonyManager, and simOperator is read at this moment.
                            curReportInfo.isp = (mAvContext.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator
                        }

                        //网络类型切换事件
                        libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                            EVENT_ID.networkChangeEvent, eventTs)
                        libEvent.params.add(ParamInfo("type", networkType))
                        libEvent.params.add(ParamInfo("func", "onNetworkTypeChanged"))
                    }
                }
                1 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.bacakGroundChange, eventTs)
                    // isBackground is 1 or 0, as put by the lifecycle callbacks in outer init.
                    libEvent.params.add(ParamInfo("isBackground",
                        event.getInt("isBackground")))
                    libEvent.params.add(
                        ParamInfo("func", "onAppEnterBackground"))
                }
                2 -> {
                    libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                        EVENT_ID.audioFocusChange, eventTs)
                    // Both values come unchanged from the AudioFocusMonitor listener registered in
                    // outer init.
                    libEvent.params.add(ParamInfo("streamType",
                        event.getInt("streamType")))
                    libEvent.params.add(ParamInfo("focusType",
                        event.getInt("focusType")))
                }
                else -> {
                }
            }
            if (libEvent != null) {
                reportImpl.addStaticticEvent(libEvent)
            }
        }

        private fun handleStatisticEvent(event: StatisticEvent) {
            // statistic events produce no report
        }

        /**
         * Timestamp for most events: time since the session start, plus half the join time, as an
         * Int. It is 0 while sessionStartTs is 0, before a non-PK join start or after a leave
         * replaced statManager. Example: elapsedRealtime 100000, startElapsedTime 20000,
         * sessionStartTs 50000 and joinTime 400 give 100000 - 20000 - 50000 + 200 = 30200.
         */
        val eventTs: Int
            get() {
                if (statManager.sessionStartTs == 0L) {
                    return 0
                }

                //data_gen_ts = 当前时间 -SDK启动时间 – join操作时间 + 总join耗时/2
                return (SystemClock.elapsedRealtime() - NetworkUtils.startElapsedTime
                        - statManager.sessionStartTs + statManager.joinTime / 2).toInt()
            }

        /**
         * 应用进入后台后立即上报数据
         */
        fun onEnterBackground() {
            // Called directly from onActivityStopped, not through the statistics handler, so the
            // immediate reporter's background handling runs on the thread that delivers activity
            // callbacks.
            Log.i("StatisticsManager", "onEnterBackground")
            immediateReporter.onEnterBackground()
        }

        /**
         * set report url
         */
        fun setRemoteReportUrl(url: String?) {
            // Runs on the caller's thread through setReportUrl. Both reporters receive the same
            // url, and a null url is passed through unchanged.
            reportImpl.reportTask.report.setRemoteUrl(url)
            immediateReporter.reportTask.report.setRemoteUrl(url)
        }

        /**
         * 消息分类处理
         */
        fun notifyEvent(event: Event) {
            // The source code decides the cast. Source 1 must be a UserEvent, 2 an SdkEvent, 3 a
            // DeviceEvent and 4 a StatisticEvent, or the cast throws ClassCastException; any other
            // source is ignored.
            when (event.source) {
                1 -> handleUserEvent(event as UserEvent)
                3 -> handleDevEvent(event as DeviceEvent)
                2 -> handleSDKEvent(event as SdkEvent)
                4 -> handleStatisticEvent(event as StatisticEvent)
                else -> {
                }
            }
        }

        /**
         * Called on the statistics thread through the outer post, so immediate events keep their
         * order relative to regular ones.
         */
        fun notifyEventImmediately(event: ImmediateLibOpenEvent) {
            immediateReporter.addStaticticEvent(event)
        }

        fun start() {
            // The timer is stopped before startDelay, so calling start twice leaves one running
            // schedule instead of two.
            reportTimer.stop()
            reportTimer.startDelay()
            // Registered here and unregistered in stop(), so volume callbacks arrive only while a
            // non-PK session is active.
            volumeObserver.registerReceiver()
        }

        fun stop() {
            reportTimer.stop()
            // Called from the type 25 leave branch. A PK leave (type 47) does not stop the timer.
            volumeObserver.unregisterReceiver()
        }

        /**
         * Timer 的回调
         */
        override fun onTick() {
            // Runs once per timer period. It may queue a blackFrame event, then any parked volume
            // event, then one combined audio and video sample, all under a single genIndex taken
            // at the start.
            val index = reportImpl.genIndex()
            val blackframeRatio = mAvContext.videoService.getBlackFrameRatio() * 1000
            // The ratio is scaled to per mille. An event is sent when the value changed since the
            // last tick, or on every tick while it stays at 1000, but never when it is 0. Example:
            // ticks 0, 250, 250, 1000, 1000, 0 send events for 250, 1000 and 1000.
            if ((blackframeRatio != blackFrameRatio ||
                        blackframeRatio == 1000f) && blackframeRatio != 0f) {
                val blackEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.blackFrame, eventTs)
                blackEvent.params.add(ParamInfo("percent", blackframeRatio.toInt()))
                blackEvent.params.add(ParamInfo("func", "blackFrame"))
                reportImpl.addStaticticEvent(blackEvent)
            }
            // Stored on every tick, including 0, so a return to the same non-zero ratio after a 0
            // tick counts as a change.
            blackFrameRatio = blackframeRatio
            // Audio and video data share this tick's index and server time call pattern, and
            // addStaticticEvent then receives them as one sample.
            val audioData = mAvContext.audioService.getAudioData(index.toInt(), NetworkUtils.getServerTime())
            val videoData = mAvContext.videoService.getVideoData(index.toInt(), NetworkUtils.getServerTime())
            // Any parked volume event is queued before the tick's media sample, so a volume change
            // made in this interval is ordered ahead of the data it affected.
            val volEvent = audioVolEvent
            if (volEvent != null) {
                reportImpl.addStaticticEvent(volEvent)
                audioVolEvent = null
            }
            reportImpl.addStaticticEvent(audioData, videoData, index)
        }

        /**
         * 返回一个SDKReportInfo用来统计上报
         */
        fun exportPCSSDKEvent(event: UserEvent): SDKReportInfo {
            // Builds the session header passed to reportImpl.start from values the outer handler
            // stored for the current join. It also embeds a joinChannelComplete event and, when
            // configured, a setAppConfig event in its cEvents list. The event parameter only
            // supplies the ispk flag.
            val item =
                SDKReportInfo()
            item.appIdStr = statManager.appIdStr
            item.appInt = statManager.appIdInt
            item.countryCode = statManager.countryCode
            item.debug = 0.toShort()
            item.isp = statManager.isp
            item.timeZone = statManager.timeZone
            item.tobVersion = "1.7.1.1"
            item.mediaSdkVersion = statManager.mediaSdkVersion
            item.model = statManager.model
            item.vendor = statManager.vendor
            item.os_version = statManager.osVersion
            item.platform = statManager.platform
            item.uid = statManager.uid
            item.user = statManager.userAccount
            item.roomType = statManager.reportRoomType()
            item.sid = statManager.sid
            // serverCreateTs is divided by 1000 and truncated: 5999 becomes 5.
            item.createChannelTs = (statManager.serverCreateTs / 1000).toInt()
            item.channel = statManager.channelName
            // retryCount holds the report interval times 1000 (set from reportInterval in the
            // outer type 24 branch), so dividing gives back the original count: reportInterval 10
            // becomes 10000 and then 10.
            item.interval = (statManager.retryCount / 1000).toShort()
            item.net = statManager.netType
            item.joinChannelTime = statManager.startTs
            // Built with timestamp 0 rather than eventTs and carried in the header's cEvents list,
            // not queued through addStaticticEvent.
            val joinChannelComplete = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                EVENT_ID.joinChannelComplete, 0)
            joinChannelComplete.params.add(ParamInfo("func", "onJoinChannelComplete"))
            joinChannelComplete.params.add(
                ParamInfo("createChannelTs", statManager.serverCreateTs))
            joinChannelComplete.params.add(
                ParamInfo("joinTime", statManager.joinTime))
            joinChannelComplete.params.add(
                ParamInfo("joinResCode", statManager.joinResCode))
            joinChannelComplete.params.add(
                ParamInfo("joinChannelSvcTs", statManager.startTs))
            joinChannelComplete.params.add(
                ParamInfo("ispk", event.getBoolAsByte("ispk")))
            joinChannelComplete.params.add(
                ParamInfo("regTime", statManager.registTime))
            joinChannelComplete.params.add(
                ParamInfo("regCode", statManager.regisResCode))

            //加上lbs通知版本时间
            val nonce = statManager.nonce
            // nonce is the LbsTime captured by the outer handler between join start and join
            // result. It is 0 if no such SDK event arrived in that window.
            joinChannelComplete.params.add(ParamInfo("LbsTime", nonce.toLong()))
            item.cEvents.eventList.add(joinChannelComplete)
            // setAppConfig is added only when a non-empty country code and a flag of 0 or more
            // have been stored by user event type 44 since the last leave replaced statManager.
            if (statManager.appConfigCountryCode.isNotEmpty() && statManager.appConfigFlag >= 0) {
                val setAppConfig = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.setAppConfig, 0)
                setAppConfig.params.add(
                    ParamInfo("countryCode", statManager.appConfigCountryCode))
                setAppConfig.params.add(
                    ParamInfo("flag", statManager.appConfigFlag))
                setAppConfig.params.add(
                    ParamInfo("noDelayMode", statManager.appConfigNoDelayMode))
                setAppConfig.params.add(ParamInfo("func", "setAppConfig"))
                item.cEvents.eventList.add(setAppConfig)
            }
            Log.i("StatisticsManager", "exportPCSSDKEvent  statManager.mAppConfigCountryCode : " + statManager.appConfigCountryCode
                    + ", statManager.appConfigFlag : " + statManager.appConfigFlag)
            Log.d("StatisticsManager", "exportPCSSDKEvent() called with: result = " + item + " \n,this = " + this)
            return item
        }

        /**
         * 生成上报时的第一条事件
         *
         * @return 上报时的第一条事件
         */
        fun createImmediateSDKEvent(): ImmediateSDKReportInfo {
            // A device id of null becomes an empty string. This header carries only device, app
            // and network fields with no session identifiers, so it can be built whether or not a
            // channel is joined.
            val uuid = DeviceIdUtils.getDeviceId(AppContextHolder.context) ?: ""
            val immediateSDKReportInfo = ImmediateSDKReportInfo()
            immediateSDKReportInfo.uuid = uuid
            immediateSDKReportInfo.uid = statManager.uid
            immediateSDKReportInfo.appIdStr = statManager.appIdStr
            immediateSDKReportInfo.appInt = statManager.appIdInt
            immediateSDKReportInfo.countryCode = statManager.countryCode
            immediateSDKReportInfo.debug = 0.toShort()
            immediateSDKReportInfo.isp = statManager.isp
            immediateSDKReportInfo.timeZone = statManager.timeZone
            immediateSDKReportInfo.tobVersion = "1.7.1.1"
            immediateSDKReportInfo.mediaSdkVersion = statManager.mediaSdkVersion
            immediateSDKReportInfo.model = statManager.model
            immediateSDKReportInfo.vendor = statManager.vendor
            immediateSDKReportInfo.os_version = statManager.osVersion
            immediateSDKReportInfo.platform = statManager.platform
            immediateSDKReportInfo.net = statManager.netType
            return immediateSDKReportInfo
        }

        /**
         * Called by AudioManagerObserver. Changes are kept only for the stream type equal to
         * statManager.status, and they are parked in audioVolEvent rather than queued, so the next
         * tick or user event reports the latest one.
         */
        override fun onVolumeChanged(type: Int, volume: Int, maxVol: Int) {
            Log.i("StatisticsManager", "onVolumeChanged maxVol : " + maxVol + ", type : " + type
                    + ", statManager.audioStrreamType : " + statManager.status)
            // maxVol of 0 or less is rejected before the division below.
            if (maxVol <= 0) {
                return
            }
            if (type == statManager.status) {
                val libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                    EVENT_ID.adjustPlaybackSignalVolume, eventTs)
                libEvent.params.add(ParamInfo("type", audioStrreamTypeForReport(type)))
                libEvent.params.add(ParamInfo("func", "adjustAudioMixingVolume"))
                // Integer percentage, rounded down: volume 7 of maxVol 15 gives 700 / 15 = 46.
                val percentVolume = volume * 100 / maxVol
                libEvent.params.add(ParamInfo("volume", percentVolume))
                audioVolEvent = libEvent
            }
        }

        /**
         * Queued straight away, not parked, and not gated on a session being active.
         */
        override fun onHeadSetConnected(connect: Boolean) {
            val libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                EVENT_ID.headSetConnect, eventTs)
            libEvent.params.add(
                ParamInfo("connect", (if (connect) 1 else 0).toByte()))
            libEvent.params.add(ParamInfo("func", "onHeadSetConnected"))
            reportImpl.addStaticticEvent(libEvent)
        }

        /**
         * Reports only real changes. The new value is stored in statManager before the event is
         * built, so a repeated call with the same byte returns early. Example: 1, 1, 2 produce
         * events for the first 1 and for 2.
         */
        override fun onAudioPlayTypeChanged(audioPlayType: Byte) {
            if (statManager.audioPlayType == audioPlayType) {
                return
            }
            statManager.audioPlayType = audioPlayType
            val libEvent = LibOpenEvent(NODE_TYPE.OPEN_SDK,
                EVENT_ID.audioPlayTypeChange, eventTs)
            libEvent.params.add(ParamInfo("type", statManager.audioPlayType))
            libEvent.params.add(ParamInfo("func", "onAudioPlayTypeChanged"))
            reportImpl.addStaticticEvent(libEvent)
        }
    }

    /**
     * The log line runs on the caller's thread; everything else is posted. Within the posted
     * block, statManager is updated for the event first, and the adapter then builds its report
     * from those updated values.
     */
    override fun notifyEvent(event: Event) {
        Log.i("StatisticsManager", "notifyEvent() called $event")
        sStatisticsHandler.post {
            when (event.source) {
                1 -> {
                    val userEvent = event as UserEvent
                    when (userEvent.type) {
                        // Types 52 and 53 record joinChannelTs from the event's time. That value
                        // later feeds getElapsedTsFromJoinChannel, totalTs, the SDK 9 and 19
                        // offsets and the nonce gate.
                        52 -> {
                            statManager.joinChannelTs = userEvent.getLong("time")
                        }
                        53 -> {
                            statManager.joinChannelTs = userEvent.getLong("time")
                        }
                        23 -> {
                            // isPK is kept for both kinds of join start, so the PK join result
                            // (24) takes the PK branch below.
                            statManager.isPK = userEvent.getBoolean("isPk")
                            // Only a non-PK join start opens a session clock. sessionStartTs is
                            // the event time minus NetworkUtils.startWallTime, e.g. a time 5000
                            // after startWallTime gives 5000, which eventTs later subtracts.
                            if (!statManager.isPK) {
                                statManager.appIdStr = statManager.avContext.developerInfo.appIdStr
                                statManager.reportTs = userEvent.getLong("time")
                                statManager.sessionStartTs = statManager.reportTs - NetworkUtils.startWallTime
                            }
                        }
                        // A non-PK join result copies every header field that exportPCSSDKEvent
                        // reads. The adapter's type 24 branch runs after this block and starts the
                        // reporter with them. retryCount stores reportInterval times 1000, e.g. 10
                        // becomes 10000.
                        24 -> if (!statManager.isPK) {
                            statManager.statId = userEvent.getInt("serverTs")
                            statManager.joinTime = userEvent.getLong("elapsedTime").toInt()
                            statManager.joinResCode = userEvent.getInt("resCode")
                            statManager.appIdInt = userEvent.getInt("appId")
                            statManager.msIpList = userEvent.getList("msIp")
                            statManager.vsIpList = userEvent.getList("vsIp")
                            statManager.serverTs = statManager.statId
                            statManager.uid = userEvent.getLong("uid")
                            statManager.channelName = userEvent.getString("channelName")
                            statManager.sid = userEvent.getLong("sid")
                            statManager.serverCreateTs = userEvent.getLong("createChannelTs")
                            statManager.startTs = userEvent.getLong("joinChannelTs")
                            statManager.retryCount = userEvent.getByte("reportInterval").toInt() * 1000
                            statManager.tokenRemainSeconds = userEvent.getInt("tokenRemainSeconds")
                        } else {
                            userEvent.getString("channelName")
                            userEvent.getLong("sid")
                            val resCode = userEvent.getInt("resCode")
                            // A PK join whose resCode is anything other than 200 clears isPK, so
                            // the next join result takes the normal path above.
                            if (resCode != 200) {
                                statManager.isPK = false
                            }
                        }
                        47 -> {
                            statManager.isPK = false
                            // Leaving a PK channel clears the PK flag and statCounters but keeps
                            // every other field of the running session.
                            statManager.statCounters.clear()
                        }
                        31 -> {
                            statManager.roomType = userEvent.getByte("roomType")
                        }
                        25 -> {
                            statManager.leaveChannelTs = userEvent.getLong("time")
                            // Total in-channel time, e.g. joinChannelTs 10000 and leave time 70000
                            // give 60000. It is written to the StatManager that the adapter
                            // replaces right after this event.
                            statManager.totalTs = (statManager.leaveChannelTs
                                    - statManager.joinChannelTs).toInt()
                            statManager.statCounters.clear()
                        }
                        22 -> {
                            statManager.regisResCode = userEvent.getInt("resCode")
                            statManager.userAccount = userEvent.getString("userAccount")
                            statManager.registTime = userEvent.getInt("regTime")
                        }
                        35 -> {
                            Log.i(statManager.logTag,
                                "UserEvent.TYPE.SetUserCallMode, enable : "
                                        + userEvent.getBoolean("enable"))
                            // status is MODE_NORMAL when enable is true, otherwise
                            // MODE_IN_COMMUNICATION. onVolumeChanged and user type 6 compare or
                            // report against this value.
                            statManager.status = if (userEvent.getBoolean("enable")) {
                                AudioManager.MODE_NORMAL
                            } else {
                                AudioManager.MODE_IN_COMMUNICATION
                            }
                        }
                        11 -> {
                            statManager.rendererViewHashCode = userEvent.getInt("viewHashCode")
                        }
                        4 -> {
                            statManager.enableCustomVideoCapture = userEvent.getBoolean("enable")
                        }
                        26 -> {
                            statManager.tokenRemainSeconds = userEvent.getInt("tokenRemainSeconds")
                        }
                        20 -> {
                            statManager.pendingEvents = userEvent.getInt("role")
                        }
                        44 -> {
                            statManager.appConfigCountryCode = userEvent.getString("mChannelCountryCode")
                            statManager.appConfigFlag = userEvent.getInt("flag")
                            statManager.appConfigNoDelayMode = userEvent.getByte("noDelayMode")
                        }
                        else -> {
                        }
                    }
                }
                3 -> {
                    val deviceEvent = event as DeviceEvent
                    when (deviceEvent.type) {
                        0 -> {
                            // Refreshed on every network event, before the adapter's own check,
                            // which uses networkType and ignores repeats.
                            statManager.netType = NetworkUtils.getNetType(statManager.avContext.context)
                        }
                        else -> {
                        }
                    }
                }
                2 -> {
                    val sdkEvent = event as SdkEvent
                    when (sdkEvent.type) {
                        0 -> {
                            statManager.lastSDKErr = sdkEvent.getInt("errCode")
                        }
                        // Types 16, 11, 8, 12 and 13 store the event's elapsed value, and types 9
                        // and 19 store time minus joinChannelTs. dump prints these fields.
                        16 -> {
                            statManager.dropCount = sdkEvent.getInt("elapsed")
                        }
                        11 -> {
                            statManager.maxQueueSize = sdkEvent.getInt("elapsed")
                        }
                        8 -> {
                            statManager.firstAudioPkgTime = sdkEvent.getInt("elapsed")
                        }
                        9 -> {
                            statManager.flushInterval = ((sdkEvent.getLong("time")
                                    - statManager.joinChannelTs).toInt())
                        }
                        12 -> {
                            statManager.batchSize = sdkEvent.getInt("elapsed")
                        }
                        13 -> {
                            statManager.failCount = sdkEvent.getInt("elapsed")
                        }
                        19 -> {
                            statManager.uploadCount = ((sdkEvent.getLong("time")
                                    - statManager.joinChannelTs).toInt())
                        }
                        26 -> {
                            // The LbsTime is captured only after a join start time has been
                            // recorded and before a join result has set joinTime.
                            // exportPCSSDKEvent then reports it as the LbsTime of
                            // joinChannelComplete.
                            if (statManager.joinTime == 0 && statManager.joinChannelTs > 0) {
                                statManager.nonce = sdkEvent.getUnsignedLong("LbsTime")
                            }
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                }
            }
            // Runs inside the same posted block after the updates above, so the adapter always
            // sees this event's values and never those of a later event.
            report.notifyEvent(event)
        }
    }

    override fun notifyEventImmediately(event: ImmediateLibOpenEvent) {
        // Posted, like notifyEvent, so immediate events keep their order with the events posted
        // before them.
        sStatisticsHandler.post { report.notifyEventImmediately(event) }
    }

    override fun setReportUrl(url: String?) {
        // Not posted: the URL change takes effect on the caller's thread, at once, for both
        // reporters.
        report.setRemoteReportUrl(url)
    }

    override fun getElapsedTsFromJoinChannel(): Int {
        // Returns 0 until a join start time is recorded. Otherwise it returns current server time
        // minus joinChannelTs, truncated to Int, e.g. 90000 - 30000 = 60000.
        return if (statManager.joinChannelTs == 0L) {
            0
        } else (NetworkUtils.getServerTime() - statManager.joinChannelTs).toInt()
    }

    override fun dump(sb: StringBuilder) {
        // Reads statManager on the caller's thread without posting, so values can change while
        // this runs. Each line is a label followed by one stored field.
        sb.append("joinChannelUseTime " + statManager.joinTime + "\n")
        val vsIps = AudioCommandDispatcher.formatIpList(statManager.vsIpList)
        val msIps = AudioCommandDispatcher.formatIpList(statManager.msIpList)
        sb.append("vsIp $vsIps\n")
        sb.append("msIp $msIps\n")
        sb.append("netConnectedTime  " + statManager.uploadCount + '\n')
        sb.append("firstAudioDecodeTime " + statManager.dropCount + '\n')
        sb.append("firstAudioFrameTime " + statManager.maxQueueSize + '\n')
        sb.append("firstVideoPkgTime " + statManager.flushInterval + '\n')
        sb.append("firstVideoDecodeTime " + statManager.batchSize + '\n')
        sb.append("firstVideoFrameTime " + statManager.failCount + '\n')
    }

    init {
        // Starts the thread so its looper exists for the Handler built on the next line; the
        // adapter is built after the handler for the same reason.
        sStatisticsHT.start()
        sStatisticsHandler = Handler(sStatisticsHT.looper)
        report = ReportAdapter()
        // The context must be an Application or null. Any other non-null context makes this cast
        // throw, and with null no lifecycle callbacks are registered, so no background events or
        // immediate background reports happen.
        val app = avCtx.context as Application?
        if (app != null) {
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                // The initial value holds the negated result of isAppForeground, and the comparisons
                // below use that same meaning consistently.
                var isBackground = !NetworkUtils.isAppForeground(mAvContext.context)
                override fun onActivityStopped(activity: Activity) {
                    // Checks foreground state again on every stop. An immediate background report
                    // is sent whenever the app is in the background, even before any join result.
                    val isBackground: Boolean = !NetworkUtils.isAppForeground(mAvContext.context)
                    if (isBackground) {
                        report.onEnterBackground()
                    }
                    // Background transitions are reported as events only after a join result has
                    // set a non-zero joinResCode. Changes before that leave the stored
                    // isBackground as it was.
                    if (statManager.joinResCode == 0) {
                        return
                    }
                    // Only a real change produces an event. Example: if it is stored as false and
                    // then two activities stop while the app is in the background, one
                    // isBackground=1 event goes out. It travels through notifyEvent, so it is
                    // handled on the statistics thread.
                    if (isBackground != this.isBackground) {
                        this.isBackground = isBackground
                        val backgroundEvent = DeviceEvent(1)
                        backgroundEvent.put("isBackground", if (isBackground) 1 else 0)
                        notifyEvent(backgroundEvent)
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    if (statManager.joinResCode == 0) {
                        return
                    }
                    // Resuming reports foreground only when the stored state was background. Each
                    // background event is then matched by at most one foreground event.
                    if (isBackground) {
                        isBackground = false
                        val backgroundEvent = DeviceEvent(1)
                        backgroundEvent.put("isBackground", 0)
                        notifyEvent(backgroundEvent)
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
        // Each focus change becomes a DeviceEvent of type 2 and goes through notifyEvent, so it is
        // processed on the statistics thread like any other event.
        AudioFocusMonitor.getInstance(avCtx.context)
            .register(object : AudioFocusMonitor.AudioFocusListener {
                override fun onAudioFocusCahanged(streamType: Int, focusType: Int) {
                    val focusEvent = DeviceEvent(2)
                    focusEvent.put("streamType", streamType)
                    focusEvent.put("focusType", focusType)
                    notifyEvent(focusEvent)
                }
            })
        // Created last, once the adapter exists to act as its listener. The adapter's start and
        // stop register and unregister its receiver.
        volumeObserver = AudioManagerObserver(avCtx.context)
        volumeObserver.setVolumeChangeListener(report)
    }
}
