/*
 * Adds to IVideoManager the server mute updates; the whole-view, capture, encoder and outgoing
 * side-data calls; and the callbacks for side data and metadata coming in.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.videosdk.AestronOrientation;
import com.ralbevan.mobile.videosdk.AestronVideoFrameParam;

import java.nio.ByteBuffer;
import java.util.Map;

import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.WatermarkOptions;

/**
 * The video manager as the engine's own modules see it.
 */
public interface IVideoManagerEx extends IVideoManager {

    /**
     * The servers' video mute state of the channel sid, by uid.
     */
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus);

    /**
     * The IAVEngine video calls that IVideoManager doesn't carry: whole views per user, capture
     * orientation, watermark, encoder preset, custom capture frames, first-frame flags, and the
     * media side info and metadata (sent by the engines the side flags name).
     */
    void setupLocalView(BigoVideoCanvas canvas);

    /**
     * Takes the same canvas type as setupLocalView.
     */
    void setupRemoteView(BigoVideoCanvas canvas);

    void setVideoCaptureOrientation(AestronOrientation rotation);

    int setVideoWatermark(WatermarkOptions options);

    void setVideoEncoderConfiguration(AVEngineConstant.VideoEncoderConfiguration configuration, int mode);

    /**
     * Texture frames return nothing, while raw frames sent through sendCustomVideoCaptureRawData
     * return an int.
     */
    void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean mirror, double timeStamp);

    /**
     * The frame layout comes in param, unlike the texture call, which takes separate width, height
     * and rotation arguments.
     */
    int sendCustomVideoCaptureRawData(ByteBuffer buffer, int bufferLen, AestronVideoFrameParam param, double timeStamp);

    void clearFirstVideoFrameFlag(long uid);

    void enableFirstVideoFrameForMute(boolean enabled);

    void setMediaSideFlags(boolean audioEnabled, boolean videoEnabled, int totalSize);

    void sendMediaSideInfo(ByteBuffer data);

    /**
     * Incoming side info goes to this callback; outgoing side info goes through sendMediaSideInfo.
     */
    void setBigoMediaSideCallback(BigoMediaSideCallback callback);

    void sendMetadata(ByteBuffer data);

    /**
     * Metadata has the same split: it goes out through sendMetadata and comes in through this
     * observer.
     */
    void setMetadataObserver(OnMetadataCallback callback);
}
