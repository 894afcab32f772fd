/*
 * Declares every video operation the API layer calls on a channel session. These cover joining and
 * PK, roles, local preview and camera, remote views and rendering, encoding and custom capture,
 * watermark, beauty and stickers, side info, and debug dumps. Almost every method returns nothing.
 * The few that return a value give back a boolean or int status, a camera or mute state, or a
 * debug value. There is no prepare() here; the session is prepared through prepareLiveMode.
 * Callers therefore use a different preparation call for video than for audio, while leaving, PK
 * and listeners keep the same names.
 */
package app.audio;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.videosdk.AestronOrientation;
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import app.beauty.FaceNumCallback;
import app.lbs.link2.ChannelInfo2;
import app.lbs.link2.ChannelInfo3;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * The video service of a channel session, as the API layer sees it (IAVContext.getVideoService).
 * VideoService does the work. Its names follow AudioEngine where both services do the same.
 */
public interface VideoApi {
    // session and channel
    boolean bindService();
    void prepareLiveMode();
    void unprepare();
    boolean startChannel(ChannelInfo3 info);
    void leaveChannel();
    void startPk(ChannelInfo2 info);
    void stopPk();
    boolean isInChannel();
    void addConnectStateListener(AudioStateListener listener);
    void onRegetChannelRes(long sid, List<IpInfo> ipInfos);
    void setAppId(int appId);
    void setStatId(int statId);
    void setVideoConfigs(Map<Integer, Integer> configs);

    // role and mic seats
    void setClientRole(int role);
    void sendClientRole(long sid, boolean onMic, int micNum, boolean source, int muteFlag);
    void queryChannelUsers(long sid, int page);
    /**
     * Gives session sid an ordered list of uids as its priority users.
     */
    void setRoomPrioUserList(long sid, long[] uids);

    // local preview and camera
    void setupLocalView(long uid, GLSurfaceView view, int renderMode);
    void attachRendererView(GLSurfaceView view);
    void startPreview();
    void stopPreview();
    void switchCamera();
    boolean isFrontCamera();
    void setCameraTorchOn(boolean on);
    boolean isCameraTorchSupported();
    void setLocalVideoMirrorMode(int mode);
    void setLocalVideoOrientation(AestronOrientation orientation);

    // remote video and rendering
    void setupRemoteView(long uid, GLSurfaceView view, int renderMode);
    /**
     * The map's int keys pick the render info entries; the short width and height give the sizes
     * they are laid out in.
     */
    void setupVideoRenderInfo(Map<Integer, VideoRenderInfo> renderInfos, short width, short height);
    void setViewRenderMode(int mode);
    void muteLocalVideoStream(boolean muted);
    void muteRemoteVideoStream(long uid, boolean muted);
    void muteAllRemoteVideoStreams(boolean muted);
    void setDefaultMuteAllRemoteVideoStreams(boolean muted);
    boolean isVideoMuted();
    void clearRenderView();
    void clearFirstFrameFlag(long uid);
    /**
     * Writes the picture of the channel with that id into the stream the caller supplies; the
     * boolean reports the outcome, and closing the stream is left to the caller.
     */
    boolean snapshot(int channelId, OutputStream stream);
    void setBackgroundBitmap(Bitmap bitmap, int width, int height);
    boolean getVideoPlaySmoothStatus();
    void setSmoothStatusListener(VideoPlaySmoothStatusListener listener);

    // encoding, custom capture, watermark
    void setAllVideoMaxEncodeParams(int resolution, int frameRate);
    /**
     * Seven arrays given side by side, so the same index in each describes one level; all of them
     * need the same length.
     */
    void setVideoRateArrays(int[] frameRates, int[] frameRateInternals, int[] stateCount, int[] codeRates,
                            int[] width, int[] height, int[] levels);
    void enableCustomVideoCapture(boolean enabled);
    /**
     * enableCustomVideoCapture and setCustomVideoCapture both take a boolean, and the two are
     * declared separately.
     */
    void setCustomVideoCapture(boolean enabled);
    /**
     * One frame arrives as a GL texture id; sendCustomVideoDraw takes a frame as a ByteBuffer
     * instead and returns an int.
     */
    void sendCustomVideoTexture(int textureId, int width, int height, int angle, boolean mirrored, double timestamp);
    int sendCustomVideoDraw(ByteBuffer data, int pixelFormat, AestronVideoFrameParam param, double timestamp);
    /**
     * The watermark options pass through to the service, and the int it returns is the call's
     * result.
     */
    int updateWatermark(WatermarkOptions options);

    // beauty, filters, stickers
    void enableBeautyMode(boolean enabled);
    void setBeautifyStrength(int strength);
    void setBeautifySkinWhite(String name, int strength);
    void setBeautifyFilter(String name, int strength);
    void setBeautifyThinFace(int strength);
    void setBeautifyBigEye(int strength);
    void setSticker(String path);
    void enableVenusEngine(String path);
    void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback);
    void onDrawFrame(byte[] data, int format, int width, int height, int angle);
    void getFaceNum();
    /**
     * getFaceNum has no return value; the count reaches the callback set here.
     */
    void setFaceNumCallback(FaceNumCallback callback);

    // side info and metadata
    void sendMediaSideInfo(ByteBuffer data);
    void setBigoMediaSideCallback(BigoMediaSideCallback callback);
    void setMetadataObserver(OnMetadataCallback callback);

    // debug and statistics
    float getBlackFrameRatio();
    String dumpState();
    Map<String, Object> getStateMap();
    byte[] getVideoData(int code, long uid);
}
