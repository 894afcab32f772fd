/*
 * Holds a batch of LibOpenEvent records and three flag bytes as a request with a fixed uri and a
 * settable sequence number, and converts it to and from a ByteBuffer. marshall writes
 * flagEventList, flagEvent and flagParam in that order and then the list through ProtoHelper.
 * unmarshall reads them back in the same order, so marshall, unmarshall and size() must change
 * together. The nested objects hold numeric event codes with a name lookup, a parameter key
 * constant and a node type constant.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer
import codec.support.buffer.util.ProtoHelper
import app.proto.BaseRequest
import sg.bigo.opensdk.proto.InvalidProtocolData

class LibOpenEvents : BaseRequest {

    /**
     * Serialized after the three flag bytes, with its encoded length taken from
     * ProtoHelper.calcListSize, so size() grows with each event added here.
     */
    var eventList: MutableList<LibOpenEvent> = mutableListOf()
    /**
     * The three flags are written and read as raw single bytes ahead of the list, and this class
     * gives them no meaning of its own.
     */
    var flagEventList: Byte = 0
    var flagEvent: Byte = 0
    var flagParam: Byte = 0

    /**
     * The same identifier is returned for every instance, and marshall does not write it into the
     * buffer.
     */
    override fun uri() = 231938

    /**
     * Backs seq() and setSeq(), starting at 0, and is never written by marshall.
     */
    var seqVal = 0

    override fun seq() = seqVal

    // three flag bytes followed by the event list
    override fun size() = 3 + ProtoHelper.calcListSize(eventList)

    override fun setSeq(seq: Int) {
        seqVal = seq
    }

    /**
     * True once the list holds 256 or more events: 255 events gives false and 256 gives true. The
     * class does not enforce this limit itself, so callers must check it before adding.
     */
    val isEventListFull
        get() = eventList.size >= 256

    /**
     * With a null buffer it returns without touching any field. Otherwise it reads the three flags
     * and then the list in the order marshall wrote them. A buffer that runs short fails with
     * ByteBuffer's own underflow exception.
     */
    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        if (bb != null) {
            flagEventList = bb.get()
            flagEvent = bb.get()
            flagParam = bb.get()
            ProtoHelper.unMarshallList(bb, eventList, LibOpenEvent::class.java)
        }
    }


    /**
     * The event codes are Short values with gaps in the numbering: there is no 33, 47, 51, 52, 66,
     * 70 or 71. They are plain vals rather than const, so getName's when compares against them at
     * run time, top to bottom.
     */
    object EVENT_ID {
        val joinChannelComplete: Short = 0
        val leaveChannel: Short = 1
        val networkChangeEvent: Short = 2
        val setBeautifyBigEye: Short = 3
        val setBeautifyWhiteSkin: Short = 4
        val setBeautifySmoothSkin: Short = 5
        val setBeautifyThinFace: Short = 6
        val bacakGroundChange: Short = 7
        val enableSpeakerphone: Short = 8
        val switchCamera: Short = 9
        val RENEW_TOKEN: Short = 10
        val MIC_INFO: Short = 11

        val setClientRole: Short = 12
        val liveTranscoding: Short = 13
        val publishStreamUrl: Short = 14
        val enableCustomVideoCapture: Short = 15
        val switchRoomType: Short = 16
        val kickUser: Short = 17
        val attachRendererView: Short = 18
        val SDK_ERROR: Short = 19
        val enableLocalAudio: Short = 20
        val muteLocalAudioStream: Short = 21
        val setAllVideoMaxEncodeParams: Short = 22
        val audioFocusChange: Short = 23
        val startAudioMixing: Short = 24
        val stopAudioMixing: Short = 25
        val pauseAudioMixing: Short = 26
        val resumeAudioMixing: Short = 27
        val adjustPlaybackSignalVolume: Short = 28
        val setAppConfig: Short = 29
        val setMediaSideFlags: Short = 30
        val onClientRoleChanged: Short = 31
        val onKicked: Short = 32
        val onRtmpStreamingStateChanged: Short = 34
        val onTranscodingUpdated: Short = 35
        val headSetConnect: Short = 36
        val enableInEarMonitoring: Short = 37

        val joinPKChannel: Short = 38
        val leavePKChannel: Short = 39
        val audioPlayTypeChange: Short = 40
        val onLbsLinkEvent: Short = 41
        val regetMediaServer: Short = 42
        val blackFrame: Short = 43
        val setVideoCaptureOrientation: Short = 44
        val setVideoWatermark: Short = 45
        val setupView: Short = 46
        val xlogNodeResultReportEvent: Short = 48
        val uploadXlogByUser: Short = 49
        val joinUuidEvent: Short = 50

        val clearFirstVideoFrameFlag: Short = 53

        val joinChannelWithUid: Short = 54
        val joinChannelWithUserAccount: Short = 55

        val onFirstRemoteVideoPkgReceived: Short = 56
        val onFirstRemoteVideoDecoded: Short = 57
        val onFirstRemoteVideoFrame: Short = 58

        val onFirstRemoteAudioPkgReceived: Short = 59
        val onFirstRemoteAudioDecoded: Short = 60
        val onFirstRemoteAudioFrame: Short = 61

        val startPreview: Short = 62
        val stopPreview: Short = 63

        val setCustomVideoCaptureEnable: Short = 64
        val setCustomAudioCaptureEnable: Short = 65

        val setChannelMode: Short = 67
        val setVideoEncoderConfiguration: Short = 68

        val enableLocalAudioPlayer: Short = 69
        val enableFirstVideoFrameForMute: Short = 72

        /**
         * Only the codes listed in this when get a name. Others fall to the else branch, for
         * example onLbsLinkEvent (41), joinChannelWithUid (54) and startPreview (62). A few names
         * keep a lowercase "on" prefix, so the casing of the results is not uniform.
         */
        fun getName(index: Short): String {
            return when (index) {
                joinChannelComplete -> "JoinChannelComplete"
                leaveChannel -> "LeaveChannel"
                networkChangeEvent -> "NetworkChangeEvent"
                setBeautifyBigEye -> "SetBeautifyBigEye"
                setBeautifyWhiteSkin -> "SetBeautifyWhiteSkin"
                setBeautifySmoothSkin -> "SetBeautifySmoothSkin"
                setBeautifyThinFace -> "SetBeautifyThinFace"
                bacakGroundChange -> "BacakGroundChange"
                enableSpeakerphone -> "EnableSpeakerphone"
                switchCamera -> "SwitchCamera"
                RENEW_TOKEN -> "RENEW_TOKEN"
                MIC_INFO -> "MIC_INFO"
                setClientRole -> "SetClientRole"
                liveTranscoding -> "LiveTranscoding"
                publishStreamUrl -> "PublishStreamUrl"
                enableCustomVideoCapture -> "EnableCustomVideoCapture"
                switchRoomType -> "SwitchRoomType"
                kickUser -> "KickUser"
                attachRendererView -> "AttachRendererView"
                SDK_ERROR -> "SDK_ERROR"
                enableLocalAudio -> "EnableLocalAudio"
                muteLocalAudioStream -> "MuteLocalAudioStream"
                setAllVideoMaxEncodeParams -> "SetAllVideoMaxEncodeParams"
                audioFocusChange -> "AudioFocusChange"
                startAudioMixing -> "StartAudioMixing"
                stopAudioMixing -> "StopAudioMixing"
                pauseAudioMixing -> "PauseAudioMixing"
                resumeAudioMixing -> "ResumeAudioMixing"
                leavePKChannel -> "LeavePKChannel"
                joinPKChannel -> "JoinPKChannel"
                enableInEarMonitoring -> "EnableInEarMonitoring"
                headSetConnect -> "HeadSetConnect"
                onTranscodingUpdated -> "onTranscodingUpdated"
                onRtmpStreamingStateChanged -> "onRtmpStreamingStateChanged"
                onKicked -> "onKicked"
                onClientRoleChanged -> "onClientRoleChanged"
                setMediaSideFlags -> "SetMediaSideFlags"
                setAppConfig -> "SetAppConfig"
                adjustPlaybackSignalVolume -> "AdjustPlaybackSignalVolume"
                setChannelMode -> "SetChannelMode"
                setVideoEncoderConfiguration -> "SetVideoEncoderConfiguration"
                enableLocalAudioPlayer -> "EnableLocalAudioPlayer"
                enableFirstVideoFrameForMute -> "EnableFirstVideoFrameForMute"
                else -> "unknow"
            }
        }
    }

    /**
     * PARAMS_FUN_NAME is const, so its value is inlined at each use site.
     */
    object Params {
        const val PARAMS_FUN_NAME = "func"
    }

    /**
     * Writes at the caller's buffer's current position and returns that same buffer. The buffer
     * needs at least size() bytes remaining, or ByteBuffer.put throws partway through.
     */
    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.put(flagEventList)
        out.put(flagEvent)
        out.put(flagParam)

        ProtoHelper.marshallList(out, eventList, LibOpenEvent::class.java)
        return out
    }

    /**
     * The node type is kept as a Byte, and only OPEN_SDK (2) is defined here.
     */
    object NODE_TYPE {
        val OPEN_SDK: Byte = 2
    }

    override fun toString(): String {
        return "PCS_ClientEvents(eventList=$eventList, flagEventList=$flagEventList, flagEvent=$flagEvent, flagParam=$flagParam)"
    }
}
