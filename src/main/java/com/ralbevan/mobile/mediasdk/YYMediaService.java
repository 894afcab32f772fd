/*
 * Runs as a bindable Android service whose binder hands clients the service object itself. On SDK
 * levels below 18 it enters the foreground during onCreate by reflection: it looks up
 * startForeground and stopForeground and falls back to setForeground if either is missing.
 * Separately, startServiceForeground and stopServiceForeground call the foreground API directly
 * and record the state in isStartForeground. This lets stop act only after a successful start.
 * onDestroy always goes through stopServiceForeground.
 */
package com.ralbevan.mobile.mediasdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import app.log.Logger;

public class YYMediaService extends Service
{
  /**
   * Parameter types for the reflective setForeground lookup; the two arrays below serve
   * startForeground and stopForeground.
   */
  private static final Class<?>[] mSetForegroundSignature = { Boolean.TYPE };
  private static final Class<?>[] mStartForegroundSignature;
  private static final Class<?>[] mStopForegroundSignature;
  private static final String TAG = "yy-media";
  private final IBinder mBinder = new LocalBinder();
  /**
   * True only between a startServiceForeground with a non-null notification and the next
   * stopServiceForeground.
   */
  private AtomicBoolean isStartForeground = new AtomicBoolean(false);
  private Object[] mSetForegroundArgs = new Object[1];
  private Method mSetForeground;
  private Object[] mStartForegroundArgs = new Object[2];
  private Method mStartForeground;
  private Object[] mStopForegroundArgs = new Object[1];
  private Method mStopForeground;

  static
  {
    mStartForegroundSignature = new Class[] { Integer.TYPE, Notification.class };
    mStopForegroundSignature = new Class[] { Boolean.TYPE };
  }

  /**
   * If either lookup fails, both methods are cleared and setForeground is tried instead. If that
   * also fails, all three stay null after logging.
   */
  private void initForeground()
  {
    try
    {
      this.mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
      this.mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
      return;
    }
    catch (NoSuchMethodException localNoSuchMethodException1)
    {
      this.mStartForeground = null;
      this.mStopForeground = null;
      Logger.error("yy-biz", "", localNoSuchMethodException1);
      try
      {
        this.mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        return;
      }
      catch (NoSuchMethodException localNoSuchMethodException2)
      {
        Logger.error("yy-biz", "", localNoSuchMethodException2);
      }
    }
  }

  /**
   * Failures from invoke are logged, not rethrown. An exception thrown inside the target method
   * arrives wrapped in InvocationTargetException.
   */
  private void invokeMethod(Method paramMethod, Object[] paramArrayOfObject)
  {
    try
    {
      paramMethod.invoke(this, paramArrayOfObject);
      return;
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      Logger.error("yy-biz", "invokeMethod", localInvocationTargetException);
      return;
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      Logger.error("yy-biz", "invokeMethod", localIllegalAccessException);
    }
  }

  public IBinder onBind(Intent paramIntent)
  {
    Logger.info("yy-media", "[YYMediaService]on bind by yymedia client.");
    return this.mBinder;
  }

  public void onCreate()
  {
    super.onCreate();
    // The reflective path runs only below SDK 18. On newer levels the service leaves the
    // foreground state to startServiceForeground.
    if (Build.VERSION.SDK_INT < 18)
    {
      initForeground();
      startForegroundCompat();
    }
    Logger.info("yy-media", "[YYMediaService]created.");
  }

  public void onDestroy()
  {
    Logger.info("yy-media", "[YYMediaService]destroying..");
    super.onDestroy();
    stopServiceForeground();
    Logger.info("yy-media", "[YYMediaService]destroyed.");
  }

  public void startForegroundCompat()
  {
    if (this.mStartForeground != null)
    {
      // Passes 1024 as the notification id, with an empty Notification.
      this.mStartForegroundArgs[0] = Integer.valueOf(1024);
      this.mStartForegroundArgs[1] = new Notification();
      invokeMethod(this.mStartForeground, this.mStartForegroundArgs);
      return;
    }
    this.mSetForegroundArgs[0] = Boolean.valueOf(true);
    invokeMethod(this.mSetForeground, this.mSetForegroundArgs);
  }

  public void startServiceForeground(int paramInt, Notification paramNotification)
  {
    // Stops any current foreground first, so a new call replaces the old state. A null
    // notification therefore leaves the service out of the foreground even if it was in it before.
    stopServiceForeground();
    if (paramNotification != null)
    {
      startForeground(paramInt, paramNotification);
      this.isStartForeground.set(true);
    }
  }

  public void stopForegroundCompat()
  {
    if (this.mStopForeground != null)
    {
      this.mStopForegroundArgs[0] = Boolean.valueOf(true);
      invokeMethod(this.mStopForeground, this.mStopForegroundArgs);
      return;
    }
    this.mSetForegroundArgs[0] = Boolean.valueOf(false);
    invokeMethod(this.mSetForeground, this.mSetForegroundArgs);
  }

  public void stopServiceForeground()
  {
    if (this.isStartForeground.get())
    {
      // Passing true also removes the foreground notification.
      stopForeground(true);
      this.isStartForeground.set(false);
    }
  }

  public class LocalBinder extends Binder
  {
    public LocalBinder()
    {
    }

    /**
     * Returns the outer service instance, so bound clients call its methods directly.
     */
    public YYMediaService getService()
    {
      return YYMediaService.this;
    }
  }
}
