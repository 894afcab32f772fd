/*
 * Shared single-thread executor: tasks run one at a time, in the order they were submitted.
 */
package lib.common.xlog.upload.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread that xlog uploads and their requests run on, in order.
 */
public class UploadExecutor {
  public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "xlog-upload");
    // Daemon, so a queued upload does not keep the process alive.
    thread.setDaemon(true);
    return thread;
  });
}
