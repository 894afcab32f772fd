/*
 * Nearly every method forwards to the context's video service, fetched anew on each call. Three
 * pieces hold state. The uid-keyed canvas map and the attached view share the map's lock and
 * become seat infos in updateRenderInfos, which runs on attach, on each canvas setup, and from the
 * layout and canvas callbacks. ServerMutedStatus is fed by onServerMutedStatusUpdate. Two flags
 * decide when first-frame flags are cleared and which service sends side info. Canvases may be set
 * up before any view is attached and get their seats on the next attach.
 */
package sg.bigo.opensdk.api.impl;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.ralbevan.mobile.videosdk.AestronOrientation;
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.audio.ChannelConfig;
import app.audio.VideoApi;
import app.audio.VideoService;
import app.log.LogUtil;
import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.utils.VideoEncoderConfiguration.VideoResolutionConfigType;

/**
 * The video calls of the engine, each going to the video service of the context. The canvases
 * set up inside the attached BigoRendererView are turned into the seats' render infos (their
 * bounds in the view, in z-order) whenever they or the view's layout change. The face count of
 * the beauty engine comes back as onFaceNumGot, and the servers' mute pushes as onUserMuteVideo
 * for the users whose state changed.
 */
public class VideoManager implements IVideoManagerEx {
    private static final String TAG = Constants.getLogTag(VideoManager.class);

    private final IAVContext mAVContext;
    /**
     * Built with the context so that its leave-channel callback resets the stored pushes.
     */
    private final ServerMutedStatus mServerMuted;
    private final VideoPlaySmoothStatusListener mSmoothStatusListener = new VideoPlaySmoothStatusListener();
    /**
     * One canvas per uid, so a second setup for the same uid replaces the first. The map is also
     * the lock for mRendererView, so the two are always read together.
     */
    private final Map<Long, VideoCanvas> mCanvases = new LinkedHashMap<>();
    /**
     * Null until attached; while it is null, updateRenderInfos returns without calling the
     * service.
     */
    private BigoRendererView mRendererView;
    /**
     * When true, stopPreview clears the local uid's first-frame flag, and muting a remote stream
     * clears that uid's flag.
     */
    private boolean mFirstVideoFrameForMute;
    /**
     * Starts true, so side info goes through the video service until setMediaSideFlags says
     * otherwise.
     */
    private boolean mSideInfoByVideo = true;

    public VideoManager(IAVContext avContext) {
        mAVContext = avContext;
        mServerMuted = new ServerMutedStatus(avContext);
        // The engine callback is looked up each time a count arrives, not captured when this line
        // runs.
        video().setFaceNumCallback(num -> mAVContext.getAVEngineCallback().onFaceNumGot(num));
    }

    /**
     * Returns whatever service the context holds at the moment of the call; nothing is cached
     * here.
     */
    private VideoApi video() {
        return mAVContext.getVideoService();
    }

    @Override
    public void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus) {
        // The local uid is read at each push, so the local user never gets onUserMuteVideo for its
        // own state.
        Map<Long, Boolean> changed = mServerMuted.update(sid, mutedStatus, mAVContext.getMediaSdkState().uid);
        // One callback per flipped user; a push with no flips fires nothing.
        for (Map.Entry<Long, Boolean> e : changed.entrySet()) {
            mAVContext.getAVEngineCallback().onUserMuteVideo(e.getKey(), e.getValue());
        }
    }

    // ======================= views =======================

    @Override
    public void attachRendererView(BigoRendererView view) {
        // The view is swapped under the canvas lock, so updateRenderInfos always sees a view and a
        // canvas list taken together.
        synchronized (mCanvases) {
            mRendererView = view;
        }
        // A layout callback still coming from the old view then finds no view, or the newer one,
        // and works only on that.
        if (view == null) {
            video().attachRendererView(null);
            return;
        }
        // The service gets the surface first, then the background and layout hooks are set. The
        // final update gives seats to canvases set up before this attach.
        video().attachRendererView(view.getSurfaceView());
        view.setBackgroundCallBack((bitmap, width, height) -> video().setBackgroundBitmap(bitmap, width, height));
        view.setLayoutChangedListener(this::updateRenderInfos);
        updateRenderInfos();
    }

    @Override
    public void setupLocalVideo(VideoCanvas videoCanvas) {
        // Local and remote canvases share the one uid-keyed map; only the uid tells them apart.
        setupVideo(videoCanvas);
    }

    @Override
    public void setupRemoteVideo(VideoCanvas videoCanvas) {
        setupVideo(videoCanvas);
    }

    /** A canvas without a view takes the user's seat away. */
    private void setupVideo(VideoCanvas canvas) {
        synchronized (mCanvases) {
            if (canvas.view == null) {
                mCanvases.remove(canvas.uid);
            } else {
                mCanvases.put(canvas.uid, canvas);
                // Resizing or moving any one canvas view re-runs the whole seat layout, not just
                // that canvas.
                canvas.view.setCallback(this::updateRenderInfos);
            }
        }
        // Called after the lock is released, because updateRenderInfos takes its own snapshot
        // under the same lock.
        updateRenderInfos();
    }

    /**
     * The seats in z-order (lowest first), each with its canvas' bounds inside the renderer view,
     * handed to the video service with the view's size.
     */
    void updateRenderInfos() {
        BigoRendererView rendererView;
        List<VideoCanvas> canvases;
        // The view and canvases are copied under the lock, and the view walks and the service call
        // run without holding it.
        synchronized (mCanvases) {
            rendererView = mRendererView;
            canvases = new ArrayList<>(mCanvases.values());
        }
        if (rendererView == null) {
            return;
        }
        // Sorted with the canvas views' own compareTo. Seats are then numbered 0, 1, 2 in that
        // order, so with three canvases the first after sorting gets seat 0.
        Collections.sort(canvases, (a, b) -> a.view.compareTo(b.view));
        Map<Integer, VideoRenderInfo> infos = new HashMap<>();
        int seat = 0;
        for (VideoCanvas canvas : canvases) {
            // Orientation is always passed as 0.
            infos.put(seat++, new VideoRenderInfo(canvas.uid, boundsIn(rendererView, canvas.view),
                    canvas.renderMode, 0));
        }
        // Width and height are cast to short for the service.
        video().setupVideoRenderInfo(infos, (short) rendererView.getWidth(), (short) rendererView.getHeight());
    }

    /**
     * Adds getLeft and getTop up the parent chain until root, which gives the canvas's offset in
     * root's coordinates. Example: a canvas at (10,20) inside a child at (100,50) of root gives
     * Rect(110,70,110+w,70+h). If root is not an ancestor, the walk sums every level up to the
     * top.
     */
    private static Rect boundsIn(View root, RendererCanvas view) {
        int left = 0;
        int top = 0;
        View v = view;
        while (v != null && v != root) {
            left += v.getLeft();
            top += v.getTop();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        // The size is the canvas's own and is not clipped to root.
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    @Override
    public void setupLocalView(BigoVideoCanvas canvas) {
        // The view goes straight to the service. These canvases are not kept in mCanvases and get
        // no seat from updateRenderInfos.
        video().setupLocalView(canvas.uid, canvas.view, canvas.renderMode);
    }

    @Override
    public void setupRemoteView(BigoVideoCanvas canvas) {
        video().setupRemoteView(canvas.uid, canvas.view, canvas.renderMode);
    }

    @Override
    public void setLocalRenderMode(int mode) {
        video().setViewRenderMode(mode);
    }

    @Override
    public void setLocalVideoMirrorMode(int mirrorMode) {
        video().setLocalVideoMirrorMode(mirrorMode);
    }

    @Override
    public void clearRenderView() {
        video().clearRenderView();
    }

    @Override
    public boolean snapshot(int uid, OutputStream out) {
        return video().snapshot(uid, out);
    }

    // ======================= capture and streams =======================

    @Override
    public void startPreview() {
        video().startPreview();
    }

    @Override
    public void stopPreview() {
        // The preview stops first. The local uid's first-frame flag is then cleared only when
        // mFirstVideoFrameForMute is set.
        video().stopPreview();
        if (mFirstVideoFrameForMute) {
            video().clearFirstFrameFlag(mAVContext.getMediaSdkState().uid);
        }
    }

    @Override
    public void enableVideo() {
        // This and disableVideo only set videoEnabled in the shared state; the service is not
        // called here.
        mAVContext.getMediaSdkState().videoEnabled = true;
    }

    @Override
    public void disableVideo() {
        mAVContext.getMediaSdkState().videoEnabled = false;
    }

    /** Capture follows captureEnabled, which the video service reads again on each role change. */
    @Override
    public void enableLocalVideo(boolean enable) {
        LogUtil.info(TAG, "enableLocalVideo " + enable);
        // The flag is stored before the preview starts or stops, so it already holds the new value
        // when the service is called.
        mAVContext.getMediaSdkState().captureEnabled = enable;
        if (enable) {
            video().startPreview();
        } else {
            video().stopPreview();
        }
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        LogUtil.info(TAG, "muteLocalVideoStream " + mute);
        ChannelConfig state = mAVContext.getMediaSdkState();
        // localVideoMuted and videoMuted both take the same value before the service is told.
        state.localVideoMuted = mute;
        state.videoMuted = mute;
        video().muteLocalVideoStream(mute);
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean mute) {
        video().muteRemoteVideoStream(uid, mute);
        // Only muting clears the flag; unmuting leaves it as it is.
        if (mute && mFirstVideoFrameForMute) {
            video().clearFirstFrameFlag(uid);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        // Unlike muteRemoteVideoStream, this never clears first-frame flags, even when
        // mFirstVideoFrameForMute is set.
        video().muteAllRemoteVideoStreams(mute);
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean mute) {
        video().setDefaultMuteAllRemoteVideoStreams(mute);
    }

    @Override
    public void clearFirstVideoFrameFlag(long uid) {
        video().clearFirstFrameFlag(uid);
    }

    @Override
    public void enableFirstVideoFrameForMute(boolean enabled) {
        // Only stored here; stopPreview and muteRemoteVideoStream read it.
        mFirstVideoFrameForMute = enabled;
    }

    // ======================= camera =======================

    @Override
    public void switchCamera() {
        video().switchCamera();
    }

    @Override
    public boolean isCameraTorchSupported() {
        return video().isCameraTorchSupported();
    }

    @Override
    public void setCameraTorchOn(boolean enable) {
        video().setCameraTorchOn(enable);
    }

    @Override
    public void setVideoCaptureOrientation(AestronOrientation rotation) {
        video().setLocalVideoOrientation(rotation);
    }

    // ======================= encoding =======================

    @Override
    public void setVideoConfigs(Map<Integer, Integer> configs) {
        video().setVideoConfigs(configs);
    }

    @Override
    public void setVideoRateArrays(int[] videoDecodeSizes, int[] videoDecodeSizeh, int[] videoFps, int[] bitrates,
                                   int[] FitBitrates, int[] videoEncodeBitRateMin, int[] videoEncodeBitRateMax) {
        video().setVideoRateArrays(videoDecodeSizes, videoDecodeSizeh, videoFps, bitrates, FitBitrates,
                videoEncodeBitRateMin, videoEncodeBitRateMax);
    }

    /** The deprecated form: its two values are the resolution type and the frame rate. */
    @Override
    public void setAllVideoMaxEncodeParams(int width, int height) {
        video().setAllVideoMaxEncodeParams(width, height);
    }

    /** The preset picks the resolution type by its height; mode is the frame rate. */
    @Override
    public void setVideoEncoderConfiguration(AVEngineConstant.VideoEncoderConfiguration configuration, int mode) {
        // Example: a preset with height 540 picks Resolution_1User_540p; its getValue is the first
        // argument and mode is the second.
        video().setAllVideoMaxEncodeParams(resolutionType(configuration.height).getValue(), mode);
    }

    /**
     * The thresholds are checked from high to low, so a height gets the largest type it reaches.
     * 720 and above gives high, 360 to 479 gives std, and anything below 270, zero and negatives
     * included, gives 180p.
     */
    static VideoResolutionConfigType resolutionType(int height) {
        if (height >= 720) {
            return VideoResolutionConfigType.Resolution_1User_high;
        } else if (height >= 540) {
            return VideoResolutionConfigType.Resolution_1User_540p;
        } else if (height >= 480) {
            return VideoResolutionConfigType.Resolution_1User_480p;
        } else if (height >= 360) {
            return VideoResolutionConfigType.Resolution_1User_std;
        } else if (height >= 270) {
            return VideoResolutionConfigType.Resolution_1User_fluent;
        }
        return VideoResolutionConfigType.Resolution_1User_180p;
    }

    @Override
    public int setVideoWatermark(WatermarkOptions options) {
        return video().updateWatermark(options);
    }

    // ======================= custom capture =======================

    @Override
    public void enableCustomVideoCapture(boolean enable) {
        video().enableCustomVideoCapture(enable);
    }

    @Override
    public void setCustomVideoCapture(boolean enable) {
        video().setCustomVideoCapture(enable);
    }

    @Override
    public void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean mirror,
                                                  double timeStamp) {
        video().sendCustomVideoTexture(textureId, width, height, rotation, mirror, timeStamp);
    }

    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer buffer, int bufferLen, AestronVideoFrameParam param,
                                             double timeStamp) {
        return video().sendCustomVideoDraw(buffer, bufferLen, param, timeStamp);
    }

    // ======================= beauty, filters, stickers =======================

    @Override
    public void enableBeautyMode(boolean enable) {
        video().enableBeautyMode(enable);
    }

    @Override
    public void setBeautifyStrength(int level) {
        video().setBeautifyStrength(level);
    }

    @Override
    public void setBeautifyBigEye(int beautifyLevel) {
        video().setBeautifyBigEye(beautifyLevel);
    }

    @Override
    public void setBeautifyThinFace(int beautifyLevel) {
        video().setBeautifyThinFace(beautifyLevel);
    }

    @Override
    public void setBeautifyFilter(String filterName, int strengthPer) {
        video().setBeautifyFilter(filterName, strengthPer);
    }

    @Override
    public void setBeautifySkinWhite(String algoKey, int level) {
        video().setBeautifySkinWhite(algoKey, level);
    }

    @Override
    public void setSticker(String path) {
        video().setSticker(path);
    }

    @Override
    public void getFaceNum() {
        video().getFaceNum();
    }

    @Override
    public void enableVenusEngine(String path) {
        video().enableVenusEngine(path);
    }

    /** Beauty is suggested on all but low-end devices. */
    @Override
    public boolean isSuggestBeautyTypeEnable(int type) {
        // type is not read; the answer depends only on the device.
        return !VideoService.isLowEndDevice();
    }

    @Override
    public void releaseBeautyResource() {
        // Releasing only turns beauty mode off through the service.
        video().enableBeautyMode(false);
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        video().setDrawFrameCallback(callback);
    }

    @Override
    public void onDrawFrame(byte[] buff, int length, int width, int height, int rotation) {
        video().onDrawFrame(buff, length, width, height, rotation);
    }

    // ======================= playback smoothness =======================

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        // The app's listener is set on the one adapter this manager owns, and the same adapter is
        // handed to the service each time.
        mSmoothStatusListener.setListener(listener);
        video().setSmoothStatusListener(mSmoothStatusListener);
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return video().getVideoPlaySmoothStatus();
    }

    // ======================= media side info and metadata =======================

    /** Side info goes with the video stream unless only audio is published. */
    @Override
    public void setMediaSideFlags(boolean audioEnabled, boolean videoEnabled, int totalSize) {
        // Example: audio on and video off gives false (the audio service); video on gives true
        // whatever audio is; both off also gives true.
        mSideInfoByVideo = videoEnabled || !audioEnabled;
    }

    @Override
    public void sendMediaSideInfo(ByteBuffer data) {
        // The path is chosen on each call from the last flags set.
        if (mSideInfoByVideo) {
            video().sendMediaSideInfo(data);
        } else {
            mAVContext.getAudioService().sendMediaSideInfo(data);
        }
    }

    @Override
    public void setBigoMediaSideCallback(BigoMediaSideCallback callback) {
        // Both services get the same callback, so receiving does not depend on mSideInfoByVideo.
        video().setBigoMediaSideCallback(callback);
        mAVContext.getAudioService().setBigoMediaSideCallback(callback);
    }

    /** Metadata travels as side info. */
    @Override
    public void sendMetadata(ByteBuffer data) {
        // It therefore takes the same audio or video path that mSideInfoByVideo picks for side
        // info.
        sendMediaSideInfo(data);
    }

    @Override
    public void setMetadataObserver(OnMetadataCallback callback) {
        // As with side info, both services get the observer.
        video().setMetadataObserver(callback);
        mAVContext.getAudioService().setMetadataObserver(callback);
    }
}
