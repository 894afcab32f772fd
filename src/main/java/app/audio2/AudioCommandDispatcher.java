package app.audio2;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

  /**
   * Adds {@code file} to the zip under {@code parentPath + name}: a directory with all its
   * children, a plain file only when the filter accepts it. True when at least one file went in.
   */
  public static boolean addToZip(File file, ZipOutputStream out, String parentPath, String name, FileFilter filter) throws IOException {
    String entryName = parentPath + name;
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      boolean added = false;
      if (children != null) {
        for (File child : children) {
          added |= addToZip(child, out, entryName + "/", child.getName(), filter);
        }
      }
      return added;
    }
    if (filter != null && !filter.accept(file)) {
      return false;
    }
    out.putNextEntry(new ZipEntry(entryName));
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
    out.closeEntry();
    return true;
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing more can be done with a stream that fails to close
    }
  }

  // ---- statistics ----

  // ---- video ----
}
