/*
 * Runs the media calls of an engine inside a channel it joins for that purpose. A static callback
 * is added first and removed last, so audio mixing, effect, transcoding and face-count events
 * print only while this run is active. Between the join and the leave, the calls go in order:
 * audio stream and volume, mixing and effect on an empty temp file, local preview and remote view,
 * then encoder, watermark, beauty, transcoding and side info. runFor waits follow the calls whose
 * answers arrive asynchronously.
 */
package sg.bigo.opensdk.api.impl;

import static sg.bigo.opensdk.api.impl.EngineExample.print;
import static sg.bigo.opensdk.api.impl.EngineExample.runFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.api.AVEngineConstant;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.WatermarkOptions;

/**
 * The media part of the example: joined to a channel, it mutes and unmutes, sets the volumes and
 * the speakerphone, mixes a file, plays an effect, sets up a local preview on a GLSurfaceView and
 * a remote view, an encoder preset, a watermark, beauty, a transcoding and sends side info,
 * printing what comes back.
 */
final class MediaExample {
    /**
     * The local uid. It is used both to join the channel and for the local preview canvas, so the
     * preview is bound to the user who joined.
     */
    private static final long ME = 7001L;

    /**
     * Static and stateless, so any number of runs can add and remove the same instance.
     */
    private static final IAVEngineCallback CALLBACK = new IAVEngineCallback() {
        @Override
        public void onAudioMixingStateChanged(int state, int errCode) {
            print("callback onAudioMixingStateChanged", state + ", " + errCode);
        }

        @Override
        public void onAudioEffectStateChange(int soundId, int state, int errCode) {
            print("callback onAudioEffectStateChange", soundId + ", " + state);
        }

        @Override
        public void onTranscodingUpdated() {
            print("callback onTranscodingUpdated", "");
        }

        @Override
        public void onFaceNumGot(int faceNum) {
            print("callback onFaceNumGot", faceNum);
        }
    };

    private MediaExample() {
    }

    static void run(Context context, IAVEngine engine) throws Exception {
        engine.addCallback(CALLBACK);
        // The role is set before the join call rather than switched after it.
        engine.setClientRole(AVEngineConstant.ClientRole.ROLE_BROADCAST);
        engine.joinChannel("media-room", "token-1", ME, "", new JoinChannelCallback() {
            @Override
            public void onSuccess(ChannelInfo channelInfo) {
                print("callback media join onSuccess", channelInfo);
            }

            @Override
            public void onFailed(int resCode) {
                print("callback media join onFailed", resCode);
            }

            @Override
            public void onTokenVerifyError(String channelName) {
                print("callback media join onTokenVerifyError", channelName);
            }
        });
        runFor(1500);

        // Muting and unmuting back to back exercises both paths and leaves the stream unmuted for
        // the rest of the run.
        engine.muteLocalAudioStream(true);
        engine.muteLocalAudioStream(false);
        engine.adjustRecordingSignalVolume(300);
        engine.adjustPlaybackSignalVolume(80);
        engine.setEnableSpeakerphone(true);
        print("setEnableSpeakerphone(true), isSpeakerphoneEnabled", engine.isSpeakerphoneEnabled());

        // createTempFile makes a zero-length file, so mixing and the effect are given a file with
        // no audio in it; their state callbacks show how the engine reports that.
        File song = File.createTempFile("song", ".mp3");
        engine.startAudioMixing(song.getPath(), false, false, 1);
        runFor(200);
        engine.stopAudioMixing();
        // Following AudioEngine.playEffect's parameters, this is sound id 1, one loop, pitch 1.0,
        // pan 0.0, gain 100.0, published and played locally; the returned int is printed.
        print("playEffect", engine.playEffect(1, song.getPath(), 1, 1.0, 0.0, 100.0, true, true));
        runFor(200);

        // The local view and the remote canvas are built on the same Robolectric context.
        GLSurfaceView local = new GLSurfaceView(context);
        engine.setupLocalView(new BigoVideoCanvas(local, AVEngineConstant.RenderMode.CENTER_CROP, ME));
        engine.startPreview();
        BigoRendererView remote = new BigoRendererView(context);
        RendererCanvas canvas = new RendererCanvas(context);
        // The canvas is put inside the renderer view before the view is attached, and that same
        // canvas then becomes the remote video of uid 7002.
        remote.addView(canvas, new RelativeLayout.LayoutParams(360, 640));
        engine.attachRendererView(remote);
        engine.setupRemoteVideo(new VideoCanvas(canvas, AVEngineConstant.RenderMode.FIT_CENTER, 7002L));
        engine.setVideoEncoderConfiguration(AVEngineConstant.VideoEncoderConfiguration.CONFIG_640_360_800000, 15);

        File mark = File.createTempFile("mark", ".png");
        // Writes a 16×16 ARGB bitmap as a real PNG file for the watermark to load; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(mark)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("setVideoWatermark", engine.setVideoWatermark(new WatermarkOptions(mark.getPath(), 10, 10, 16, 16)));
        engine.enableBeautyMode(true);
        engine.setBeautifySmoothSkin(60);
        engine.getFaceNum();

        // A LiveTranscoding with no users in it; the print shows what the engine returns in that
        // case.
        print("setLiveTranscoding, no users", engine.setLiveTranscoding(new LiveTranscoding()));
        // The side info is the string's bytes in the platform's default charset.
        engine.sendMediaSideInfo(ByteBuffer.wrap("side-info".getBytes()));
        runFor(300);

        // Preview stops before the leave. The callback is removed only after the 300 ms wait, so
        // events raised while leaving still print.
        engine.stopPreview();
        engine.leaveChannel();
        runFor(300);
        engine.removeCallback(CALLBACK);
    }
}
