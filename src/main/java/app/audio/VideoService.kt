/*
 * Wraps one native video engine object for a multi-user conference room: it configures the engine,
 * joins and rejoins channels, and forwards camera, beauty, render and mute calls to it. Native
 * status callbacks arrive through the onVideoStatusChange overloads. Most are posted to the main
 * thread and pass through handleStatusArray and handleStatusParams, which update connectState,
 * report statistics events and call the shared avContext callbacks. Mic-seat updates are also
 * posted to the main thread and rebuilt into per-uid maps for the user mic connector. The expected
 * order is bindService, then prepareLiveMode, then startChannel, with leaveChannel or unprepare at
 * the end.
 */
package app.audio

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.SystemClock
import app.VideoDefaults
import app.audio2.AudioCommandDispatcher
import app.data.CameraIndex
import app.data.CountryUtils
import app.data.MainThreadHandler
import app.event.Event
import app.event.SdkEvent
import app.beauty.FaceNumCallback
import app.lbs.link2.ChannelInfo2
import app.lbs.link2.ChannelInfo3
import app.log.LogUtil
import com.ralbevan.mobile.mediasdk.IPInfo
import com.ralbevan.mobile.util.AppSubType
import com.ralbevan.mobile.util.AppType
import com.ralbevan.mobile.util.CPUFeatures
import com.ralbevan.mobile.util.PlayerRole
import com.ralbevan.mobile.util.SessionType
import com.ralbevan.mobile.videosdk.AestronOrientation
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam
import com.ralbevan.mobile.videosdk.YYVideoInterface.InteractiveUserInfo
import com.ralbevan.mobile.videosdk.LocalVideoStats
import com.ralbevan.mobile.videosdk.OnLocalVideoStatsListener
import com.ralbevan.mobile.videosdk.OnVideoRoomStatsListener
import com.ralbevan.mobile.videosdk.OnVsMicSeatChangeListener
import com.ralbevan.mobile.videosdk.VideoChannelInfo
import com.ralbevan.mobile.videosdk.VideoCrossPlatformApi
import com.ralbevan.mobile.videosdk.VideoStats
import com.ralbevan.mobile.videosdk.VsEnableMicRes
import com.ralbevan.mobile.videosdk.VsMicSeats
import com.ralbevan.mobile.videosdk.YYVideo
import com.ralbevan.mobile.videosdk.YYVideoInterface
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import sg.aestron.common.annotation.NonNull
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback
import sg.bigo.opensdk.api.callback.OnMetadataCallback
import sg.bigo.opensdk.api.impl.ChannelManager
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.api.impl.EntityTransverter
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.api.struct.VideoRenderInfo
import sg.bigo.opensdk.api.struct.WatermarkOptions
import sg.bigo.opensdk.libreport.biz.LiveConnectState
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.PrintUtils
import sg.bigo.opensdk.utils.VideoEncoderConfiguration.VideoResolutionConfigType

/**
 * Implements the video API and also acts as the engine's data and status listener; prepareLiveMode
 * registers this object for both roles. The constructor needs a channel config whose broadcaster,
 * capture and mute flags later decide the engine's role, resolution and capture state.
 */
class VideoService(context: Context, avContext: IAVContext, @NonNull config: ChannelConfig) : VideoApi, YYVideoInterface.SdkDataListener, YYVideo.OnVideoStatusListener {

    /**
     * Holds the process-wide low-end check, so every instance shares one cached result.
     */
    companion object {
        @JvmField
        val TAG: String = Constants.getLogTag(VideoService::class.java)

        // -1: not evaluated yet, 0: regular device, 1: low end device
        @JvmField
        var lowEndDeviceState: Int

        /**
         * lowEndDeviceState starts at -1, so the first call to isLowEndDevice does the CPU probe.
         */
        init {
            // reads VideoDefaults so that it is initialised before this class
            VideoDefaults.value
            lowEndDeviceState = -1
        }

        /**
         * Probes the CPU once and caches the answer in lowEndDeviceState. A device counts as
         * regular only with at least two cores and a maximum frequency above 1000000. For example,
         * 4 cores at 1800000 gives 0 (not low-end), while 2 cores at exactly 1000000 gives 1
         * (low-end). Later calls return the cached value and never probe again.
         */
        @JvmStatic
        fun isLowEndDevice(): Boolean {
            if (lowEndDeviceState == -1) {
                val maxFrequency = CPUFeatures.getMaxFrequency()
                lowEndDeviceState = if (CPUFeatures.getCoreCount() >= 2 && maxFrequency > 1000000 && maxFrequency >= 0) {
                    0
                } else {
                    1
                }
            }
            return lowEndDeviceState == 1
        }
    }

    lateinit var context: Context
    lateinit var avContext: IAVContext
    lateinit var config: ChannelConfig
    /**
     * Created in the constructor and used by nearly every method; all engine work goes through
     * this one object.
     */
    lateinit var videoEngine: YYVideo

    /**
     * Receives connect and disconnect notices from handleStatusParams. It is a set, so adding the
     * same listener twice still gives one notice per event.
     */
    val listeners = HashSet<AudioStateListener>()
    /**
     * Index of the camera in use. The constructor, leaveChannel and switchCamera set it, and
     * prepareLiveMode pushes it to the engine.
     */
    var cameraIndex = 0
    /**
     * Becomes true only when joinFirstTime succeeds and is reset only by unprepare. While true,
     * startChannel takes the lighter rejoin path.
     */
    var started = false
    /**
     * Key-value engine settings stored by setVideoConfigs and pushed to the engine in
     * prepareLiveMode. Both methods lock on the map itself.
     */
    val configs = HashMap<Int, Int>()
    /**
     * Seat number to uid, in insertion order. setupVideoRenderInfo rebuilds it and dumpState reads
     * it to split the local seat from the remote seats.
     */
    val seatUids = LinkedHashMap<Int, Long>()

    /**
     * The engine's encode and capture counters only grow, so these two counters turn them into
     * frame rates each time dumpState samples them.
     */
    val encodeStats = FrameRateCounter()
    val captureStats = FrameRateCounter()

    /**
     * The floor and fallback for setAllVideoMaxEncodeParams. Low-end devices get the 540p
     * single-user type and all others the high single-user type; it is fixed once the object is
     * built.
     */
    val defaultResolution = if (isLowEndDevice()) {
        VideoResolutionConfigType.Resolution_1User_540p.value
    } else {
        VideoResolutionConfigType.Resolution_1User_high.value
    }
    /**
     * Resolution type used for broadcasters in prepareLiveMode, setupVideoRenderInfo and
     * setLocalVideoOrientation. Only setAllVideoMaxEncodeParams changes it.
     */
    var resolutionType = defaultResolution
    /**
     * faceThin and eyeEnlarge are kept together because the engine takes both levels in one call,
     * so changing one must resend the other.
     */
    var faceThin = 0
    var eyeEnlarge = 0

    /**
     * Receives mic-seat results from the cross-platform API, which bindService registers. Each
     * callback is posted to the main thread before it is turned into ChannelMicUser maps.
     */
    var micSeatListener: OnVsMicSeatChangeListener = object : OnVsMicSeatChangeListener {
        // Turns an enable-mic reply into a uid-keyed map and hands it, with sid, sequence id,
        // result code and order version widened to Long, to onSendClientRoleResult. The channel
        // name is looked up from the sid, so every user in the reply gets the same name.
        private fun handleEnableMicRes(res: VsEnableMicRes) {
            LogUtil.info(TAG, "onEnableMicRes  res = [$res] ")
            val channelName = avContext.userMicConnector.getNowChannelNameBySid(res.sid)
            val userMicConnector = avContext.userMicConnector
            val sid = res.sid.toLong()
            val seqId = res.seqId.toLong()
            val resCode = res.resCode.toLong()
            val orderVersion = res.orderVersion.toLong()
            val micUsers = HashMap<Long, ChannelMicUser>()
            for (seat in res.micSeats) {
                val user = ChannelMicUser(channelName, res.sid, seat.uid,
                        seat.micNum, seat.videoMuted, seat.audioMuted, seat.timestamp,
                        seat.extraInfo)
                // Keyed by uid, so if the reply lists one uid in two seats, only the later seat is
                // kept.
                micUsers[user.uid] = user
            }
            userMicConnector.onSendClientRoleResult(1, sid, seqId, resCode, orderVersion, micUsers)
        }

        // Same conversion as handleEnableMicRes, but for a full seat-list push. It passes the seat
        // version to onMicStatusUpdate instead of a reply result.
        private fun handleMicSeatsUpdate(seats: VsMicSeats) {
            LogUtil.info(TAG, "onMicSeatsUpdate  micSeats = [$seats] ")
            val channelName = avContext.userMicConnector.getNowChannelNameBySid(seats.sid)
            val userMicConnector = avContext.userMicConnector
            val sid = seats.sid.toLong()
            val version = seats.version.toLong()
            val micUsers = HashMap<Long, ChannelMicUser>()
            for (seat in seats.micSeats) {
                val user = ChannelMicUser(channelName, seats.sid, seat.uid,
                        seat.micNum, seat.videoMuted, seat.audioMuted, seat.timestamp,
                        seat.extraInfo)
                micUsers[user.uid] = user
            }
            userMicConnector.onMicStatusUpdate(1, sid, version, micUsers)
        }

        // Posting to the main thread means the mic connector is only ever called from the main
        // thread, whatever thread the engine uses for callbacks.
        override fun onMicSeatsUpdate(seats: VsMicSeats) {
            MainThreadHandler.getInstance().post(object : Runnable {
                override fun run() {
                    handleMicSeatsUpdate(seats)
                }
            })
        }

        override fun onEnableMicRes(res: VsEnableMicRes) {
            MainThreadHandler.getInstance().post(object : Runnable {
                override fun run() {
                    handleEnableMicRes(res)
                }
            })
        }
    }

    /**
     * Passes each raw captured frame straight to the engine callback on the calling thread,
     * without copying and without posting to another thread.
     */
    var frameObserver: YYVideo.IVideoFrameObserver = object : YYVideo.IVideoFrameObserver {
        override fun onCaptureVideoFrame(data: ByteArray?, format: Int, width: Int, height: Int, angle: Int, extra: Int, timestamp: Long) {
            avContext.avEngineCallback.onCaptureVideoFrame(data, format, width, height, angle, extra, timestamp)
        }
    }

    /**
     * Forwards local and room statistics to the engine callback; prepareLiveMode registers these
     * two listeners with the cross-platform API.
     */
    var localStatsListener: OnLocalVideoStatsListener = object : OnLocalVideoStatsListener {
        override fun onLocalVideoStats(stats: LocalVideoStats?) {
            avContext.avEngineCallback.onLocalVideoStats(stats)
        }
    }

    var roomStatsListener: OnVideoRoomStatsListener = object : OnVideoRoomStatsListener {
        override fun onVideoRoomStats(stats: VideoStats?) {
            avContext.avEngineCallback.onVideoRoomStats(stats)
        }
    }

    /**
     * Last known connection state. updateConnectState changes it, leaveChannel resets it to
     * disconnected, and a reconnecting status is chosen based on its current value.
     */
    var connectState: LiveConnectState = LiveConnectState.VS_DISCONNECTED

    /**
     * Only the application context is kept, so this object does not hold an Activity. The engine
     * is built first because the camera index lookup that follows does not need it.
     */
    init {
        this.config = config
        this.avContext = avContext
        this.context = context.applicationContext
        videoEngine = YYVideo(context, getAppType(), false)
        videoEngine.setSessionType(SessionType.Room)
        videoEngine.setAppSubType(AppSubType.MultiConferenceParty)
        this.context = context.applicationContext
        // A saved index of -1 means none was saved, and the default index is used instead.
        this.cameraIndex = if (CameraIndex.getSavedIndex() != -1) {
            CameraIndex.getSavedIndex()
        } else {
            CameraIndex.getDefaultIndex()
        }
        LogUtil.info(TAG, "VideoService create, with cameraIndex: $cameraIndex")
    }

    fun getAppType() : AppType
    {
        return AppType.MultiConference
    }

    /**
     * Joins again while the engine is already prepared and running; it skips prepare, networkOP
     * and startVideo. info.ts is halved and cut to Int, so a ts of 3000 is sent as 1500. Any
     * exception is logged and the method returns false.
     */
    fun rejoinChannel(info:ChannelInfo3) : Boolean
    {
        val clientRandKey = info.sid
        val clientServerSideKey = info.token
        val channelRes = info.channelRes
        var bRes = false
        try
        {
            LogUtil.info(TAG, "VideoService reJoin sid=$clientRandKey mVideoProxyInfo=$channelRes")
            // Proxy addresses are converted to the engine's IP info type before the join call.
            val videoProxyInfos =
                    EntityTransverter.toIpInfoList(channelRes.videoProxyInfos)

            videoEngine.joinChannel(clientRandKey, 0,
                    channelRes.timestamp,
                    (info.ts / 2).toInt()
                    , videoProxyInfos, clientServerSideKey, 0)
            bRes = true
        }catch (e: Exception) {
            Log.w(TAG, "VideoService reJoin failed", e)
        }finally {
            return bRes
        }
    }

    /**
     * Full first join: prepare the engine with session, cookie, token and device identity, set the
     * live policy, hand over the proxy list, then start video. This runs once before any rejoin.
     * It returns true only if every step finished without an exception.
     */
    fun joinFirstTime(info:ChannelInfo3) : Boolean
    {
        val clientRandKey = info.sid
        val clientServerSideKey = info.token
        val channelRes = info.channelRes
        var bRes = false
        try
        {
            videoEngine.prepare(channelRes.uid, clientRandKey, 0,
                    channelRes.sidTimestamp,
                    channelRes.extraByte.toByte(),
                    channelRes.timestamp, (info.ts / 2).toInt(),
                    channelRes.cookie, clientServerSideKey,
                    "1.7.1.1".toByteArray(),
                    Build.MODEL.toByteArray(),
                    AudioCommandDispatcher.getDeviceId().toByteArray())

            // Non-broadcasters turn the multi-conference live policy on and broadcasters turn it
            // off; setClientRole flips it again when the role changes.
            videoEngine.enableMultiConferenceLivePolicy(!config.isBroadcaster)
            val videoProxyInfos = EntityTransverter.toIpInfoList(channelRes.videoProxyInfos)
            videoEngine.networkOP(videoProxyInfos, 0)
            videoEngine.startVideo()
            bRes = true
            LogUtil.info(TAG, "VideoService firstJoin sid=$clientRandKey mVideoProxyInfo=$channelRes")
        }
        catch(e:Exception)
        {
            Log.w(TAG, "VideoService start video failed", e)
        }finally {
            return bRes
        }
    }

    /**
     * Maps a raw status code to a LiveConnectState and returns false only for codes it does not
     * handle. Any handled code fires a statistics event, even when the new state equals the old
     * one.
     */
    fun updateConnectState(state: Int): Boolean {
        var hasChanged = true
        val lastState = connectState
        when (state) {
            // 5010 is a reconnect only when a link existed or just failed. From the initial
            // disconnected state it gives connecting, and from connected it gives reconnecting.
            5010 -> {
                if (lastState.state == LiveConnectState.VS_CONNECTED.state
                    || lastState.state == LiveConnectState.VS_CONNECTFAILED.state
                    || lastState.state == LiveConnectState.VS_P2PDISCONNECTED.state
                ) {
                    connectState = LiveConnectState.VS_RECONNECTING
                } else {
                    connectState = LiveConnectState.VS_CONNECTING
                }
            }

            // 5003 and 6004 both mean connected, and handleStatusParams treats the pair the same
            // way.
            5003, 6004 -> {
                connectState = LiveConnectState.VS_CONNECTED
            }

            9000 -> {
                connectState = LiveConnectState.VS_P2PCONNECTED
            }

            9001 -> {
                connectState = LiveConnectState.VS_P2PDISCONNECTED
            }
            5004 -> {
                connectState = LiveConnectState.VS_DISCONNECTED
            }

            12001 -> {
                connectState = LiveConnectState.VS_CONNECTFAILED
            }

            else -> {
                hasChanged = false
            }
        }
        if (hasChanged) {
            val statisticsManager = avContext.statisticsManager
            val event: Event = SdkEvent(20)
            event.put("stat", connectState)
            statisticsManager.notifyEvent(event)
        }
        return hasChanged
    }

    /**
     * Takes statuses that carry at most two numbers. The first-frame and first-packet codes skip
     * updateConnectState and go to the second when below. All other codes first update
     * connectState and then log or forward.
     */
    fun handleStatusParams(status: Int, param1: Long, param2: Long) {
        // first frame / first packet statuses are handled separately below
        if ((status != 6003) && (status != 5022) && (status != 5002) && (status != 6005)) {
            updateConnectState(status)

            when (status) {
                5010 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_NETWORK_RECONNECTING]")
                }

                5011 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_NETWORK_REQUEST_REGET] sid -> $param1")
                    // This asks the channel manager to fetch the channel again using the config's
                    // sid and uid, not param1. The answer comes back through onRegetChannelRes.
                    avContext.channelManager.regetChannelReq(config.sid.toLong(), config.uid.toLong())
                }

                9000 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_STATE_P2P_CONNECTED]")
                }

                9001 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_STATE_P2P_DISCONNECTED]")
                }

                12001 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_CONNECT_ERROR]")
                }

                12002 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_PK_STREAM_STATE_CHANGED] pk mark -> " + (param1 == 1L))
                }

                5003, 6004 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_NETWORK_CONNECTED] -> $status $param1 $param2")
                    // Notifies every registered listener on the main thread, since all callers of
                    // this path post to it, except the one-argument onVideoStatusChange.
                    for (aaudio in listeners) {
                        aaudio.onConnectStateChanged(true)
                    }
                }

                5004 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_NETWORK_DISCONNECTED]")
                    for (aaudio in listeners) {
                        aaudio.onConnectStateChanged(false)
                    }
                }

                5005 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_REMOTE_VIDEO_RESOLUTION_CHANGED]")
                }

                5006 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_CAMERA_RESOLUTION_SET]")
                }

                5007 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_CAMERA_OPEN_ERROR] -> $status")
                    // A camera open error is reported twice: as local video state 2 and as error
                    // -14.
                    avContext.avEngineCallback.onLocalVideoStateChanged(2)
                    avContext.avEngineCallback.onError(-14)
                }

                5020 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_CAMERA_PREVIEW_DRAWN] -> $status")
                    avContext.avEngineCallback.onLocalVideoStateChanged(1)
                }

                6002 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_INVALID_CAMERA_INDEX]")
                }

                17000 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_RENDER_ENV_INIT_FAILED]")
                }

                19001 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [TEST_OP_KICKED]")
                    // Passes a kick notice to the engine callback. This class does not leave the
                    // channel or change started here.
                    avContext.avEngineCallback.onKicked()
                }

                5023 -> {
                    // 参数一为混屏信息
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_MIX_INFO_CHANGED] video mix info -> $param1")
                }

                5024 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_CROP_INFO_CHANGED]")
                }

                5025 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_ORIENTATION_CHANGED]")
                }

                5026 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_BLEND_UID_CHANGED] -> blend uid changed")
                }

                5027 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_UPSTREAM_BANDWIDTH_LOW] -> upstream bandwidth low")
                }

                5028 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_UPSTREAM_BANDWIDTH_NORMAL] -> upstream bandwidth normal")
                }

                5029 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_PLAY_RECORD_PROCESS_DONE] -> video process done")
                }

                5030 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_PLAY_RECORD_PROCESS_PERCENT] -> video process percentage $param1")
                }

                5031 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_RENDER_MODE_CHANGED] -> render mode changed $param1")
                }

                16001 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_SUCCESS_VS_IP_REPORT]")
                    // The IP in param1 is reported as a number together with a connected flag:
                    // true for 16001, false for 16002.
                    val statisticsManager = avContext.statisticsManager
                    val event: Event = SdkEvent(21)
                    event.put("isConnected", true)
                    event.put("ip", param1)
                    statisticsManager.notifyEvent(event)
                }

                16002 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_FAIL_VS_IP_REPORT]")
                    val statisticsManager = avContext.statisticsManager
                    val event: Event = SdkEvent(21)
                    event.put("isConnected", false)
                    event.put("ip", param1)
                    statisticsManager.notifyEvent(event)
                }

                16003 -> {
                    LogUtil.info( TAG, "OnVideoStatusListener [OP_MEDIA_VIDEO_FLAG_REPORT]")
                }

            }
            // Returning here keeps the first-frame statuses below from being handled a second
            // time.
            return
        }

        PrintUtils.toString(status, param1, param2)
        when (status) {
            5002 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_FIRST_IFRAME_ARRIVE] -> " + PrintUtils.toString(status, param1, param2))
                // The elapsed time comes from the statistics manager and is measured from the
                // channel join, so it is only meaningful after a join.
                val elapseInt = avContext.statisticsManager.elapsedTsFromJoinChannel
                avContext.avEngineCallback.onFirstRemoteVideoFrame(param2, param1.toInt(), param2.toInt(), elapseInt)
            }

            5022 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_FIRST_IFRAME_ASSEMBLED] -> " + PrintUtils.toString(status, param1, param2)
                        + ", myUid -> " + avContext.mediaSdkState.uid)
                // In this branch param1 carries the remote uid.
                avContext.avEngineCallback.onFirstRemoteVideoDecoded(param1, avContext.statisticsManager.elapsedTsFromJoinChannel)
            }

            6003 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_FIRST_PACKET_RECEIVED] -> " + PrintUtils.toString(status, param1, param2))
                avContext.avEngineCallback.onFirstRemoteVideoPkgReceived(param1)
            }

            // For 6005 the one-argument onVideoStatusChange fills param1 with the local uid before
            // it gets here.
            6005 -> {
                val elapseInt = avContext.statisticsManager.elapsedTsFromJoinChannel
                Log.i(TAG, "OnVideoStatusListener [OP_VIDEO_FIRST_PACKET_SENDED] -> " + PrintUtils.toString(status, param1, param2))
                avContext.avEngineCallback.onFirstLocalVideoPkgSend(elapseInt)
            }
        }
    }

    /**
     * Handles statuses that carry an array. The first-frame, user-list and mic-failure codes read
     * the array in their own way. 18001 and 18003 are ignored, and every other code is cut down to
     * its first two entries and sent to handleStatusParams.
     */
    private fun handleStatusArray(status: Int, params: LongArray?) {
        when (status) {
            5002 -> {
                var uid: Long = 0
                var width = 0L
                var height = 0L
                // With a null array or fewer than three entries, width and height stay 0. The
                // callback still fires with zeros.
                if (null != params) {
                    if (params.size >= 3) {
                        // Index 2 is never read. For [640, 360, 7, 1234] the frame is 640 by 360
                        // with uid 1234. With only three entries the uid stays 0.
                        width = params[0]
                        height = params[1]
                        if (params.size >= 4) {
                            uid = params[3]
                        }
                    }
                }

                val elapseInt = avContext.statisticsManager.elapsedTsFromJoinChannel
                LogUtil.info(
                    "AV_SDK",
                    "OnVideoStatusListener [OP_FIRST_IFRAME_ARRIVE] -> " + PrintUtils.toString(
                        status,
                        *(params ?: longArrayOf())) + ", elapse:" + elapseInt)
                avContext.avEngineCallback.onFirstRemoteVideoFrame(
                    uid,
                    width.toInt(),
                    height.toInt(),
                    elapseInt)
            }

            18002 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_ROOM_USER_LIST] -> " + PrintUtils.toString(status, *(params ?: longArrayOf())))
                // The raw array, even if null, goes to the channel manager, which owns how it is
                // parsed.
                avContext.channelManager.onQueryChannelUserListResult(params)
            }

            18004 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_ENABLE_MIC_FAILED] -> " + PrintUtils.toString(status, *(params ?: longArrayOf())))
                // The mic connector gets the raw array for a failed enable-mic request; the
                // constant 1 matches what the mic-seat listener passes.
                avContext.userMicConnector.onSendClientRoleTimeout(params, 1)
            }

            18005 -> {
                LogUtil.info( TAG, "OnVideoStatusListener [OP_VIDEO_GET_USER_ROOM_LIST_FAILED] -> " + PrintUtils.toString(status, *(params ?: longArrayOf())))
                avContext.channelManager.onQueryChannelUserListTimeout(params)
            }

            18001, 18003 -> {}

            else -> {
                // Missing entries default to 0. For example, a one-entry array [42] becomes param1
                // 42 and param2 0.
                var param1: Long = 0
                var param2: Long = 0
                if (params != null) {
                    if (params.size > 0) {
                        param1 = params[0]
                    }

                    if (params.size > 1) {
                        param2 = params[1]
                    }
                }
                handleStatusParams(status, param1, param2)
            }
        }
    }

    override fun attachRendererView(view: GLSurfaceView?) {
        LogUtil.info( TAG, "VideoService attachRendererView. ")
        videoEngine.setShowView(view)
    }

    /**
     * Copies the bitmap into a new buffer of width times height times 4 bytes, one four-byte pixel
     * each. For 720 by 1280 that is 3,686,400 bytes. If the bitmap holds more bytes than that,
     * copyPixelsToBuffer throws. A null bitmap clears the background instead.
     */
    override fun setBackgroundBitmap(bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap!=null) {
            val pixelBuf = ByteArray(width * height * 4)
            val resBuf = ByteBuffer.wrap(pixelBuf)
            bitmap.copyPixelsToBuffer(resBuf)
            videoEngine.setBackgroundDisplay(pixelBuf, width, height)
        } else {
            videoEngine.clearBackgroundDisplay()
        }
    }

    /**
     * Null listeners are dropped. Nothing in this class removes a listener once it is added.
     */
    override fun addConnectStateListener(listener: AudioStateListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * Binds the engine and registers the mic-seat listener. Engine debug is switched off here, and
     * prepareLiveMode may later switch it back on.
     */
    override fun bindService():Boolean
    {
        LogUtil.info(TAG, "VideoService bindService.")
        videoEngine.bind()
        VideoCrossPlatformApi.instance().setMicSeatChangeListener(micSeatListener)
        videoEngine.enableDebug(false, -1)
        return true
    }
    /**
     * Leaves any PK channel held in the config, even one with sid 0, then pauses capture and
     * returns render mode and orientation to center-crop portrait before unbinding. Resetting
     * started means the next startChannel does a full first join.
     */
    override fun unprepare()
    {
        // The PK channel is read under the config lock; the leave call runs outside the lock.
        val pkChannel: PkChannel? = synchronized(config)
        {
            config.pkChannel
        }
        if (pkChannel != null) {
            videoEngine.leavePKChannel(pkChannel.sid)
        }
        try
        {
            videoEngine.pauseCapture()
            videoEngine.setShowViewRenderMode(YYVideo.RenderMode.CENTER_CROP)
            videoEngine.setDisplayOrientation(YYVideo.Orientation.PORTRAIT)
            videoEngine.unbindForResident()
        }catch (e: Exception) {
            Log.w(TAG, "VideoService unPrepare stop video failed", e)
        }
        started = false
        LogUtil.info(TAG, "VideoService unPrepare")
    }

    /**
     * The join info and preview uid are set before either join path, so both the first join and a
     * rejoin see them. A failed rejoin leaves started true.
     */
    override fun startChannel(info:ChannelInfo3):Boolean
    {
        val bRes: Boolean
        VideoCrossPlatformApi.instance().preSetJoinChannelInfo(VideoChannelInfo(info.uid))
        videoEngine.updatePreviewUid(info.channelRes.uid)
        if (!started)
        {
            bRes = joinFirstTime(info)
            started = bRes
        }
        else
        {
            bRes = rejoinChannel(info)
        }
        LogUtil.info(TAG, "VideoService start suc -> $bRes")
        return bRes
    }

    /**
     * Applies the full engine setup for a live session and must run before startChannel. It
     * registers this object as data and status listener, pushes the stored configs, and sets the
     * role, codecs, rates and network flags. It then sets the resolution type and possibly starts
     * capture depending on broadcaster mode.
     */
    override fun prepareLiveMode()
    {
        if (Constants.DEBUG_ENABLED)
        {
            videoEngine.initLog()
        }
        videoEngine.enableDebug(Constants.DEBUG_ENABLED, if (Constants.DEBUG_ENABLED) 3 else -1)
        videoEngine.setLogHandler(LogHandlers.getLogHandler())
        // Copies the map into two parallel arrays under its lock, so setVideoConfigs cannot change
        // it halfway. For {1=5, 2=0} this sends keys [1,2] and values [5,0]. An empty map sends
        // nothing and leaves earlier engine configs as they are.
        synchronized(configs) {
            val size = configs.size
            if (size > 0) {
                val keys = IntArray(size)
                val values = IntArray(size)
                var i = 0
                for (key in configs.keys) {
                    keys[i] = key
                    values[i] = configs[key]!!
                    i++
                }
                videoEngine.setConfigs(keys, values)
            }
        }
        videoEngine.setAppType(AppType.MultiConference, AppSubType.MultiConferenceParty)
        val  role = if (config.isBroadcaster) PlayerRole.UserInteractive else PlayerRole.User
        videoEngine.setPlayerRole(role)
        YYVideoInterface.setProxy(false, 0, 0.toShort())
        videoEngine.setFixGameOrientation(true)
        videoEngine.enableCamera2API(false)
        videoEngine.initHardwareCodec()
        // The hardware decoder and encoder are disabled when the app config does not declare
        // support for them.
        videoEngine.setHWDocederForceDisable(!avContext.clientConfig.appConfig.mSupportHardwareDecoder)
        videoEngine.setHWEncoderForceDisable(!avContext.clientConfig.appConfig.mSupportHardwareEncoder)
        // These products give a code-rate range of 1000 to 1,000,000 and a start code rate of
        // 400,000, with a start frame rate of 8.
        videoEngine.setCodeRateRange(1000, 1_000_00 * 10)
        videoEngine.setInitCodeRate(1_000_00 * 4)
        videoEngine.setInitFrameRate(8)
        videoEngine.setPeerDecoderCfg(0)
        videoEngine.enableP2pInServer(false)
        videoEngine.enableFecVideo(false)
        videoEngine.enableVideoP2pModify(false)
        videoEngine.enableVideoDataWithAck(false)
        videoEngine.remoteVideoIsClosed(false)
        videoEngine.enableGroup(true)
        videoEngine.setIsCaller(false)
        videoEngine.setCallAccepted(true)
        videoEngine.enableCongestionControl(true)
        videoEngine.enableModifiedCongestionControl(true)
        videoEngine.setPeerSupportNewAlgo(false)
        videoEngine.setPeerSupportLongGop(false)
        videoEngine.enableVideoInterleave(false)
        videoEngine.setCameraIndex(cameraIndex)
        // Hooks the status callbacks to this object. Without this call none of the
        // onVideoStatusChange overloads, and so no connect-state tracking, would run.
        videoEngine.setSdkDataListener(this)
        videoEngine.setVideoStatusListener(this)
        videoEngine.setUid(0)
        videoEngine.setCountry(CountryUtils.getCountryCode(context))
        videoEngine.setOperator(CountryUtils.getMccMnc(context), 1)

        videoEngine.setVideoFrameObserver(frameObserver)
        VideoCrossPlatformApi.instance().setLocalVideoStatsListener(localStatsListener)
        VideoCrossPlatformApi.instance().setVideoRoomStatsListener(roomStatsListener)
        // Broadcasters use the current resolutionType and start capture only if the config allows
        // it. Viewers always get the fixed 360p 9:8 type and no capture.
        if (config.isBroadcaster)
        {
            videoEngine.setConfigResolutionType(resolutionType)
            if (config.captureEnabled)
            {
                videoEngine.resumeCapture()
            }
        }
        else
        {
            videoEngine.setConfigResolutionType(VideoResolutionConfigType.Resolution_1to2_ratio9to8_360p.value)
        }
        LogUtil.info(TAG, "VideoService preapre livemode -> " + config.channelMode + ", isBroadcaster -> " + config.isBroadcaster)
    }

    /**
     * Role 1 makes this client interactive: it applies the configured local mute, sets capture
     * from captureEnabled and turns the live policy off. Any other role unmutes, becomes a plain
     * user, pauses capture and turns the live policy on unless no-delay mode is enabled.
     */
    override fun setClientRole(role:Int)
    {
        LogUtil.info(TAG, "VideoService markClientRole role -> $role")
        if (role == 1) {
            muteLocalVideoStream(config.localVideoMuted)
            videoEngine.setPlayerRole(PlayerRole.UserInteractive)
            if (config.captureEnabled) {
                videoEngine.resumeCapture()
            } else {
                videoEngine.pauseCapture()
            }
            videoEngine.enableMultiConferenceLivePolicy(false)
        } else {
            videoEngine.muteVideo(false)
            videoEngine.setPlayerRole(PlayerRole.User)
            videoEngine.pauseCapture()
            videoEngine.enableMultiConferenceLivePolicy(!avContext.clientConfig.appConfig.mEnableNoDelayMode)
        }
    }

    /**
     * Sets the PK join time and live type, takes the interactive role with seat -1, then joins the
     * PK channel. info.sid is also passed cut down to Int.
     */
    override fun startPk(info:ChannelInfo2)
    {
        LogUtil.info(TAG, "VideoService startPk pkSid -> " + info.sid + ", pkUid -> " + info.uid)
        videoEngine.setJoinPKChannelTs(info.msInfo.extraLongB)
        videoEngine.setLiveType(0x0)
        videoEngine.setPlayerRoleAndSeatId(PlayerRole.UserInteractive, -1)
        videoEngine.joinPKChannel(info.sid,info.uid,
                    info.msInfo.timestamp,
                    info.msInfo.cookie,
                    EntityTransverter.toIpInfoList(info.msInfo.videoProxyInfos),
                    null, info.sid.toInt(), 0)
    }

    /**
     * Leaves only when a PK channel is stored with a non-zero sid; otherwise it does nothing.
     */
    override fun stopPk()
    {
        val pkChannel: PkChannel? = synchronized(config)
        {
            config.pkChannel
        }
        if ((pkChannel != null) && (pkChannel.sid != 0L))
        {
            LogUtil.info(TAG, "VideoService stopPk pkSid -> " + pkChannel.sid)
            videoEngine.leavePKChannel(pkChannel.sid)
        }
    }

    override fun sendMediaSideInfo(data:ByteBuffer)
    {
        videoEngine.sendMediaSideInfo(data)
    }

    /**
     * Wraps the callback in an adapter that holds it weakly, so the caller must keep its own
     * strong reference or side data stops arriving. Null clears the engine callback.
     */
    override fun setBigoMediaSideCallback(callback: BigoMediaSideCallback?) {
        LogUtil.info(TAG, "setBigoMediaSideCallback")
        val adapter = if (callback != null) {
            MediaSideCallbackAdapter(callback)
        } else {
            null
        }
        videoEngine.setMediaSideCallback(adapter)
    }

    /**
     * Uses the same engine setter as setBigoMediaSideCallback, wrapping the metadata callback in
     * its own weak adapter.
     */
    override fun setMetadataObserver(callback: OnMetadataCallback?) {
        LogUtil.info(TAG, "setMetadataObserver")
        val adapter = if (callback != null) {
            MetadataCallbackAdapter(callback)
        } else {
            null
        }
        videoEngine.setMediaSideCallback(adapter)
    }

    /**
     * Unlike the other overloads, this one handles the status on the calling thread without
     * posting. For 6005 it supplies the local uid as param1, which handleStatusParams needs for
     * its first-sent-packet report.
     */
    override fun onVideoStatusChange(s: Int)
    {
        LogUtil.info(TAG, "VideoService onStatusChange -> status($s)")
        if (6005 == s)
        {
            handleStatusParams(s, avContext.mediaSdkState.uid, 0)
        }
        else
        {
            handleStatusParams(s, 0, 0)
        }
    }

    override fun onVideoStatusChange(s:Int ,param1:Long)
    {
        LogUtil.info(TAG, "VideoService onStatusChange -> status($s) param($param1)")
        MainThreadHandler.getInstance().post( object : Runnable {
            override fun run() {
                handleStatusParams(s, param1, 0)
            }
        })
    }

    override fun onVideoStatusChange(s:Int ,param1:Long ,param2:Long)
    {
        LogUtil.info(TAG, "VideoService onStatusChange -> status($s) param($param1) param2($param2)")
        MainThreadHandler.getInstance().post( object : Runnable {
            override fun run() {
                handleStatusParams(s, param1, param2)
            }
        })
    }

    /**
     * These two overloads only log; their data reaches no other method.
     */
    override fun onVideoStatusChange(s:Int ,infos:MutableList<IPInfo>?,timestamp:Long ,sid:Long,cookie:ByteArray?,sidTimestamp:Int, appId: Int)
    {
        LogUtil.info(TAG,   "VideoService onStatusChange -> status($s) timestamp($timestamp) " +
                "sid($sid) mediaType($sidTimestamp)")
    }

    override fun onVideoStatusChange(s:Int, uid:Long, timestamp:Long, ver: Short)
    {
        LogUtil.info(TAG, "VideoService onStatusChange -> status($s) uid($uid) sid($timestamp) resCode($ver)")
    }

    /**
     * The array is logged right away, but the work is posted to the main thread, so
     * handleStatusArray always runs there.
     */
    override fun onVideoStatusChange(s:Int, params:LongArray?)
    {
        LogUtil.info(TAG, "VideoService onStatusChange -> status($s) params" + PrintUtils.toString(*(params ?: longArrayOf())))
        MainThreadHandler.getInstance().post(object : Runnable {

            override fun run() {
                handleStatusArray(s, params)
            }
        })
    }

    /**
     * Does nothing unless a first join succeeded. It leaves any PK channel with a non-zero sid,
     * turns beauty off, marks the state disconnected and selects the front camera for next time,
     * or the back camera if there is no front one. started is not reset, so the next startChannel
     * rejoins.
     */
    override fun leaveChannel()
    {
        LogUtil.info(TAG, "VideoService stop mStarted -> $started")
        if (!started) {
            return
        }

        val pkChannel: PkChannel? = synchronized(config)
        {
            config.pkChannel
        }
        if ((pkChannel != null) && (pkChannel.sid != 0L)) {
            videoEngine.leavePKChannel(pkChannel.sid)
        }

        videoEngine.EnableFaceBeautify(false)
        connectState = LiveConnectState.VS_DISCONNECTED
        CameraIndex.refreshIndexes()
        // refreshIndexes runs before the front index is read, so a camera that was plugged in or
        // removed is seen.
        cameraIndex = if (CameraIndex.frontIndex != -1) {
            CameraIndex.refreshIndexes()
            CameraIndex.frontIndex
        } else {
            CameraIndex.refreshIndexes()
            CameraIndex.backIndex
        }
        videoEngine.clearBlackFrameStat()
        videoEngine.leaveChannel()
    }

    /**
     * Passes a reget answer to the engine only when it has an address list and a non-zero sid;
     * otherwise the request is dropped.
     */
    override fun onRegetChannelRes(sid: Long, ipinfoList: List<IpInfo>?) {
        LogUtil.info( TAG, "VideoService onRegetChannelRes sid -> $sid")
        if ((ipinfoList != null) && (sid != 0L)) {
            videoEngine.handleReget(EntityTransverter.toIpInfoList(ipinfoList), sid,0)
        }
    }

    override fun queryChannelUsers(videoChannel: Long, pageIdx: Int)
    {
        LogUtil.info(TAG, "queryChannelUserList: $videoChannel,pageIdx: $pageIdx")
        videoEngine.getRoomUserList(videoChannel, pageIdx)
    }

    override fun setRoomPrioUserList(sid: Long, uids: LongArray)
    {
        videoEngine.setRoomPrioUserList(sid, uids)
    }

    /**
     * Uses the extra info stored for this uid, or an empty string when there is none, so the
     * engine never gets null.
     */
    override fun sendClientRole(uid: Long, enable: Boolean, micNum: Int, preciseLogEnabled: Boolean, sidTimestamp: Int) {
        var saveExtraInfo = ChannelManager.sChannelExtraInfos[uid]
        if (saveExtraInfo == null) {
            saveExtraInfo = ""
        }
        LogUtil.info(TAG, "enableMic: $uid,enable: $enable,micNum: $micNum,extraInfo: $saveExtraInfo")
        videoEngine.enableMic(uid, enable, micNum, saveExtraInfo, preciseLogEnabled, sidTimestamp)
    }

    override fun setAppId(appId: Int) {
        videoEngine.setAppId(appId)
    }

    override fun setStatId(subId: Int) {
        videoEngine.setStatId(subId)
    }

    override fun getVideoPlaySmoothStatus(): Boolean
    {
        return videoEngine.videoPlaySmoothStatus
    }

    override fun setSmoothStatusListener(listener: VideoPlaySmoothStatusListener?)
    {
        videoEngine.setOnVideoPlaySmoothStatusListener(listener)
    }

    /**
     * Replaces all stored configs under the map's lock; the values reach the engine at the next
     * prepareLiveMode. A null map throws, because of the non-null assertion.
     */
    override fun setVideoConfigs(kv: Map<Int, Int>?)
    {
        synchronized(configs)
        {
            configs.clear()
            configs.putAll(kv!!)
        }
    }

    /**
     * A null options object removes the watermark. Otherwise the URL and rectangle are passed
     * through. Both paths return the engine's result code.
     */
    override fun updateWatermark(options: WatermarkOptions?): Int {
        if (options == null) {
            return videoEngine.removeWaterMark()
        }
        return videoEngine.addWatermark(options.watermarkUrl, options.x,
            options.y, options.width, options.height)
    }

    override fun setViewRenderMode(mode: Int) {
        videoEngine.setShowViewRenderMode(YYVideo.RenderMode.valueOf(mode))
    }

    /**
     * Toggles between the front and back camera indexes. For example, with front 1 and back 0 and
     * the current index 1, it switches to 0. If the current index is not the front one, it goes to
     * the front. A target of -1 means that camera is missing, so the current index is kept.
     */
    override fun switchCamera()
    {
        val preCameraIndex = cameraIndex
        CameraIndex.refreshIndexes()
        val newCameraIndex = if (preCameraIndex == CameraIndex.frontIndex) {
            CameraIndex.refreshIndexes()
            CameraIndex.backIndex
        } else {
            CameraIndex.refreshIndexes()
            CameraIndex.frontIndex
        }
        if (newCameraIndex != -1) {
            cameraIndex = newCameraIndex
            videoEngine.switchCamera(newCameraIndex)
            LogUtil.info(TAG, "VideoService switchCamera -> $cameraIndex")
        } else {
            Log.e(TAG, "VideoService get swtich camera idx error, maybe there is only one camera")
        }
    }

    /**
     * Capture resumes only when the config allows it; stopPreview pauses without checking.
     */
    override fun startPreview() {
        LogUtil.info(TAG, "VideoService startPreview")
        if (config.captureEnabled) {
            videoEngine.resumeCapture()
        }
    }

    override fun stopPreview() {
        LogUtil.info(TAG, "VideoService stopPreview. ")
        videoEngine.pauseCapture()
    }

    /**
     * Compares the stored index with a freshly refreshed front index, so the answer follows device
     * changes.
     */
    override fun isFrontCamera(): Boolean {
        val preCameraIndex = cameraIndex
        CameraIndex.refreshIndexes()
        return preCameraIndex == CameraIndex.frontIndex
    }

    override fun enableBeautyMode(enabled: Boolean) {
        videoEngine.EnableFaceBeautify(enabled)
    }

    override fun setBeautifyStrength(strength: Int) {
        videoEngine.setBeautifyStrength(strength)
    }

    /**
     * The other facelift level is sent as stored, so setting thin face alone keeps the current eye
     * level.
     */
    override fun setBeautifyThinFace(strength: Int) {
        faceThin = strength
        videoEngine.setFaceliftLevel(faceThin, eyeEnlarge)
    }

    override fun setBeautifyBigEye(strength: Int) {
        eyeEnlarge = strength
        videoEngine.setFaceliftLevel(faceThin, eyeEnlarge)
    }

    override fun setBeautifySkinWhite(name: String?, strength: Int)
    {
        videoEngine.setWhitenProgress(name, strength)
    }

    /**
     * A null or empty path unloads the current sticker; any other path loads it.
     */
    override fun setSticker(path: String?) {
        if (path.isNullOrEmpty()) videoEngine.unloadMaterial() else videoEngine.loadStickerMaterial(path)
    }

    override fun setBeautifyFilter(name: String?, strength: Int) {
        videoEngine.setFilterProgress(name, strength)
    }

    /**
     * The three UDP port methods do nothing, and getGlobalRecvUdpPortMap returns a new empty map
     * on every call.
     */
    override fun insertGlobalRecvUdpPort(index: Int, port: Long) {
    }

    override fun eraseGlobalRecvUdpPort(index: Int) {
    }

    override fun clearGlobalRecvUdpPortMap() {
    }

    override fun getGlobalRecvUdpPortMap(): Map<Int, Long> {
        return HashMap()
    }

    override fun getFaceNum() {
        videoEngine.getFaceNum()
    }

    /**
     * A null callback is ignored and never reaches the engine.
     */
    override fun setFaceNumCallback(callback: FaceNumCallback?) {
        if (callback != null) {
            videoEngine.setFaceNumCallback(callback)
        }
    }

    override fun isVideoMuted(): Boolean
    {
        return videoEngine.isVideoMuted()
    }

    /**
     * Forwards only when frameRates has at least one entry; the other arrays are passed as given,
     * nulls included.
     */
    override fun setVideoRateArrays(frameRates: IntArray?, frameRateInternals: IntArray?,
                                    stateCount: IntArray?, codeRates: IntArray?, width: IntArray?,
                                    height: IntArray?, levels: IntArray?)
    {
        if (frameRates != null && frameRates.size > 0) {
            videoEngine.setVideoInfoList2(frameRates,
                frameRateInternals, stateCount, codeRates, width, height, levels)
        }
    }

    /**
     * Rebuilds seatUids, gives the engine an interactive-user map keyed by seat, and re-applies
     * the current resolutionType. Render infos that the converter turns into null are left out of
     * the map but still appear in seatUids.
     */
    override fun setupVideoRenderInfo(@NonNull renderInfos:Map<Int,VideoRenderInfo>,width:Short,height:Short)
    {
        val stringBuilder = StringBuilder()
        // seatUids is rebuilt on every call. dumpState uses it to tell the local seat from
        // the remote ones.
        seatUids.clear()
        stringBuilder.append("setupVideoRenderInfo: w -> ").append(width).append(" h -> ").append(height).append(" size -> ").append(renderInfos.size).append("\n")
        for (e in renderInfos.entries) {
            stringBuilder.append("seat: ").append(e.key).append(",canvas: ").append(e.value).append("\n")
            seatUids[e.key] = e.value.uid
        }
        LogUtil.info(TAG, stringBuilder.toString())

        val infoMap = mutableMapOf<Int, InteractiveUserInfo?>()
        for (e in renderInfos.entries)
        {
            if(EntityTransverter.toInteractiveUserInfo(e.value)!=null)
            {
                infoMap[e.key] = EntityTransverter.toInteractiveUserInfo(e.value)
            }
        }
        videoEngine.setInteractiveUids(infoMap, width, height, 0)

        // micCount and videoMicCount only go to the log; the resolution type sent is always
        // resolutionType.
        val micCount = avContext.getChannelManager().getChannelUser().size
        val videoMicCount = infoMap.size
        val curType= resolutionType
        LogUtil.info(TAG, "updateVideoRate micCount -> " + micCount + ", videoMicCount -> "
                + videoMicCount + ", type -> " + curType)
        videoEngine.setConfigResolutionType(curType)
    }

    /**
     * Clamps the requested resolution type: anything below defaultResolution or at or above
     * Resolution_num falls back to the default. For example, with a default of 3 and
     * Resolution_num 10, a request of 12 becomes 3. On a low-end device the default is then forced
     * to the 540p type. The result becomes resolutionType for later calls as well.
     */
    override fun setAllVideoMaxEncodeParams(resolution: Int, frameRate: Int) {
        var newResolution = resolution
        if (resolution < defaultResolution || resolution >= VideoResolutionConfigType.Resolution_num.value) {
            newResolution = defaultResolution
        }
        if (newResolution == defaultResolution && isLowEndDevice()) {
            newResolution = VideoResolutionConfigType.Resolution_1User_540p.value
        }
        resolutionType = newResolution
        videoEngine.setVideoMaxEncodeParams(newResolution, frameRate)
        videoEngine.setConfigResolutionType(resolutionType, true)
    }

    override fun setDrawFrameCallback(callback: BigoBeautifyDrawFrameCallback?) {
    }

    override fun enableCustomVideoCapture(enabled: Boolean) {
        videoEngine.enableCustomVideoCapture(enabled)
    }

    override fun setCustomVideoCapture(enabled: Boolean) {
        videoEngine.setCustomVideoCapture(enabled)
    }

    override fun sendCustomVideoTexture(
        textureId: Int,
        width: Int,
        height: Int,
        angle: Int,
        mirrored: Boolean,
        timestamp: Double
    ) {
        videoEngine.sendCustomVideoCaptureTextureData(textureId, width, height, angle, mirrored, timestamp)
    }

    override fun sendCustomVideoDraw(
        data: ByteBuffer?,
        pixelFormat: Int,
        videoFrameParam: AestronVideoFrameParam?,
        timestamp: Double
    ): Int {
        return videoEngine.sendCustomVideoCaptureDrawData(data, pixelFormat, videoFrameParam, timestamp)
    }

    override fun onDrawFrame(data: ByteArray?, format: Int, width: Int, height: Int, angle: Int)
    {

    }

    /**
     * Mutes both the engine's video and the outgoing local stream, so one flag controls both.
     */
    override fun muteLocalVideoStream(enabled: Boolean) {
        videoEngine.muteVideo(enabled)
        videoEngine.muteLocalVideoStream(enabled)
    }

    override fun muteAllRemoteVideoStreams(enabled: Boolean) {
        videoEngine.muteAllRemoteVideoStreams(enabled)
    }

    override fun setDefaultMuteAllRemoteVideoStreams(enabled: Boolean) {
        LogUtil.info(TAG, "VideoService setDefaultMuteAllRemoteVideoStreams muted -> $enabled")
        videoEngine.setDefaultMuteAllRemoteVideoStreams(enabled)
    }

    override fun muteRemoteVideoStream(uid: Long, muted: Boolean) {
        LogUtil.info( TAG, "VideoService muteRemoteVideoStream uid -> $uid, muted -> $muted")
        videoEngine.muteRemoteVideoStream(uid, muted)
    }

    override fun setupLocalView(uid: Long, view: GLSurfaceView?, renderMode: Int) {
        videoEngine.setupLocalView(uid, view, renderMode)
    }

    override fun setupRemoteView(uid: Long, view: GLSurfaceView?, renderMode: Int) {
        videoEngine.setupRemoteView(uid, view, renderMode)
    }

    override fun getVideoData(statsType: Int, uid: Long) : ByteArray {
        return videoEngine.getVideoStatsEventsData(statsType, uid)
    }

    override fun enableVenusEngine(path: String?) {
        videoEngine.enableVenusEngine(path, "")
    }

    /**
     * Mode 1 turns front-camera mirroring on and mode 2 turns it off; any other mode changes
     * nothing.
     */
    override fun setLocalVideoMirrorMode(mode:Int)
    {
        LogUtil.info(TAG, "VideoService setLocalVideoMirrorMode mode -> $mode")
        if(mode==1)
        {
            videoEngine.enableFrontCameraMirrorImage(true)
        }
        else if(mode==2)
        {
            videoEngine.enableFrontCameraMirrorImage(false)
        }
    }

    /**
     * The orientation is applied together with the current resolutionType, so a later
     * setAllVideoMaxEncodeParams does not re-send it.
     */
    override fun setLocalVideoOrientation(orientation: AestronOrientation?) {
        Log.i(TAG, "VideoService setLocalVideoOrientation orientation -> $orientation")
        videoEngine.setVideoCaptureOrientation(resolutionType, orientation);
    }

    override fun setCameraTorchOn(isOn: Boolean) {
        videoEngine.enableTorch(isOn)
    }

    override fun clearRenderView() {
        videoEngine.clearRenderData()
    }

    override fun snapshot(channelId: Int, stream: OutputStream?): Boolean {
        return videoEngine.snapshot(channelId, stream)
    }

    override fun getBlackFrameRatio(): Float {
        return videoEngine.blackFrameRatio()
    }

    override fun clearFirstFrameFlag(uid: Long) {
        videoEngine.clearFirstVideoFrameFlag(uid)
    }

    override fun isInChannel(): Boolean {
        return VideoCrossPlatformApi.instance().inChannel()
    }

    override fun isCameraTorchSupported(): Boolean {
        return videoEngine.cameraSupportTorch()
    }

    /**
     * Builds a text report of engine statistics. For each seat in seatUids, a uid other than the
     * local one adds a remote decode line, and the local uid adds capture and encode lines. Only
     * the local branch samples encodeStats and captureStats, so their frame rates stay 0 until
     * dumpState has run twice at least one second apart while the local uid holds a seat.
     */
    override fun dumpState(): String
    {
        val builder = StringBuilder()
        val playStrBuilder = StringBuilder()
        val captureEncodeStrBuilder = StringBuilder()
        val videoConfigStrBuilder = StringBuilder()
        val cbItemStrBuilder = StringBuilder()

        var renderUid: Long = 0
        var codecType = -1
        var deccodeType = -1

        // The local uid from the media SDK state separates the local seat from the remote seats.
        renderUid = avContext.mediaSdkState.uid

        for (e in seatUids.entries)
        {
            if (renderUid != e.value) {
                deccodeType = videoEngine.deccodeType
                videoEngine.getPlayFrameRate(e.value)
                playStrBuilder.append("Mic").append(e.key).append(" , ")
                    .append(e.value).append("\n")
                    .append("decWidth: ").append(videoEngine.remoteWidth)
                    .append(" decHieght: ").append(videoEngine.remoteHeight)
                    .append(" PlayFrameRate: ").append(videoEngine.getPlayFrameRate(e.value)).append("\n")
            } else {
                codecType = videoEngine.codecType
                encodeStats.update(videoEngine.encodeCount.toInt())
                captureStats.update(videoEngine.cameraCapCount.toInt())

                captureEncodeStrBuilder.append("captureWidth: ")
                    .append(videoEngine.cameraOpenWidth)
                    .append(" captureHeight: ").append(videoEngine.cameraOpenHeight).append("\n")
                    .append("encodeWidth: ").append(videoEngine.encodeWidth)
                    .append(" encodeHieght: ").append(videoEngine.encodeHeight).append("\n")
                    .append("codeRate: ").append(videoEngine.codeRate)
                    .append(" CodecType: ").append(videoEngine.codecType).append(" FrameRate: ")
                    .append(videoEngine.frameRate).append("\n")
                    .append("captureFrameRate: ").append(captureStats.fps.toInt())
                    .append(" encodeFrameRate: ").append(encodeStats.fps.toInt()).append("\n")
                    .append("encodeCount: ").append(videoEngine.encodeCount).append("\n")
            }
        }

        // Codec lines appear only when a matching seat was found. The -1 starting values mean none
        // was, and the line is then omitted.
        val codec = if (codecType != -1) "codecType: $codecType" + "\n" else ""
        cbItemStrBuilder.append(codec)
        val decodecode = if (deccodeType != -1) "decodecType: $deccodeType" + "\n" else ""
        cbItemStrBuilder.append(decodecode)

        if (configs.isNotEmpty())
        {
            videoConfigStrBuilder.append("VideoConfig: ")
            for (e in configs.entries)
            {
                videoConfigStrBuilder.append(e.key).append('-').append(e.value).append("  ")
            }
            videoConfigStrBuilder.append("\n")
        }
        builder.append("----------Video statistics----------\n")
            .append("VideoDataFlow: ")
            .append("read ").append(videoEngine.readCodeRate).append(" kbps, ")
            .append("write ").append(videoEngine.writeCodeRate).append(" kbps ")
            .append("rtt: ").append(videoEngine.rtt).append("\n")
            .append("LossPkgCount: ").append(videoEngine.lossPackageCount).append(" LossRate: ")
            .append(videoEngine.lossRate).append("\n")
            .append(captureEncodeStrBuilder.toString()).append("video bandwidth: ")
            .append(videoEngine.bandwidth).append("\n")
            .append("remote width: ").append(videoEngine.remoteWidth)
            .append(" remote height: ").append(videoEngine.remoteHeight).append("\n")
            .append("send Byte: ").append(videoEngine.bytesSend).append(" recv byte: ")
            .append(videoEngine.bytesRecv).append("\n")
            .append("loss rate: ").append(videoEngine.lossRate).append(" loss rate count: ")
            .append(videoEngine.lossPackageCount).append("\n")
            .append("playFrameRate: ").append(videoEngine.getPlayFrameRate(renderUid)).append("\n")
            .append("EncodeOutputDelayed: ").append(videoEngine.mEncodeOutputDelayed).append(" DecodeOutputDelayed: ").append(videoEngine.mDecodeOutputDelayed).append("\n")
            .append("EncodeASMDisabled: ").append(videoEngine.mEncodeASMDisabled).append("\n")
            .append("DecoderConfig: ").append(videoEngine.getDecoderConfig()).append("\n")
            .append("socketType: ").append(videoEngine.getSocketType()).append("\n")
            .append(playStrBuilder.toString())
            .append(cbItemStrBuilder.toString())
            .append(videoConfigStrBuilder.toString())
        return builder.toString()
    }

    /**
     * Returns only the read and write code rates, as a new map on each call.
     */
    override fun getStateMap(): Map<String, Any>? {
        val statsMap = HashMap<String, Any>()
        statsMap["videoReadKbps"] = videoEngine.readCodeRate
        statsMap["videoWriteKbps"] = videoEngine.writeCodeRate
        return statsMap
    }

    /**
     * Holds the metadata callback weakly. Once the caller's callback is collected, incoming side
     * info is silently dropped.
     */
    class MetadataCallbackAdapter(callback: OnMetadataCallback?) : YYVideo.IMediaSideCallback
    {
        var callbackRef: WeakReference<OnMetadataCallback?>? = null

        init {
            callbackRef = WeakReference(callback)
        }

        override fun onRecvMediaSideInfo(uid: Long, data: ByteBuffer?, length: Int) {
            if (callbackRef!!.get() != null)
            {
                callbackRef!!.get()!!.onMetadataInfo(uid, data, length)
            }
        }
    }

    /**
     * Same weak-reference forwarding as MetadataCallbackAdapter, but for the media-side callback
     * type.
     */
    class MediaSideCallbackAdapter(callback: BigoMediaSideCallback?) : YYVideo.IMediaSideCallback {

        var callbackRef: WeakReference<BigoMediaSideCallback?>? = null

        init {
            callbackRef = WeakReference(callback)
        }

        override fun onRecvMediaSideInfo(uid: Long, data: ByteBuffer?, length: Int)
        {
            if (callbackRef!!.get() != null)
            {
                callbackRef!!.get()!!.onRecvMediaSideInfo(uid, data, length)
            }
        }
    }

    // Computes frames per second from a growing frame counter, sampled at least one second apart
    class FrameRateCounter {
        var fps = 0.0
        var lastTime = 0L
        var lastCount = 0

        /**
         * The first call, or any count lower than the last, only records a baseline. Later calls
         * update fps once at least 1000 ms have passed. For example, count 100 at 0 ms and 145 at
         * 1500 ms gives 45 / 1.5 = 30 fps, while a call at 500 ms changes nothing.
         */
        fun update(count: Int) {
            val now = SystemClock.uptimeMillis()
            if (lastTime == 0L || lastCount > count) {
                lastTime = now
                lastCount = count
            } else {
                val span = now - lastTime
                if (span >= 1000) {
                    // Dividing by the real span, not by a fixed second, keeps the rate right when
                    // samples are late.
                    fps = (count - lastCount) / (span / 1000.0)
                    lastTime = now
                    lastCount = count
                }
            }
        }
    }
}
