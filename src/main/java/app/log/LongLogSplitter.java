/*
 * Wraps another LogPrinter and cuts messages longer than 512 characters into consecutive
 * 512-character pieces, each written at the same level. Every level method wraps the matching
 * delegate call in a ChunkWriter, so writeChunked does the splitting once for all five levels.
 */
package app.log;

import android.text.TextUtils;

import java.util.ArrayList;

public class LongLogSplitter implements LogPrinter {

  private static final int CHUNK_LENGTH = 512;

  public interface ChunkWriter {
    int write(String tag, String msg);
  }

  public final LogPrinter delegate;

  public LongLogSplitter(LogPrinter delegate) {
    this.delegate = delegate;
  }

  @Override
  public void flush() {
    this.delegate.flush();
  }

  @Override
  public int verbose(String tag, String msg) {
    return writeChunked(tag, msg, new ChunkWriter() {
      @Override
      public int write(String tag, String msg) {
        return LongLogSplitter.this.delegate.verbose(tag, msg);
      }
    });
  }

  @Override
  public int debug(String tag, String msg) {
    return writeChunked(tag, msg, new ChunkWriter() {
      @Override
      public int write(String tag, String msg) {
        return LongLogSplitter.this.delegate.debug(tag, msg);
      }
    });
  }

  @Override
  public int info(String tag, String msg) {
    return writeChunked(tag, msg, new ChunkWriter() {
      @Override
      public int write(String tag, String msg) {
        return LongLogSplitter.this.delegate.info(tag, msg);
      }
    });
  }

  @Override
  public int warn(String tag, String msg) {
    return writeChunked(tag, msg, new ChunkWriter() {
      @Override
      public int write(String tag, String msg) {
        return LongLogSplitter.this.delegate.warn(tag, msg);
      }
    });
  }

  @Override
  public int error(String tag, String msg) {
    return writeChunked(tag, msg, new ChunkWriter() {
      @Override
      public int write(String tag, String msg) {
        return LongLogSplitter.this.delegate.error(tag, msg);
      }
    });
  }

  public final int writeChunked(String tag, String msg, ChunkWriter writer) {
    // Null or empty messages are dropped with 0 and never reach the delegate.
    if (TextUtils.isEmpty(msg)) {
      return 0;
    }

    // A message of up to 512 characters goes through in one call and returns the delegate's own
    // result.
    if (msg.length() <= CHUNK_LENGTH) {
      return writer.write(tag, msg);
    }

    ArrayList<String> chunks = new ArrayList<String>();
    // Example: a 1200-character message yields pieces 0-512, 512-1024 and 1024-1200; the last one
    // runs to the end because its endIndex of 1536 exceeds the length.
    for (int i = 0; i < msg.length(); ) {
      int endIndex = i + CHUNK_LENGTH;
      String string = endIndex < msg.length() ? msg.substring(i, endIndex) : msg.substring(i);
      chunks.add(string);
      i = endIndex;
    }

    int success = 0;
    for (String chunk : chunks) {
      success += writer.write(tag, chunk);
    }

    // Returns 1 if any piece was accepted, so a partial write still reports 1.
    return success > 0 ? 1 : 0;
  }
}
