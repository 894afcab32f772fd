package app.audio2;

import android.content.Context;

/**
 * The SDK's shared helpers: native library loading, the protocol's marshal helpers and the
 * file helpers that the other parts call.
 */
public class AudioCommandDispatcher {
  public static final AudioCommandDispatcher INSTANCE = new AudioCommandDispatcher();

  public static AudioCommandDispatcher getInstance() {
    return INSTANCE;
  }

  /** Loads a native library; failing loads are reported as UnsatisfiedLinkError, as by the host. */
  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }

  public void loadLibrary(Context context, String name) {
    loadLibrary(name);
  }

  // ---- library loading and device (audio) ----

  // ---- marshal helpers (protocol) ----

  // ---- file and zip helpers (log upload) ----

  // ---- statistics ----

  // ---- video ----
}
