/*
 * Produces a device identifier that stays fixed once created. getDeviceId returns the static cache
 * when it is set, otherwise reads an id stored in the xlog_device_sp preferences. Only when that
 * is empty does it build one: it hashes the Android ID with the model, total memory and package
 * name, or a random UUID with the model, time and package name when the Android ID is empty or the
 * listed invalid value. A new id is saved back, and the method is synchronized so concurrent first
 * calls cannot each build a different id.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import java.util.UUID;

import app.context.AppContextHolder;
import app.log.AppLogger;
import app.log.LogUtil;
import app.util.AddressUtils;

public class DeviceIdUtils {

  /**
   * Shared cache; once it is non-empty, every later call returns it without reading preferences.
   */
  public static String deviceId;

  @WorkerThread
  public static synchronized String getDeviceId(Context context) {
    // A null context skips all lookup and generation, so the result is the cached id or the empty
    // string.
    if (context != null && TextUtils.isEmpty(deviceId)) {
      // Preferences are read through AppContextHolder.context, not the argument; if that holder is
      // null the lookup yields empty and a new id is built.
      deviceId =
          AppContextHolder.context != null ? AppContextHolder.context
              .getSharedPreferences("xlog_device_sp", Context.MODE_PRIVATE)
              .getString("key_device_id", "") : "";
      AppLogger.info("DeviceIDUtils", "getDeviceId : " + deviceId);

      if (TextUtils.isEmpty(deviceId)) {
        String andId = null;
        try {
          andId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
          AppLogger.error("DeviceIDUtils", "Get android id with exception");
        }

        String model = Build.MODEL;
        String amTotalMem = "";
        // Below API 16 amTotalMem stays empty and enters the hash as an empty segment, e.g.
        // "id_model__pkg".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // This uses the argument context, which is non-null here.
          ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          if (am != null) {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            try {
              am.getMemoryInfo(outInfo);
              amTotalMem = outInfo.totalMem + "";
            } catch (Exception ex) {
              AppLogger.info("读取MemInfo失败", "failMemAm with " + ex.getMessage());
            }
          }
        }

        AppLogger.info("DeviceIDUtils", "androidId : " + andId +
            ", model : " + model +
            ", amMem : " + amTotalMem);

        // An empty or known invalid android id falls back to a random one
        if (!TextUtils.isEmpty(andId) && !"9774d56d682e549c".equalsIgnoreCase(andId)) {
          deviceId = AddressUtils.hash(andId + "_" + model + "_" + amTotalMem + "_" + context.getPackageName());
        } else {
          // This input differs on every run, so the id survives only through the stored
          // preference.
          deviceId = AddressUtils.hash(UUID.randomUUID().toString().replace("-", "") +
              model + System.currentTimeMillis() + context.getPackageName());
        }

        // With no holder context the new id is kept only in the static field, for the life of this
        // process.
        if (AppContextHolder.context != null && !TextUtils.isEmpty(deviceId)) {
          SharedPreferences.Editor edit = AppContextHolder.context
              .getSharedPreferences("xlog_device_sp", Context.MODE_PRIVATE)
              .edit();
          edit.putString("key_device_id", deviceId);
          edit.apply();
        }

        LogUtil.info("DeviceIDUtils", "createDeviceId : " + deviceId);
      }
    }

    // Never returns null.
    return TextUtils.isEmpty(deviceId) ? "" : deviceId;
  }
}
