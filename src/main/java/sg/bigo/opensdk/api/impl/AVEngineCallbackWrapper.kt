/*
 * Relays media-engine callbacks to every registered IAVEngineCallback and, for many of them,
 * reports a statistics event through the context's statistics manager. Most overrides follow the
 * same path: log the arguments, dispatch to the handler list on the application looper's thread,
 * then build an SdkEvent with a numeric id and named fields and pass it to notifyEvent. The
 * handler list is the shared state. Registration and most dispatch go through
 * runOnApplicationThread, while onCaptureVideoFrame dispatches directly on the calling thread.
 * Per-uid report counters kept in the statistics manager let repeated first-packet, first-frame
 * and first-decode events carry how many times they have been seen.
 */
package sg.bigo.opensdk.api.impl

import android.os.Handler
import android.os.Looper

import com.ralbevan.mobile.mediasdk.AudioStats
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState
import com.ralbevan.mobile.mediasdk.LocalAudioStats
import com.ralbevan.mobile.videosdk.LocalVideoStats
import com.ralbevan.mobile.videosdk.VideoStats

import java.util.Collections

import sg.bigo.opensdk.api.IAVEngineCallback
import sg.bigo.opensdk.api.IAVEngineCallbackEx
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.utils.Log

import app.log.LogUtil
import app.event.Event
import app.event.SdkEvent
import app.audio2.AudioVolumeInfo

/**
 * Built from the AVContext whose statisticsManager and mediaSdkState are read on every report, and
 * from the looper that decides which thread handlers are called on. The class is open, so a
 * subclass may override single callbacks and keep the rest of the relaying.
 */
open class AVEngineCallbackWrapper(private val mAVContext: AVContext, looper: Looper) :
    IAVEngineCallbackEx() {
    /**
     * Bound to the looper passed to the constructor. runOnApplicationThread compares the current
     * looper against this handler's looper to choose between running inline and posting.
     */
    private val mApplicationHandler: Handler
    /**
     * A synchronized list, but the for-loops iterate it without holding its lock. Keeping all
     * adds, removes and iteration on the application thread (via runOnApplicationThread) is what
     * keeps iteration consistent; onCaptureVideoFrame does not follow this rule and iterates a copy
     * taken under the list's lock instead.
     */
    private var mCallbacks: MutableList<IAVEngineCallback?> =
        Collections.synchronizedList(ArrayList())

    init {
        mApplicationHandler = Handler(looper)
    }

    /**
     * Runs r synchronously when the caller is already on the handler's looper, otherwise queues
     * it. From an engine thread, handlers therefore run later, after the engine call has returned,
     * in the order the tasks were posted. On the looper thread itself there is no delay, so an
     * addHandler made there takes effect before the next statement.
     */
    private fun runOnApplicationThread(r: Runnable) {
        if (Looper.myLooper() == mApplicationHandler.looper) {
            r.run()
        } else {
            mApplicationHandler.post(r)
        }
    }

    // Increments and returns how many times the event was reported for this uid.
    private fun getReportCount(uid: Long, eventId: Short): Int {
        // Counters live in statManager.statCounters, keyed first by uid and then by event id. They
        // are shared with every other user of that statistics manager and persist between calls.
        val statManager = mAVContext.statisticsManager.statManager
        // The inner map for a uid is created lazily on the first report for that uid.
        if (statManager.statCounters[uid] == null) {
            statManager.statCounters[uid] = LinkedHashMap()
        }
        val map = statManager.statCounters[uid]
        val mapData = map?.get(eventId)
        // Example: the first report of an event for uid 42 stores and returns 1, and the next
        // report of the same event for uid 42 returns 2. A different event id for uid 42 starts
        // again at 1.
        val count = if (mapData != null) mapData + 1 else 1
        statManager.statCounters[uid]?.put(eventId, count)
        return count
    }

    /**
     * The contains check uses equals, so a handler already in the list is not added twice and is
     * called once per event; null is accepted once in the same way. The work runs on the
     * application thread, so it is serialized with the dispatch loops that also run there.
     */
    fun addHandler(l: IAVEngineCallback?) {
        runOnApplicationThread {
            if (!mCallbacks.contains(l)) {
                mCallbacks.add(l)
            }
        }
    }

    /**
     * Since addHandler rejects duplicates, at most one entry matches, and an unknown handler
     * leaves the list unchanged. Called from another thread, removal waits for the posted task, so
     * events queued ahead of it still reach the handler.
     */
    fun removeHandler(l: IAVEngineCallback?) {
        runOnApplicationThread { mCallbacks.remove(l) }
    }

    /**
     * Handlers are posted, but the statistics event is built and sent at once on the calling
     * thread. When called off the looper, the report may therefore go out before any handler has
     * seen the error.
     */
    override fun onError(err: Int) {
        LogUtil.info(TAG, "onError: $err")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onError(err)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(0)
        ev.put("errCode", err.toInt())
        statisticsManager.notifyEvent(ev)
    }

    override fun onClientRoleChanged(oldRole: Int, newRole: Int, removedUser: ChannelMicUser?) {
        LogUtil.info(TAG, "onClientRoleChanged: oldRole $oldRole newRole $newRole")
        // Here the role-change event is built inside the posted task, so it is sent on the
        // application thread and only after every handler has run.
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onClientRoleChanged(oldRole, newRole, removedUser)
            }
            val statisticsManager = mAVContext.statisticsManager
            val ev: Event = SdkEvent(22)
            ev.put("oldRole", oldRole)
            ev.put("newRole", newRole)
            statisticsManager.notifyEvent(ev)
        }
    }

    override fun onUserJoined(user: ChannelMicUser, elapsedTime: Int) {
        LogUtil.info(
            TAG, "markOnUserJoined: uid " + user.uid + " elapsed "
                    + elapsedTime + ", user.micNum : " + user.micNum
                    + ", , user.videoMuted : " + user.videoMuted
                    + ", user.audioMuted : " + user.audioMuted
        )
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onUserJoined(user, elapsedTime)
            }
        }
        // The user fields are read on the calling thread when the report is built, not when the
        // posted handlers run.
        val statisticsManager = mAVContext.statisticsManager
        val sid = user.sid
        val uid = user.uid
        val joinTime = user.timestamp
        val micNum = user.micNum
        val videoMuted = user.videoMuted
        val audioMuted = user.audioMuted
        val ev: Event = SdkEvent(1)
        ev.put("sid", sid)
        ev.put("uid", uid)
        ev.put("timestamp", joinTime)
        ev.put("elapsed", elapsedTime)
        // micNum is narrowed to Short by keeping its low 16 bits; for example 70000 becomes 4464.
        ev.put("num", micNum.toInt().toShort())
        ev.put("vmuted", videoMuted)
        ev.put("amuted", audioMuted)
        statisticsManager.notifyEvent(ev)
    }

    override fun onUserOffline(user: ChannelMicUser, reason: Int) {
        LogUtil.info(
            TAG, "markOnUserOffline: uid " + user.uid + " reason "
                    + reason + ", user.micNum : " + user.micNum
                    + ", , user.videoMuted : " + user.videoMuted
                    + ", user.audioMuted : " + user.audioMuted
        )
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onUserOffline(user, reason)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val sid = user.sid
        val uid = user.uid
        val joinTime = user.timestamp
        val micNum = user.micNum
        val videoMuted = user.videoMuted
        val audioMuted = user.audioMuted
        // Carries the same fields as the join event, except that reason takes the place of
        // elapsed. timestamp is still read from user.timestamp.
        val ev: Event = SdkEvent(2)
        ev.put("sid", sid)
        ev.put("uid", uid)
        ev.put("timestamp", joinTime)
        ev.put("reason", reason)
        ev.put("num", micNum.toInt().toShort())
        ev.put("vmuted", videoMuted)
        ev.put("amuted", audioMuted)
        statisticsManager.notifyEvent(ev)
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        LogUtil.info(TAG, "onConnectionStateChanged: state $state reason $reason")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onConnectionStateChanged(state, reason)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(3)
        ev.put("state", state)
        ev.put("reason", reason)
        statisticsManager.notifyEvent(ev)
    }

    override fun onTokenPrivilegeWillExpire(token: String?) {
        Log.w(TAG, "onTokenPrivilegeWillExpire")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onTokenPrivilegeWillExpire(token)
            }
        }
        // The event carries no fields; its id alone identifies it.
        mAVContext.statisticsManager
            .notifyEvent(SdkEvent(4))
    }

    override fun onRequestToken() {
        LogUtil.info(TAG, "onRequestToken: ")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onRequestToken()
            }
        }
        mAVContext.statisticsManager
            .notifyEvent(SdkEvent(5))
    }

    /**
     * Forwarded to handlers only; no statistics event is produced.
     */
    override fun onMicrophoneEnabled(enabled: Boolean) {
        LogUtil.info(TAG, "onMicrophoneEnabled: enabled $enabled")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onMicrophoneEnabled(enabled)
            }
        }
    }

    override fun onAudioMixingStateChanged(state: Int, param: Int) {
        // Logging is skipped for state 715 only. Handlers still receive every state, including
        // that one.
        if (715 != state) {
            LogUtil.info(TAG, "onAudioMixingStateChanged state: $state errorCode :$param")
        }
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onAudioMixingStateChanged(state, param)
            }
        }
    }

    override fun onAudioEffectStateChange(state: Int, soundID: Int, value: Int) {
        if (715 != state) {
            Log.d(TAG,"onAudioEffectStateChange() called with: state = [$state], soundID = [$soundID], value = [$value]")
        }
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onAudioEffectStateChange(soundID, state, value)
            }
        }
    }

    override fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {
        runOnApplicationThread {
            var micUidArray: LongArray? = null
            var volumeArray: IntArray? = null
            var vadArray: IntArray? = null
            var channelIdArray: Array<String?>? = null
            // With null or empty speakers all four arrays stay null, so handlers receive nulls
            // rather than empty arrays; totalVolume is still passed.
            if (speakers != null && speakers.size > 0) {
                micUidArray = LongArray(speakers.size)
                volumeArray = IntArray(speakers.size)
                vadArray = IntArray(speakers.size)
                channelIdArray = arrayOfNulls(speakers.size)
                // Index i of each array describes speakers[i]. For example, two speakers with uids
                // 5 and 9 give micUidArray [5, 9], with their volumes, vad values and channel ids
                // in the same order.
                for (i in speakers.indices) {
                    micUidArray[i] = speakers[i].uid
                    volumeArray[i] = speakers[i].volume
                    vadArray[i] = speakers[i].vad
                    channelIdArray[i] = speakers[i].channelId
                }
            }
            // Each handler receives the flattened arrays first and then the original speakers
            // array, so both overloads fire for one handler before the loop moves to the next.
            for (cb in mCallbacks) {
                cb?.onAudioVolumeIndication(micUidArray, volumeArray, vadArray, channelIdArray, totalVolume)
                cb?.onAudioVolumeIndication(speakers, totalVolume)
            }
        }
    }

    override fun onActiveSpeaker(speakerUid: Long) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onActiveSpeaker(speakerUid)
            }
        }
    }

    override fun onSpeakerChange(speakerUids: LongArray?) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onSpeakerChange(speakerUids)
            }
        }
    }

    override fun onAudioRecordStart() {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onAudioRecordStart()
            }
        }
    }

    override fun onFirstLocalAudioPkgSend(elapsed: Int) {
        LogUtil.info(TAG, "onFirstLocalAudioPkgSend: elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onFirstLocalAudioPkgSend(elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        // The local uid is read from mediaSdkState at report time; the callback itself supplies
        // only elapsed.
        val uid = mAVContext.mediaSdkState.uid
        val ev: Event = SdkEvent(6)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstLocalVideoPkgSend(elapsed: Int) {
        LogUtil.info(TAG, "onFirstLocalVideoPkgSend: elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onFirstLocalVideoPkgSend(elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val uid = mAVContext.mediaSdkState.uid
        val ev: Event = SdkEvent(7)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstRemoteAudioPkgReceived(uid: Long) {
        LogUtil.info(TAG, "onFirstRemoteAudioPkgReceived: uid $uid")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onFirstRemoteAudioPkgReceived(uid)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        // This callback carries no elapsed value, so the time since joining the channel is taken
        // from the statistics manager.
        val elapsed = mAVContext.statisticsManager.elapsedTsFromJoinChannel
        // The count is kept per uid for this event id, so a second first-packet callback for the
        // same uid reports 2.
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteAudioPkgReceived)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(8)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        // Both roles are narrowed to Byte, keeping the low 8 bits; values from -128 to 127 pass
        // unchanged.
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstRemoteVideoPkgReceived(uid: Long) {
        LogUtil.info(TAG, "onFirstRemoteVideoPkgReceived: uid $uid")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onFirstRemoteVideoPkgReceived(uid)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val elapsed = mAVContext.statisticsManager.elapsedTsFromJoinChannel
        // Uses the video event id, so audio and video packet counts for one uid grow
        // independently.
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteVideoPkgReceived)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(9)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    /**
     * Reported to statistics only; handlers are not called.
     */
    override fun onFirstLocalAudioFrame(elapsed: Int) {
        LogUtil.info(TAG, "onFirstLocalAudioFrame: elapsed $elapsed")
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(10)
        ev.put("elapsed", elapsed)
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstRemoteAudioFrame(uid: Long, elapsed: Int) {
        LogUtil.info(TAG, "onFirstRemoteAudioFrame: uid $uid elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onFirstRemoteAudioFrame(uid, elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        // Unlike the first-packet events, elapsed here comes from the engine's argument rather
        // than from the statistics manager.
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteAudioFrame)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(11)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        // Logged at debug level only; nothing is dispatched and nothing is reported.
        Log.d(TAG, "onFirstLocalVideoFrame: width $width height $height elapsed $elapsed")
    }

    override fun onFirstRemoteVideoDecoded(uid: Long, elapsed: Int) {
        LogUtil.info(TAG, "onFirstRemoteVideoDecoded: uid $uid elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onFirstRemoteVideoDecoded(uid, elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteVideoDecoded)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(12)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    override fun onFirstRemoteVideoFrame(uid: Long, width: Int, height: Int, elapsed: Int) {
        LogUtil.info(TAG, "onFirstRemoteVideoFrame: uid $uid width $width height $height elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onFirstRemoteVideoFrame(uid, width, height, elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        // The counter key is this event's own id, so first frames, decodes and packets for the
        // same uid are counted separately.
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteVideoFrame)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(13)
        ev.put("uid", uid)
        ev.put("width", width)
        ev.put("height", height)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    override fun onUserMuteAudio(uid: Long, muted: Boolean) {
        LogUtil.info(TAG, "markOnUserMuteAudio: uid $uid muted $muted")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onUserMuteAudio(uid, muted)
            }
        }
        // Only uid and the muted flag are reported; no role or count is attached, unlike the
        // first-frame events.
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(14)
        ev.put("uid", uid)
        ev.put("muted", muted)
        statisticsManager.notifyEvent(ev)
    }

    override fun onUserMuteVideo(uid: Long, muted: Boolean) {
        LogUtil.info(TAG, "markOnUserMuteVideo: uid $uid muted $muted")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onUserMuteVideo(uid, muted)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(15)
        ev.put("uid", uid)
        ev.put("muted", muted)
        statisticsManager.notifyEvent(ev)
    }

    override fun onVideoSizeChanged(uid: Long, width: Int, height: Int, rotation: Int) {
        // Logged at debug level only; handlers are not called and no event is reported.
        Log.d(TAG, "onVideoSizeChanged: uid $uid width $width height $height rotation $rotation")
    }

    override fun onNetworkQuality(uid: Long, txQuality: Int, rxQuality: Int) {
        // Logged at debug level only; the quality values are neither forwarded nor reported.
        Log.d(TAG, "onNetworkQuality: uid $uid txQuality $txQuality rxQuality $rxQuality")
    }

    override fun onFirstRemoteAudioDecoded(uid: Long, elapsed: Int) {
        LogUtil.info(TAG, "onFirstRemoteAudioDecoded: uid $uid elapsed $elapsed")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onFirstRemoteAudioDecoded(uid, elapsed)
            }
        }
        val statisticsManager = mAVContext.statisticsManager
        // Counted under the audio-decoded event id, separate from onFirstRemoteVideoDecoded's
        // count for the same uid.
        val count = getReportCount(uid, LibOpenEvents.EVENT_ID.onFirstRemoteAudioDecoded)
        val joinChannelRole = mAVContext.mediaSdkState.joinRole
        val userRole = mAVContext.mediaSdkState.clientRole
        val ev: Event = SdkEvent(16)
        ev.put("uid", uid)
        ev.put("elapsed", elapsed)
        ev.put("reportCount", count)
        ev.put("joinRole", joinChannelRole.toByte())
        ev.put("curRole", userRole.toByte())
        statisticsManager.notifyEvent(ev)
    }

    /**
     * Forwarded to handlers only, with no statistics event.
     */
    override fun onLocalVideoStateChanged(localVideoState: Int) {
        LogUtil.info(TAG, "onLocalVideoStateChanged: localVideoState $localVideoState")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onLocalVideoStateChanged(localVideoState)
            }
        }
    }

    override fun onNetworkTypeChanged(type: Int) {
        LogUtil.info(TAG, "onNetworkTypeChanged: type $type")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onNetworkTypeChanged(type)
            }
        }
        // As in most callbacks here, the report is sent from the calling thread without waiting
        // for the posted handlers.
        val statisticsManager = mAVContext.statisticsManager
        val ev: Event = SdkEvent(17)
        ev.put("type", type)
        statisticsManager.notifyEvent(ev)
    }

    override fun onKicked() {
        LogUtil.info(TAG, "onKicked ")
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onKicked()
            }
            // As in onClientRoleChanged, the event is sent inside the posted task, after all
            // handlers have run.
            mAVContext.statisticsManager
                .notifyEvent(SdkEvent(23))
        }
    }

    override fun onReport(id: Int, content: Map<String?, String?>) {
        // The whole content map is written to the log through toString, and the same map instance
        // is handed to every handler.
        LogUtil.info(TAG, "onReport: type " + content.toString())
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onReport(id, content)
            }
        }
    }

    /**
     * Forwarded with no logging and no statistics, so these calls leave no trace here apart from
     * the handlers' own work.
     */
    override fun onProtoReq(uri: Int, localNetReachable: Int) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onProtoReq(uri, localNetReachable)
            }
        }
    }

    override fun onProtoRes(uri: Int, sent: Boolean) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb?.onProtoRes(uri, sent)
            }
        }
    }

    override fun onRtmpStreamingStateChanged(
        url: String?,
        state: KMediaRtmpStreamState,
        errCode: KMediaRtmpStreamErrCode
    ) {
        runOnApplicationThread {
            // Both the log line and the report happen inside the posted task, so nothing is logged
            // until the application thread runs it.
            LogUtil.info(
                TAG, "onRtmpStreamingStateChanged  url = [$url] state = [$state] errCode = [$errCode] "
            )
            for (cb in mCallbacks) {
                cb!!.onRtmpStreamingStateChanged(url, state, errCode)
            }
            val statisticsManager = mAVContext.statisticsManager
            // State and error code are reported by enum ordinal, so the numbers follow the
            // declaration order of KMediaRtmpStreamState and KMediaRtmpStreamErrCode; reordering
            // either enum changes the reported values.
            val stateCode = state.ordinal
            val errCodeCode = errCode.ordinal
            val ev: Event =
                SdkEvent(24)
            // A null url is left out of data; the reader then sees an empty string.
            if (url != null) ev.data["url"] = url
            ev.put("state", stateCode)
            ev.put("errCode", errCodeCode)
            statisticsManager.notifyEvent(ev)
        }

    }

    override fun onTranscodingUpdated() {
        runOnApplicationThread {
            // The log line runs on the application thread with the handlers, while the statistics
            // event below is sent at once from the caller.
            LogUtil.info(TAG, "onLiveTranscodingInfoUpdated")
            for (cb in mCallbacks) {
                cb!!.onTranscodingUpdated()
            }
        }
        mAVContext.statisticsManager
            .notifyEvent(SdkEvent(25))
    }

    override fun onCaptureVideoFrame(
        data: ByteArray?, format: Int, width: Int, height: Int, rotation: Int, yStride: Int, ts: Long
    ) {
        // Runs on the caller's thread with no hop to the application looper, so handlers see each
        // frame synchronously and must not block. A copy of the list taken under its lock is
        // iterated, so a concurrent addHandler or removeHandler does not disturb the loop. A
        // null entry (addHandler(null) is accepted) throws NullPointerException through the !!
        // operator.
        // The app's callback takes (data, width, height, videoType, ...): the format is its type.
        for (cb in synchronized(mCallbacks) { ArrayList(mCallbacks) }) {
            cb!!.onCaptureVideoFrame(data, width, height, format, rotation, yStride, ts)
        }
    }

    /**
     * The stats object is passed as received to every handler; no statistics event is produced for
     * it.
     */
    override fun onLocalVideoStats(stats: LocalVideoStats?) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onLocalVideoStats(stats)
            }
        }
    }

    /**
     * Passed through unchanged to each handler; no statistics event is produced.
     */
    override fun onLocalAudioStats(stats: LocalAudioStats?) {
        runOnApplicationThread {
            for (cb in mCallbacks) {
                cb!!.onLocalAudioStats(stats)
            }
        }
    }

    override fun onVideoRoomStats(r: VideoStats?) {
        runOnApplicationThread {
            // Logged once per callback on the application thread, not once per handler.
            Log.i(TAG, "onVideoRoomStats $r")
            for (cb in mCallbacks) {
                cb!!.onVideoRoomStats(r)
            }
        }
    }

    override fun onAudioRoomStats(r: AudioStats?) {
        runOnApplicationThread {
            // Logged once per callback on the application thread, before any handler sees the
            // stats.
            Log.i(TAG, "onAudioRoomStats  stats = [$r] ")
            for (cb in mCallbacks) {
                cb!!.onAudioRoomStats(r)
            }
        }
    }

    override fun onFaceNumGot(faceNum: Int) {
        runOnApplicationThread {
            // Forwarded only; the face count is logged but not reported to statistics.
            LogUtil.info(TAG, "onFaceNumGot $faceNum")
            for (cb in mCallbacks) {
                cb!!.onFaceNumGot(faceNum)
            }
        }
    }

    override fun onAudioRouteChanged(routing: Int) {
        runOnApplicationThread {
            // Forwarded only; the routing value is logged but not reported to statistics.
            LogUtil.info(TAG, "onAudioRouteChanged $routing")
            for (cb in mCallbacks) {
                cb!!.onAudioRouteChanged(routing)
            }
        }
    }

    companion object {
        /**
         * Derived from the class by Constants.getLogTag and shared by every log call here, whether
         * it goes through Log or LogUtil.
         */
        private val TAG = Constants.getLogTag(AVEngineCallbackWrapper::class.java)
    }
}
