/*
 * Wraps one LogUploader.uploadLogs call so it can be submitted to an executor. It passes the
 * config's callback, app id, server url, log directory and filter.
 */
package lib.common.xlog.upload;

import app.logupload.LogUploader;

/**
 * Runs one xlog upload, described by its config, off the main thread.
 */
public class UploadTask implements Runnable {
  private final LogUploader.UploadConfig config;

  public UploadTask(LogUploader.UploadConfig config) {
    this.config = config;
  }

  @Override
  public void run() {
    LogUploader.uploadLogs(config.callback, config.appId, 0, "1000", config.serverUrl, config.logDir, config.filter);
  }
}
