/*
 * Returns the name from Application, else the held context's package name, else the empty string,
 * so callers never get null.
 */
package app.context;

import android.app.Application;

/**
 * Names the process the SDK runs in.
 */
public class ProcessUtils {
  public static String getProcessName() {
    String name = Application.getProcessName();
    if (name == null && AppContextHolder.context != null) {
      name = AppContextHolder.context.getPackageName();
    }
    return name == null ? "" : name;
  }
}
