/*
 * Defines an abstract media API whose shown implementation, CppProxy, forwards every call to a
 * native method. instance() hands the lookup to the native side and returns whatever object it
 * builds. Each proxy owns one nonzero native handle. It passes that handle as the first argument
 * of every native call and releases it at most once, through an atomic destroyed flag. The release
 * happens either on an explicit call to _djinni_private_destroy or when finalize runs. No method
 * may be called after release; that rule is checked only by assert.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediaCrossPlatformApi
{
  /**
   * Has no Java logic of its own; whether repeated calls return the same object is decided by the
   * native instance().
   */
  public static MediaCrossPlatformApi instance()
  {
    return CppProxy.instance();
  }

  public abstract boolean inChannel();

  /**
   * The map is built on the native side and returned unchanged. The same holds for
   * renewServerConfigToCache.
   */
  public abstract HashMap<Short, String> initializeServerConfigCacheDir(String paramString);

  public abstract int pollysdkSetAudioMixingPitch(int paramInt);

  public abstract int pollysdkSetLocalVoiceChanger(int paramInt);

  public abstract int pollysdkSetLocalVoiceEqualization(int paramInt1, int paramInt2);

  public abstract int pollysdkSetLocalVoiceEqualizerPreset(int paramInt);

  public abstract int pollysdkSetLocalVoicePitch(double paramDouble);

  public abstract int pollysdkSetLocalVoiceReverb(int paramInt1, int paramInt2);

  public abstract int pollysdkSetLocalVoiceReverbPreset(int paramInt);

  public abstract void preSetJoinChannelInfo(MediaChannelInfo paramMediaChannelInfo);

  public abstract HashMap<Short, String> renewServerConfigToCache(short paramShort, String paramString);

  public abstract void setAndroidDeviceInfo(String paramString1, String paramString2);

  public abstract void setAudioStatsListener(OnAudioStatsListener paramOnAudioStatsListener);

  /**
   * The two long arguments are passed to native code unchanged, after the handle, and the int
   * result is returned as the native side gives it.
   */
  public abstract int setLiveTranscoding(long paramLong1, long paramLong2, LiveTranscoding paramLiveTranscoding);

  public abstract void setLiveTranscodingCallback(LiveTranscodingCallback paramLiveTranscodingCallback);

  public abstract void setLocalAudioStatsListener(OnLocalAudioStatsListener paramOnLocalAudioStatsListener);

  public abstract void setMediaConfigsCallback(OnMediaConfigsCallback paramOnMediaConfigsCallback);

  public abstract void setMicSeatChangeListener(OnMsMicSeatChangeListener paramOnMsMicSeatChangeListener);

  public abstract void setPKChannelTs(long paramLong);

  /**
   * Passes its four arguments through in the same order, after the handle.
   */
  public abstract void setRtmpUrlRes(boolean paramBoolean, String paramString, int paramInt, long paramLong);

  public abstract void stopLiveTranscoding();

  /**
   * The only Java state is the native handle and the destroyed flag. All real work and all
   * listener storage live on the native side, reached through the handle.
   */
  public static final class CppProxy extends MediaCrossPlatformApi
  {
    /**
     * Starts false and only ever changes to true. Because it is atomic, destroy calls from
     * different threads, or from the finalizer, cannot both release the handle.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Never zero, as the constructor enforces. It is final, so it still holds the old value after
     * destroy.
     */
    private final long nativeRef;

    /**
     * Private, so only code inside this class or native code can create a proxy. A zero handle
     * throws before the field is set, so no proxy with a zero handle can exist.
     */
    private CppProxy(long paramLong)
    {
      if (paramLong == 0L)
        throw new RuntimeException("nativeRef is zero");
      this.nativeRef = paramLong;
    }

    /**
     * Called only from _djinni_private_destroy, which makes sure it runs at most once per proxy.
     */
    private native void nativeDestroy(long paramLong);

    private native boolean native_inChannel(long paramLong);

    private native HashMap<Short, String> native_initializeServerConfigCacheDir(long paramLong, String paramString);

    private native int native_pollysdkSetAudioMixingPitch(long paramLong, int paramInt);

    private native int native_pollysdkSetLocalVoiceChanger(long paramLong, int paramInt);

    private native int native_pollysdkSetLocalVoiceEqualization(long paramLong, int paramInt1, int paramInt2);

    private native int native_pollysdkSetLocalVoiceEqualizerPreset(long paramLong, int paramInt);

    private native int native_pollysdkSetLocalVoicePitch(long paramLong, double paramDouble);

    private native int native_pollysdkSetLocalVoiceReverb(long paramLong, int paramInt1, int paramInt2);

    private native int native_pollysdkSetLocalVoiceReverbPreset(long paramLong, int paramInt);

    private native void native_preSetJoinChannelInfo(long paramLong, MediaChannelInfo paramMediaChannelInfo);

    private native HashMap<Short, String> native_renewServerConfigToCache(long paramLong, short paramShort, String paramString);

    private native void native_setAndroidDeviceInfo(long paramLong, String paramString1, String paramString2);

    private native void native_setAudioStatsListener(long paramLong, OnAudioStatsListener paramOnAudioStatsListener);

    /**
     * Takes three longs: the handle first, then the caller's two values in their original order.
     */
    private native int native_setLiveTranscoding(long paramLong1, long paramLong2, long paramLong3, LiveTranscoding paramLiveTranscoding);

    private native void native_setLiveTranscodingCallback(long paramLong, LiveTranscodingCallback paramLiveTranscodingCallback);

    private native void native_setLocalAudioStatsListener(long paramLong, OnLocalAudioStatsListener paramOnLocalAudioStatsListener);

    private native void native_setMediaConfigsCallback(long paramLong, OnMediaConfigsCallback paramOnMediaConfigsCallback);

    private native void native_setMicSeatChangeListener(long paramLong, OnMsMicSeatChangeListener paramOnMsMicSeatChangeListener);

    private native void native_setPKChannelTs(long paramLong1, long paramLong2);

    private native void native_setRtmpUrlRes(long paramLong1, boolean paramBoolean, String paramString, int paramInt, long paramLong2);

    private native void native_stopLiveTranscoding(long paramLong);

    /**
     * Static native factory that the outer instance() calls directly.
     */
    public static native MediaCrossPlatformApi instance();

    /**
     * getAndSet returns the old value. The first caller sees false and frees the native side, and
     * every later caller sees true and skips. Example: an explicit destroy followed by finalize
     * leads to exactly one nativeDestroy.
     */
    public void _djinni_private_destroy()
    {
      if (!this.destroyed.getAndSet(true))
        nativeDestroy(this.nativeRef);
    }

    /**
     * Releases the native handle before the superclass finalizer runs. Because destroy is
     * idempotent, having already called it explicitly does no harm here.
     */
    public void finalize()
      throws Throwable
    {
      _djinni_private_destroy();
      super.finalize();
    }

    public boolean inChannel()
    {
      // The assert runs only when assertions are enabled. Every forwarding method below repeats
      // this check, passes nativeRef first, passes its other arguments unchanged, and returns the
      // native result where one exists.
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_inChannel(this.nativeRef);
    }

    public HashMap<Short, String> initializeServerConfigCacheDir(String paramString)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_initializeServerConfigCacheDir(this.nativeRef, paramString);
    }

    public int pollysdkSetAudioMixingPitch(int paramInt)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetAudioMixingPitch(this.nativeRef, paramInt);
    }

    public int pollysdkSetLocalVoiceChanger(int paramInt)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoiceChanger(this.nativeRef, paramInt);
    }

    public int pollysdkSetLocalVoiceEqualization(int paramInt1, int paramInt2)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoiceEqualization(this.nativeRef, paramInt1, paramInt2);
    }

    public int pollysdkSetLocalVoiceEqualizerPreset(int paramInt)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoiceEqualizerPreset(this.nativeRef, paramInt);
    }

    /**
     * The double pitch value reaches native code as-is, with no range check in Java.
     */
    public int pollysdkSetLocalVoicePitch(double paramDouble)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoicePitch(this.nativeRef, paramDouble);
    }

    public int pollysdkSetLocalVoiceReverb(int paramInt1, int paramInt2)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoiceReverb(this.nativeRef, paramInt1, paramInt2);
    }

    public int pollysdkSetLocalVoiceReverbPreset(int paramInt)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_pollysdkSetLocalVoiceReverbPreset(this.nativeRef, paramInt);
    }

    public void preSetJoinChannelInfo(MediaChannelInfo paramMediaChannelInfo)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_preSetJoinChannelInfo(this.nativeRef, paramMediaChannelInfo);
    }

    public HashMap<Short, String> renewServerConfigToCache(short paramShort, String paramString)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_renewServerConfigToCache(this.nativeRef, paramShort, paramString);
    }

    public void setAndroidDeviceInfo(String paramString1, String paramString2)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setAndroidDeviceInfo(this.nativeRef, paramString1, paramString2);
    }

    /**
     * Listener setters like this one pass the object straight to native code. Java keeps no
     * reference to it.
     */
    public void setAudioStatsListener(OnAudioStatsListener paramOnAudioStatsListener)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setAudioStatsListener(this.nativeRef, paramOnAudioStatsListener);
    }

    public int setLiveTranscoding(long paramLong1, long paramLong2, LiveTranscoding paramLiveTranscoding)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      return native_setLiveTranscoding(this.nativeRef, paramLong1, paramLong2, paramLiveTranscoding);
    }

    public void setLiveTranscodingCallback(LiveTranscodingCallback paramLiveTranscodingCallback)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setLiveTranscodingCallback(this.nativeRef, paramLiveTranscodingCallback);
    }

    public void setLocalAudioStatsListener(OnLocalAudioStatsListener paramOnLocalAudioStatsListener)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setLocalAudioStatsListener(this.nativeRef, paramOnLocalAudioStatsListener);
    }

    public void setMediaConfigsCallback(OnMediaConfigsCallback paramOnMediaConfigsCallback)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setMediaConfigsCallback(this.nativeRef, paramOnMediaConfigsCallback);
    }

    public void setMicSeatChangeListener(OnMsMicSeatChangeListener paramOnMsMicSeatChangeListener)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setMicSeatChangeListener(this.nativeRef, paramOnMsMicSeatChangeListener);
    }

    public void setPKChannelTs(long paramLong)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setPKChannelTs(this.nativeRef, paramLong);
    }

    public void setRtmpUrlRes(boolean paramBoolean, String paramString, int paramInt, long paramLong)
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      native_setRtmpUrlRes(this.nativeRef, paramBoolean, paramString, paramInt, paramLong);
    }

    public void stopLiveTranscoding()
    {
      assert (!this.destroyed.get()) : "trying to use a destroyed object";
      // Takes only the handle; any transcoding state it stops is kept on the native side.
      native_stopLiveTranscoding(this.nativeRef);
    }
  }
}
