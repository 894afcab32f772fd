package sg.bigo.opensdk.api;

import java.io.OutputStream;
import java.util.Map;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.VideoCanvas;

/**
 * 视频控制业务
 */
public interface IVideoManager {

    /**
     * 为引擎设置本地视频的 View
     *
     * @param view BigoRendererView
     */
    void attachRendererView(BigoRendererView view);

    /**
     * 为引擎设置本地视频的 View
     *
     * @param videoCanvas view需要设置的VideoCanvas
     */
    void setupLocalVideo(@NonNull VideoCanvas videoCanvas);

    /**
     * 为指定uid设置远端视频的 View。
     *
     * @param videoCanvas view需要设置的VideoCanvas
     */
    void setupRemoteVideo(@NonNull VideoCanvas videoCanvas);

    /**
     * 设置本地渲染模式
     *
     * @param mode 渲染模式
     */
    void setLocalRenderMode(int mode);

    /**
     * 设置本地视频的镜像显示模式
     *
     * @param mirrorMode 镜像模式
     */
    void setLocalVideoMirrorMode(int mirrorMode);

    /**
     * 开启本地视频预览
     *
     */
    void startPreview();

    /**
     * 停止本地视频预览
     *
     */
    void stopPreview();

    /**
     * 启用视频
     */
    void enableVideo();

    /**
     * 禁用视频
     */
    void disableVideo();

    /**
     * 启用/禁用本地视频采集
     *
     * @param enable true为启动视频采集
     */
    void enableLocalVideo(boolean enable);

    /**
     * 是否停止发送本地视频流
     *
     * @param mute 为true则不发送
     */
    void muteLocalVideoStream(boolean mute);

    /**
     * 启用/禁用video流。
     *
     * @param uid  为uid
     * @param mute true为屏蔽某uid
     */
    void muteRemoteVideoStream(long uid, boolean mute);

    /**
     * 是否停止所有或者一部分远端用户的video流
     *
     * @param mute mute为true，停止所有或部分远端用户的video流。
     */
    void muteAllRemoteVideoStreams(boolean mute);

    /**
     * 切换本地前置或者后置摄像头
     */
    void switchCamera();

    /**
     * @return true，则手机支持闪光灯。
     */
    boolean isCameraTorchSupported();

    /**
     * 是否打开闪光灯
     */
    void setCameraTorchOn(boolean enable);

    /**
     * 设置是否启用美颜
     *
     * @param enable enable为true启用美颜,为false时关闭美颜
     */
    void enableBeautyMode(boolean enable);

    /**
     * 设置美颜强度参数
     *
     * @param level 美颜强度
     */
    void setBeautifyStrength(int level);

    /**
     * 设置摄像头视频大眼强度
     *
     * @param beautifyLevel 视频大眼强度
     */
    void setBeautifyBigEye(int beautifyLevel);

    /**
     * 设置摄像头视频瘦脸强度
     *
     * @param beautifyLevel 视频瘦脸强度
     */
    void setBeautifyThinFace(int beautifyLevel);

    /**
     * 设置摄像头视频滤镜效果
     *
     * @param filterName  滤镜的某个不同的样式效果
     * @param strengthPer 滤镜效果强度
     */
    void setBeautifyFilter(String filterName, int strengthPer);

    /**
     * 设置摄像头视频美白
     *
     * @param algoKey 指定算法种类
     * @param level   美白强度
     */
    void setBeautifySkinWhite(String algoKey, int level);

    /**
     * 设置贴纸
     *
     * @param path 贴纸路径
     */
    void setSticker(String path);

    /**
     * 获取人脸数量
     *
     */

    void getFaceNum();

    /**
     * 启用Venus引擎
     *
     * @param path 路径地址
     */
    void enableVenusEngine(String path);

    /**
     * 视频配置
     *
     * @param configs 配置
     */
    void setVideoConfigs(Map<Integer, Integer> configs);



    /**
     * 自定义码率上限

     * @param videoDecodeSizes 分辨率w
     * @param videoDecodeSizeh 分辨率h
     * @param videoFps 帧率
     * @param bitrates 码率
     * @param FitBitrates 码率fit
     * @param videoEncodeBitRateMin 最小码率
     * @param videoEncodeBitRateMax 最大码率

     */
    void setVideoRateArrays(int[] videoDecodeSizes, int[] videoDecodeSizeh, int[] videoFps, int[] bitrates, int[] FitBitrates, int[] videoEncodeBitRateMin, int[] videoEncodeBitRateMax);

    /**
     * This listener and getVideoPlaySmoothStatus both deal with the same playback smoothness
     * state.
     */
    void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener);

    boolean getVideoPlaySmoothStatus();

    void clearRenderView();

    /**
     * The snapshot is written to out, and the return value reports whether it succeeded. The
     * caller keeps ownership of the stream.
     */
    boolean snapshot(final int uid, final OutputStream out);

    /**
     * 更新所有视频的编码分辨率,
     *
     * @param width  宽
     * @param height 高
     */

    void setAllVideoMaxEncodeParams(int width, int height);

    /**
     * 回调贴纸获取接口
     *
     * @param callback 回调
     */
    void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback);

    /**
     * 处理一帧画面数据
     */
    void onDrawFrame(byte[] buff, int length, int width, int height, int rotation);

    /**
     * type selects a beauty feature, and the method reports whether it is suggested as enabled.
     */
    boolean isSuggestBeautyTypeEnable(int type);

    void releaseBeautyResource();

    void setDefaultMuteAllRemoteVideoStreams(boolean mute);

    /**
     * This method is deprecated, and setCustomVideoCapture takes the same boolean in its place.
     */
    @Deprecated
    void enableCustomVideoCapture(boolean enable);

    void setCustomVideoCapture(boolean enable);
}
