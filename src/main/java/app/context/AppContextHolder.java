/*
 * Stores the application context of a given context, or the context itself when it has none; null
 * clears the field.
 */
package app.context;

import android.content.Context;

/**
 * Holds the application context that the SDK was started with.
 */
public class AppContextHolder {
  public static volatile Context context;

  public static void setContext(Context ctx) {
    context = ctx == null ? null : ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
  }
}
