/*
 * Wraps a native effect engine loaded from several shared libraries. It exposes one lazily created
 * instance and many native methods for rendering, materials, makeup and text overlays. Before the
 * first instance is built, getInstance reserves shared EGL pbuffer contexts through ContextManager
 * and then restores the caller's EGL context; if those contexts cannot be made current, it marks
 * the engine disabled. Native code calls back through static methods: postEventFromNative routes
 * events either straight into handleMessageSync or onto a background HandlerThread, and
 * getAudioVolumeFromNative asks the registered volume callback. Listeners are held through weak
 * references, so callers must keep their own strong references alive.
 */
package com.lorlator.mobile.venus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.lorlator.mobile.sharedcontext.ContextManager;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates and destroys Venus and passes data to Venus.
 */
@Keep
public class VenusEffectService {
    private final static String TAG = "VenusEffectService";
    public final static int TYPE_STICKER = 1;
    public final static int TYPE_GESTURE = 2;
    public final static int SEGMENT_TYPE_FOR_STICKER = 0x01;
    public final static int SEGMENT_TYPE_FOR_HAIR = 0x02;
    public final static String INTERFACE_KEY_RECORDING_PAGE = "recording";
    public final static String INTERFACE_KEY_EDITING_PAGE = "editing";
    private static final int MSG_LOAD_SOUND = 1;
    private static final int MSG_PLAY_SOUND = 2;
    private static final int MSG_STOP_SOUND = 3;
    private static final int MSG_UNLOAD_SOUND = 4;
    private static final int MSG_RESUME_SOUND = 5;
    private static final int MSG_PAUSE_SOUND = 6;
    private static final int MSG_FADING_SOUND = 7;
    private static final int MSG_MASQUERADE = 11;
    private static final int MSG_HAIR_COLOR_STICKER = 21;
    /**
     * Started inside getInstance before the private constructor runs. The mEventHandler field
     * initializer reads its looper, so building an instance before this thread exists would throw
     * NullPointerException.
     */
    private static HandlerThread sEventThread;

    static {
        // These libraries load in this order when the class is first initialized. A missing
        // library throws UnsatisfiedLinkError, and the class then cannot be used.
        System.loadLibrary("c++_shared");
        System.loadLibrary("sdkLog");
        System.loadLibrary("sharedcontext");
        System.loadLibrary("venus");
    }

    /**
     * Set by disableVenus and never cleared in this class. If it is already true when getInstance
     * first runs, that call skips all EGL work, closes the engine and builds the instance
     * directly.
     */
    public static boolean sSharedContextFail = false;
    public static boolean sMatchWanted = true;
    public static int sTryTime = 0;
    public static int sOkTime = 0;
    public static int sOnlineCore = 0;
    public static int sTotalCore = 0;
    public static int sVenusCore = 0;
    public static int[] sFailReason;

    public static class BlendMaterial {
        public float[] angle;
        public MorphImageInfo imageInfo;
    }

    public interface PreCreateCallback {
        void run();
    }

    public static void setPreCreateCallback(PreCreateCallback callback) {
        sPreCreateCallback = callback;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * Double-checked locking on the volatile sInstance lets only one thread build the instance.
     * The face-engine init at the end runs on every call, not only the first, and a negative
     * result is only logged.
     */
    public static VenusEffectService getInstance() {
        if (sInstance == null) {
            synchronized (VenusEffectService.class) {
                if (sInstance == null) {
                    sEventThread = new HandlerThread("VenusEffectService");
                    sEventThread.start();
                    if (!sSharedContextFail) {
                        // Saves the caller's current context, display and draw/read surfaces,
                        // because making the pooled contexts current below replaces whatever this
                        // thread had bound.
                        EGL10 egl10 = (EGL10) EGLContext.getEGL();
                        EGLContext glContext = egl10.eglGetCurrentContext();
                        EGLDisplay glDisplay = egl10.eglGetCurrentDisplay();
                        EGLSurface glSurface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);
                        EGLSurface glReadSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
                        if (glContext != EGL10.EGL_NO_CONTEXT) {
                            Log.e(TAG, "[getInstance] create venus on non-GLContext thread ");
                        } else {
                            Log.e(TAG, "[getInstance] create venus on GLContext thread " + Thread.currentThread().getName());
                        }

                        // Reserves RESERVE_SHARED_CONTEXT_NUM (2) tiny 4x4 pbuffer contexts,
                        // making each current as it is created. A handle of 0 or a failed
                        // makeCurrent stops the loop, so slots after the failure stay 0; for
                        // example, a failure on the second context leaves {first, 0}.
                        long[] sharedContext = new long[RESERVE_SHARED_CONTEXT_NUM];
                        boolean SharedContextSucceed = true;
                        for (int i = 0; i < RESERVE_SHARED_CONTEXT_NUM; i++) {
                            long s = ContextManager.createSharedPbufferContext(4, 4);
                            boolean b = (s != 0) && (ContextManager.makeCurrent(s) == EGL10.EGL_SUCCESS);
                            if (b) {
                                sharedContext[i] = s;
                            } else {
                                SharedContextSucceed = false;
                                // The failed handle is released here because it is never stored in
                                // the array, and the release loop below only walks stored, nonzero
                                // handles.
                                ContextManager.releaseSharedContext(s);
                                break;
                            }
                        }

                        if (!SharedContextSucceed) {
                            Log.e(TAG, "[getInstance][TEST] create shared context fail");
                            // Failure disables the engine, but creation still continues below, so
                            // the caller gets an instance either way.
                            disableVenus();
                        } else {
                            Log.e(TAG, "[getInstance][TEST] create shared context ok ");
                        }

                        // CONFIG_RESERVE_SHARED is true and the array always has two slots, so
                        // this call always happens. sPreCreateCallback must therefore be set
                        // before the first getInstance.
                        if (CONFIG_RESERVE_SHARED && sharedContext.length >= 1) {
                            sPreCreateCallback.run();
                        }

                        // Gives native code the GLES 3.0 flag before the constructor calls
                        // nativeCreate.
                        boolean gles30Enabled = ContextManager.isGLES30Enabled();
                        VenusEffectService.setVenusContext(gles30Enabled);

                        // Constructed while the pooled contexts still exist; they are released
                        // only after the constructor, and so nativeCreate, has returned.
                        VenusEffectService service = new VenusEffectService();

                        for (long s : sharedContext) {
                            if (0 != s) {
                                ContextManager.releaseSharedContext(s);
                            }
                        }

                        // The saved context is made current again only when the caller had one;
                        // otherwise the thread keeps whatever binding the release loop left.
                        if (glContext != EGL10.EGL_NO_CONTEXT) {
                            egl10.eglMakeCurrent(glDisplay, glSurface, glReadSurface, glContext);
                            Log.e(TAG, "[getInstance] recover glContext " + Thread.currentThread().getName());
                        }

                        sInstance = service;
                    } else {
                        // A failure flagged before this call means no contexts are reserved, no
                        // GLES flag is sent and the saved EGL state is never touched.
                        disableVenus();

                        if (CONFIG_RESERVE_SHARED) {
                            sPreCreateCallback.run();
                        }

                        sInstance = new VenusEffectService();
                    }
                }
            }
        }
        int ret = VenusEffectService.initBVTgetHumanFaceEngine();
        if (ret < 0) {
            Log.e(TAG, "[getInstance] fail to init BVTgetHumanFaceEngine: " + ret);
        }
        return sInstance;
    }

    /**
     * Sets the flag before closing, so a later first-time getInstance takes the branch without EGL
     * setup.
     */
    public static void disableVenus() {
        sSharedContextFail = true;
        closeVenus();
    }

    public static native int initBVTgetHumanFaceEngine();

    public static native int getFaceNumAdvanced();

    public static native int getFaceNumBasis(int height, int width, int stride, byte[] outImage);

    public static native void setVenusContext(boolean gles30Enabled);

    public static native void setVenusPaths(String config, String resource);

    public static native void configMainThreadCVBO(boolean opened);

    public static native void closeVenus();

    public static native boolean checkPermission(Context context);

    public static native int authorize(Context context);

    public static PreCreateCallback sPreCreateCallback = null;
    private static final int RESERVE_SHARED_CONTEXT_NUM = 2;
    private static final boolean CONFIG_RESERVE_SHARED = true;
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile VenusEffectService sInstance = null;

    /**
     * Hands native code a WeakReference instead of this. postEventFromNative later unwraps it with
     * get() and drops the event once the instance has been collected.
     */
    private VenusEffectService() {
        nativeCreate(new WeakReference<VenusEffectService>(this));
    }

    public static native void registerSTMobileFaceInfo();

    public static native void unRegisterSTMobileFaceInfo();

    public static native void setResourcePaths(String[] paths);

    public static native void removeAllResourcePaths();

    public static native void setDebugEnabled(boolean debug);

    public static native void setBigonnType(int type);

    public static native void setMakeupLevel(int level);
    /** for 106 */
    public static final int MAKEUP_LEVEL_106 = 1;
    public static final int MAKEUP_LEVEL_240 = 2;

    public static native String getTimeCostStr();

    public static native void resetTimeCost();

    public static native boolean blendFace(BlendMaterial image1, BlendMaterial image2, BlendMaterial result);

    private native void nativeCreate(Object obj_this);

    private native void nativeRelease();

    /**
     * EventHandler drops queued events while this is 0. Nothing in this class's Java code changes
     * it from 0.
     */
    private long mNativeService = 0;

    @Override
    public void finalize() throws Throwable {

        super.finalize();
    }

    private void release() {
        nativeRelease();
    }

    /**
     * Held weakly so registering a sound listener does not keep it alive. Once it is collected,
     * getSoundNotifyHandler returns null and sound messages are logged as lost.
     */
    private WeakReference<ISoundNotify> mSoundNotify;

    public synchronized void setSoundNotifyHandler(ISoundNotify notify) {
        if (notify != null) {
            mSoundNotify = new WeakReference<ISoundNotify>(notify);
        } else {
            mSoundNotify = null;
        }
    }

    private synchronized ISoundNotify getSoundNotifyHandler() {
        if (mSoundNotify != null) {
            return mSoundNotify.get();
        } else {
            return null;
        }
    }

    /**
     * Held weakly, like the sound listener. A collected callback makes MSG_MASQUERADE return
     * false.
     */
    private WeakReference<IMasqueradeStatusCallback> mMasqueradeStatusCallback;

    public synchronized void setMasqueradeStatusCallback(IMasqueradeStatusCallback notify) {
        if (notify != null) {
            mMasqueradeStatusCallback = new WeakReference<IMasqueradeStatusCallback>(notify);
        } else {
            mMasqueradeStatusCallback = null;
        }
    }

    private synchronized IMasqueradeStatusCallback getMasqueradeStatusCallback() {
        if (mMasqueradeStatusCallback != null) {
            return mMasqueradeStatusCallback.get();
        } else {
            return null;
        }
    }

    public interface VenusErrorCallback {
        void onError(int errCode, String errStr);
    }

    /**
     * Held weakly. Passing null clears it.
     */
    private WeakReference<VenusErrorCallback> mVenusErrorCallbackWP;

    public synchronized void setVenusErrorCallback(VenusErrorCallback callback) {
        if (callback != null) {
            mVenusErrorCallbackWP = new WeakReference<VenusErrorCallback>(callback);
        } else {
            mVenusErrorCallbackWP = null;
        }
    }

    public interface HairColorStickerCallback {
        void onHairColorStickerShown(boolean isShown);
    }

    /**
     * Static, so the hair-color listener is shared by every instance. It is guarded by the class
     * lock through the two synchronized static methods below.
     */
    private static WeakReference<HairColorStickerCallback>
            sHairColorStickerCallbackWP;
    public static synchronized void setHairColorStickerCallback(HairColorStickerCallback callback) {
        if (callback != null) {
            sHairColorStickerCallbackWP = new WeakReference<HairColorStickerCallback>(callback);
        } else {
            sHairColorStickerCallbackWP = null;
        }
    }
    private static synchronized HairColorStickerCallback geHairColorStickerCallback() {
        if (sHairColorStickerCallbackWP != null) {
            return sHairColorStickerCallbackWP.get();
        } else {
            return null;
        }
    }
    /**
     * Target type for the Gson parse in handleMessageSync. Field names must match the JSON keys,
     * and keys that are absent leave the Java defaults 0, 0.0f or null.
     */
    public class SoundMsg {
        public String path;
        public int uid;
        public int loop;

        public float initialFading;
        public float deltaFading;

        private SoundMsg() {
        }
    }

    /**
     * Returns true only when a live listener took the message; for MSG_LOAD_SOUND it returns
     * whatever onLoad returns. obj must be a String or null, because it is cast and parsed before
     * msg is examined.
     */
    private boolean handleMessageSync(int msg, int arg1, int arg2, Object obj) {
        Gson gson = new Gson();
        // Gson gives null for a null string, and only the sound cases dereference the result.
        // Example: {"path":"a.mp3","uid":3,"loop":1} with MSG_PLAY_SOUND calls onStart("a.mp3", 3,
        // 1).
        SoundMsg sound = gson.fromJson((String) obj, SoundMsg.class);
        switch (msg) {
        case MSG_LOAD_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            return notify.onLoad(sound.path, sound.uid);
        }
        case MSG_PLAY_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onStart(sound.path, sound.uid, sound.loop);
            return true;
        }
        case MSG_STOP_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onStop(sound.path, sound.uid);
            return true;
        }
        case MSG_UNLOAD_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onUnLoad(sound.path, sound.uid);
            return true;
        }
        case MSG_RESUME_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onResume(sound.path, sound.uid);
            return true;
        }
        case MSG_PAUSE_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onPause(sound.path, sound.uid);
            return true;
        }
        case MSG_FADING_SOUND: {
            ISoundNotify notify = getSoundNotifyHandler();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            notify.onStartFading(sound.path, sound.uid, sound.initialFading, sound.deltaFading);
            return true;
        }
        case MSG_MASQUERADE:
        {
            IMasqueradeStatusCallback notify = getMasqueradeStatusCallback();
            if (notify == null) {
                Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                return false;
            }
            // Only arg1 == 1 reports tracking. Any other value, such as 0 or 2, passes false.
            notify.onTrack(arg1 == 1);
            return true;
        }
        case MSG_HAIR_COLOR_STICKER:
        {
            // The callback runs if one is present, but this case has no return of its own, so
            // MSG_HAIR_COLOR_STICKER always yields false.
            HairColorStickerCallback callback = geHairColorStickerCallback();
            if (callback != null) {
                callback.onHairColorStickerShown(arg1 == 1);
            }
        }
        // falls through to the unknown-message log
        default:
            Log.w(TAG, "[handleStaticMessage] unknown static msg , ignore " + msg);
            return false;
        }
    }


//    异常日志回调
    public interface ErrorReport {}
    /**
     * Starts as an empty implementation so the field is never null. setErrorReport ignores null,
     * which keeps that true.
     */
    public static ErrorReport
            sErrorReport = new ErrorReport() {};
    public static void setErrorReport(ErrorReport errorReport) {
        if (errorReport != null) {
            sErrorReport = errorReport;
        }
    }
    @Keep
    private static void postErrorReportFromNative(int errorCode, int msg) {
        Log.e(TAG, "postErrorReportFromNative " + errorCode);
        // the default error report only logs the error
        Log.e(TAG, "[onError] lost error " + errorCode);
    }

//    Native ==> Java 事件回调
    public class EventHandler extends Handler {
        private VenusEffectService mService;

        public EventHandler(VenusEffectService service, Looper looper) {
            super(looper);
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after mNativeService is 0 are dropped here.
            if (mService.mNativeService == 0) {
                Log.w(TAG, "[handleMessage] went away with unhandled events");
                return;
            }
            if (msg == null) {
                Log.w(TAG, "[handleMessage] msg is null ??");
                return;
            }
            try {
                // The switch has only a default branch, so every message that reaches it is logged
                // and ignored.
                switch (msg.what) {
                default: {
                    Log.w(TAG, "[handleMessage] unknown msg , ignore");
                }
                break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "");
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before
     * nativeCreate hands native code a reference to this instance.
     */
    private EventHandler mEventHandler = new EventHandler(this, sEventThread.getLooper());

    /**
     * A null obj_this means a synchronous event: it is handled on the calling thread through
     * getInstance, which can create the instance, and the return value is the handler's result.
     * Any other obj_this must be the WeakReference from the constructor. The message is then
     * queued to the event thread, and true is returned even though the handler only logs it.
     */
    private static boolean postEventFromNative(Object obj_this, int what, int arg1, int arg2, Object obj) {
        Log.d(TAG, "[postEventFromNative] msg = " + what);
        if (obj_this == null) {
            if (VenusEffectService.getInstance() != null && getInstance().handleMessageSync(what, arg1, arg2, obj)) {
                return true;
            }
            return false;
        }

        VenusEffectService service = (VenusEffectService) ((WeakReference) obj_this).get();
        if (service == null) {
            Log.w(TAG, "[postEventFromNative] lost msg = " + what + " (object released)");
            return false;
        }

        if (service.mEventHandler != null) {
            Message m = service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            service.mEventHandler.sendMessage(m);
        }
        return true;
    }

    public native boolean loadMaterial(String name, byte[] content);

    public native void unloadMaterial();

    public interface AudioVolumeCallback {
        float getVolume(int beat);
    }

    private static AudioVolumeCallback sAudioVolumeCallback;

    public static void setAudioVolumeCallback(AudioVolumeCallback cb) {
        Log.d(TAG, "[setAudioVolumeCallback] callback = " + cb);
        // The setter and getter share the AudioVolumeCallback class lock, so a native caller on
        // another thread reads the latest callback.
        synchronized(AudioVolumeCallback.class) {
            sAudioVolumeCallback = cb;
        }
    }

    private static AudioVolumeCallback getAudioVolumeCallback() {
        synchronized(AudioVolumeCallback.class) {
            return sAudioVolumeCallback;
        }
    }

    /**
     * Returns the callback's volume for the given beat, or 0f when none is set; for example, beat
     * 4 with no callback gives 0f.
     */
    private static float getAudioVolumeFromNative(int beat) {
        AudioVolumeCallback cb = getAudioVolumeCallback();
        if (cb != null) {
            float volume = cb.getVolume(beat);
            Log.d(TAG, "[getAudioVolumeFromNative] volume = " + volume);
            return volume;
        } else {
            Log.e(TAG, "[getAudioVolumeFromNative] has not callback.");
            return 0f;
        }
    }

    public native int getTriggerFlags();

    // same as the full render, without a global vector
    public int render(int textureId, long timeStamp, boolean frontCamera, float[] surfaceTexMatrix, int ofs,
                      int[] outTexSize, int outOfs, byte[] renderBuf, int width, int height, int rotation, int mirrored,
                      int yuvOrder, int sampleStride, int format, float[] screenRotation, float[] sequentialRecog) {
        // screenRotation goes into the full overload as matrix, sequentialRecog as quaternion, and
        // null as globalVec.
        return render(textureId, timeStamp, frontCamera, surfaceTexMatrix, ofs, outTexSize, outOfs,
                renderBuf, width, height, rotation, mirrored, yuvOrder, sampleStride, format, screenRotation, sequentialRecog, null);
    }

    public int render(int textureId, long timeStamp, boolean frontCamera,
                      float[] surfaceTexMatrix, int ofs,
                      int[] outTexSize, int outOfs,
                      byte[] renderBuf,
                      int width, int height,
                      int rotation,
                      int mirrored,
                      int yuvOrder, int sampleStride, int format,
                      float[] matrix, float[] quaternion,
                      float[] globalVec) {
        // Native rendering runs only when ContextManager reports a shared context. Otherwise the
        // input textureId is returned unchanged, so the frame passes through with no effect
        // applied.
        if (ContextManager.isShared()) {
            return native_render(textureId, timeStamp, frontCamera, surfaceTexMatrix, ofs, outTexSize, outOfs,
                    renderBuf, width, height, rotation, mirrored, yuvOrder, sampleStride, format, matrix, quaternion, globalVec);
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return textureId;
        }
    }


    public int render2(int textureId, long timeStamp, boolean frontCamera,
                       byte[] renderBuf,
                      int width, int height,
                      int rotation,
                      int mirrored) {
        // Same shared-context guard as render, with the same pass-through of textureId.
        if (ContextManager.isShared()) {
            return native_render2(textureId, timeStamp, frontCamera, renderBuf, width, height, rotation, mirrored);
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return textureId;
        }
    }

    public native boolean isInitSuccess();

    public native int native_render(int textureId, long timeStamp, boolean frontCamera,
                                    float[] surfaceTexMatrix, int ofs,
                                    int[] outTexSize, int outOfs,
                                    byte[] renderBuf,
                                    int width, int height,
                                    int rotation,
                                    int mirrored,
                                    int yuvOrder, int sampleStride, int format,
                                    float[] matrix, float[] quaternion,
                                    float[] globalVec);

    public native int native_render2(int textureId, long timeStamp, boolean frontCamera,
                                    byte[] renderBuf,
                                    int width, int height,
                                    int rotation,
                                    int mirrored);

    public native void setOutputSize(int width, int height);


    public native boolean getNewFacePoint(int index, float[] outputFace);


    public native boolean getNewFacePointST(int character, Object[] outputResult);

    public native boolean onRecordStart();

    public native boolean onRecordStop();

    public native String getStickerResult();

    /**
     * Enters native GL-thread state only under a shared context; otherwise it only logs.
     * exitGLThread uses the same guard, so the calls stay paired when the context changes in
     * between.
     */
    public void enterGLThread() {
        if (ContextManager.isShared()) {
            native_enterGLThread();
        } else {
            Log.e(TAG, "[enterGLThread] current context is NOT shared");
        }
    }

    public void exitGLThread() {
        if (ContextManager.isShared()) {
            native_exitGLThread();
        } else {
            Log.e(TAG, "[exitGLThread] current context is NOT shared");
        }
    }

    public native void native_enterGLThread();
    public native void native_exitGLThread();

    public native int[] getActiveAction();

    public native void setSoundEndOfPlay(String name, int loop);

    public native void setAllEndofPlay();

    public native void nativePostEffectEnable(boolean enable);

    public native void setFaceliftLevel(int groupIndex, int materialIndex, boolean needPlayAudio);

    public native void setStrengthForType(int KEY_TYPE, float value);

    public native int setMakeupForType(int MAKEUP_TYPE, String path);

    public native int removeMakeupByType(int MAKEUP_TYPE);

    public native void setBlendShapeDatas(String[] label, float[] blendshapes,
                                          int blendshapeSize, float[] mouth);

    public native void setTongue(float value);

    public static class CustomMaterial {
        public int mWidth;
        public int mHeight;
        public int mMaterialId;
        public byte[] mBuffer;
        public CustomMaterial(int materialId, int width, int height, byte[] buffer) {
            mMaterialId = materialId;
            mWidth = width;
            mHeight = height;
            mBuffer = buffer;
        }
    }

    public native void setCustomMaterial(CustomMaterial[] material);

    public native void clearCustomMaterial(int type);

    public native void setMaskTexture(int texture, int textureWidth, int textureHeight, int type);

    public static class MorphImageInfo {
        public float[] landmarks;
        public CustomMaterial image;
    }
    public static class MorphTransitionInfo {
        public int[] showTime;
        public int[] transitionTime;
        public int[] showIndices;
    }
    public static class MorphMaterial {
        public MorphImageInfo[] imageInfos;
        public MorphTransitionInfo transitionInfo;
    }

    public native boolean setMorphMaterial(MorphMaterial material);
    public native boolean updateMorphMaterial(MorphImageInfo outputImage);
    public native void clearMorphMaterial();

    public static class TextView {
        public int textureId;
        public boolean needTransition;
        public int showDurationMs;
        public float widthRatio;
        public float heightRatio;
        public float xPosRatio;
        public float yPosRatio;
        public int red;
        public int green;
        public int blue;
    }
    /**
     * TEXVIEW_LYRIC and TEXVIEW_QUOTATION are the type values for setTextView, showTextView and
     * clearTextView.
     */
    public static final int TEXVIEW_LYRIC = 0;
    public static final int TEXVIEW_QUOTATION = 1;
    public native void setTextView(int type, TextView[] texViews);
    public native void showTextView(int type, boolean needShow);
    public native void clearTextView(int type);

    public native boolean exec(String data);
    public native boolean exec2(String data);

    // type is INTERFACE_KEY_EDITING_PAGE or INTERFACE_KEY_RECORDING_PAGE
    public native boolean switchInterface(String type);

    public native void simpleRender(int textureId, int type);
}
