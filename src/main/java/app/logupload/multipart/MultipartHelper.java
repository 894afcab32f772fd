/*
 * Streams form fields and files as multipart/form-data parts. Each part is opened by the boundary
 * line and its headers and closed by CRLF. The boundary is fixed once per process from the clock
 * when the class loads.
 */
package app.logupload.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the parts of a multipart/form-data body; the caller writes the closing boundary.
 */
public class MultipartHelper {
  /**
   * Must match the boundary the caller names in the Content-Type header and in the closing
   * --boundary-- line.
   */
  public static final String boundary = "----LogUploadBoundary" + Long.toHexString(System.currentTimeMillis());

  public static void writeParams(Map<String, String> params, OutputStream out) throws IOException {
    for (Map.Entry<String, String> param : params.entrySet()) {
      writeHeader(out, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n");
      // String.valueOf turns a null value into the text "null" instead of failing.
      out.write(String.valueOf(param.getValue()).getBytes(StandardCharsets.UTF_8));
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
  }

  public static void writeFiles(Map<String, File> files, OutputStream out) throws IOException {
    for (Map.Entry<String, File> file : files.entrySet()) {
      writeHeader(out, "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
          + file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n");
      try (InputStream in = new FileInputStream(file.getValue())) {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks; try-with-resources closes the file even if a write fails.
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void writeHeader(OutputStream out, String headers) throws IOException {
    // The blank line after the headers separates them from the part's body.
    out.write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
  }
}
