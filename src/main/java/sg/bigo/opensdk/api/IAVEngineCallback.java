/*
 * Receives engine events as a class rather than an interface, and every method has an empty body,
 * so a subclass overrides only the events it needs and the rest are ignored. The methods share no
 * state and set no call order among themselves. Events name a user either as a ChannelMicUser or
 * as a long uid, and the join and first-frame events add an elapsed-time int.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.AudioStats;
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode;
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.videosdk.LocalVideoStats;
import com.ralbevan.mobile.videosdk.VideoStats;

import java.util.Map;

import sg.aestron.common.annotation.NonNull;
import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

import app.audio2.AudioVolumeInfo;

/**
 *  The callback Interface of Av engine
 */
public class IAVEngineCallback {

    public void onError(int err) {
    }

    /**
     * channelMicUser is nullable, so an override must check it before use, and from and to carry
     * the previous and new role codes.
     */
    public void onClientRoleChanged(int from, int to, @Nullable ChannelMicUser channelMicUser) {
    }

    public void onUserJoined(@NonNull ChannelMicUser user, int tsFromJoin) {
    }

    public void onUserOffline(@NonNull ChannelMicUser user, int reason) {
    }

    /**
     * The state values match those returned by IChannelManager.getConnectionState, which points to
     * this callback.
     */
    public void onConnectionStateChanged(int state, int duration) {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onRequestToken() {
    }

    public void onMicrophoneEnabled(boolean enabled) {
    }

    public void onSpeakerChange(long[] speakerList) {
    }

    public void onAudioRecordStart() {
    }

    public void onFirstRemoteAudioPkgReceived(long uid) {
    }

    public void onFirstRemoteVideoPkgReceived(long uid) {
    }

    public void onFirstRemoteAudioDecoded(long uid, int tsFromJoin) {
    }

    public void onFirstRemoteAudioFrame(long uid, int tsFromJoin) {
    }

    public void onFirstRemoteVideoDecoded(long uid, int tsFromJoin) {
    }

    public void onFirstRemoteVideoFrame(long uid, int width, int height, int tsFromJoin) {
    }

    public void onUserMuteAudio(long uid, boolean muted) {
    }

    public void onUserMuteVideo(long uid, boolean muted) {
    }

    public void onRtmpStreamingStateChanged(String url, KMediaRtmpStreamState state,
                                            KMediaRtmpStreamErrCode errCode) {
    }

    public void onLocalVideoStateChanged(int localVideoState) {
    }

    public void onNetworkTypeChanged(int type) {
    }

    public void onFirstLocalAudioPkgSend(int timeElapsed) {
    }

    public void onFirstLocalVideoPkgSend(int timeElapsed) {
    }

    public void onKicked() {
    }

    /**
     * Deprecated along with onProtoReq and onProtoRes; overriding any of them still compiles
     * because each keeps its empty body.
     */
    @Deprecated
    public void onReport(int type, Map<String, String> attrs) {
    }

    @Deprecated
    public void onProtoReq(int proto, int uri) {
    }

    @Deprecated
    public void onProtoRes(int proto, boolean isSuccess) {
    }

    public void onAudioMixingStateChanged(int state, int errCode) {
    }

    public void onAudioEffectStateChange(int soundId, int state, int errCode) {
    }

    /**
     * Both overloads share a name but differ in parameters, so overriding one does not receive the
     * other's calls; here totalVolume is an int array, while the newer overload takes a plain int.
     */
    @Deprecated//使用{@link #onAudioVolumeIndication(AudioVolumeInfo[] , int)}代替
    public void onAudioVolumeIndication(final long[] uidAudioVolume, final int[] uidVadSum,
                                        int[] totalVolume, final String[] uidStreamName, final int type) {

    }

    public void onAudioVolumeIndication(final AudioVolumeInfo[] infos, int totalVolume) {
    }

    public void onActiveSpeaker(long uid) {
    }

    public void onTranscodingUpdated() {

    }

    /**
     * The frame is a raw byte array whose size, type, rotation and mirror mode arrive as separate
     * ints, so an override needs all of them together to interpret the buffer.
     */
    public void onCaptureVideoFrame(byte[] data, int width, int height, int videoType,
                                    int videoRotation, int videoMirrorMode, long timestamp) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onLocalAudioStats(LocalAudioStats stats) {
    }

    public void onAudioRoomStats(AudioStats stats) {
    }

    public void onVideoRoomStats(VideoStats stats) {
    }

    public void onFaceNumGot(final int faceNum) {

    }

    public void onAudioRouteChanged(int routing) {
    }
}
