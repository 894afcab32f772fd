/*
 * Runs log upload against local servers. setUp creates an engine on the LBS stub and reopens the
 * process-wide XlogWriter on this test's directories. It then points TraceSettings at an
 * XlogServer for uploads and reports and at a StatsServer for statistics. Each test writes a log
 * line and waits until it is in today's Xlog file. It then starts an upload directly, through the
 * engine, or through the server-task query loop. Finally it checks the completion code, the report
 * the XlogServer received, the uploaded zip's entries and the stage events the StatsServer got.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.lbs.stub.LbsServer;
import app.log.LogUtil;
import app.log.XlogWriter;
import app.settings.TraceSettings;
import lib.common.sdk.tracelog.XlogServer;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent;
import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo;
import sg.bigo.opensdk.libreport.proto.ParamInfo;
import sg.bigo.opensdk.libreport.stub.StatsServer;
import sg.bigo.opensdk.log.TraceLogUploader;
import sg.bigo.opensdk.xlog.Xlog;

@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {
  private LbsServer lbsServer;
  private XlogServer xlogServer;
  private StatsServer statsServer;
  private IAVEngine engine;
  private AVContext avContext;
  /**
   * Each test takes one completion; add on this queue throws IllegalStateException once four are
   * already waiting.
   */
  private final BlockingQueue<Integer> completions = new ArrayBlockingQueue<>(4);

  @Before
  public void setUp() throws Exception {
    lbsServer = new LbsServer(4001, 4002);
    xlogServer = new XlogServer(30);
    statsServer = new StatsServer();
    Context context = RuntimeEnvironment.getApplication();
    engine = IAVEngine.create(context, "log-app", null, new IAVEngineCallback(), lbsServer.testEnv());
    // The writer is a process-wide singleton that opened its appender when it was first used,
    // maybe in an earlier test's files dir; open it again on this test's dirs.
    XlogWriter.getInstance().openAppender(context, 4);
    avContext = ((AVEngineProxy) engine).getAVContext();
    // What AvConfigUpdateListener hands on when the Apollo config (key 3) names the servers.
    TraceSettings.INSTANCE.parseConfig(avContext, new JSONObject().put("xlog_http_url", xlogServer.url())
        .put("xlog_bfs_url", xlogServer.url()).put("stat_http_url", statsServer.url()).toString());
  }

  @After
  public void tearDown() throws Exception {
    if (IAVEngine.sInstance != null) {
      IAVEngine.sInstance.destroy();
    }
    xlogServer.stop();
    statsServer.stop();
    lbsServer.close();
  }

  @Test
  public void aLoggedLineIsUploadedInTodaysFileAndTheUploadIsReported() throws Exception {
    String line = "upload me " + System.nanoTime();
    LogUtil.info("UploadJob", line);
    waitForLineInTodaysFile(line);

    engine.uploadLog(completions::add);

    // 0 means success, and the server got exactly one report, for this app id and with upload type
    // 2.
    assertEquals(Integer.valueOf(0), nextCompletion());
    assertEquals(1, xlogServer.reports.size());
    JSONObject report = xlogServer.reports.get(0);
    assertEquals("log-app", report.getString("appidstr"));
    assertEquals(2, report.getInt("uploadtype"));
    String zip = zipText(xlogServer.file(report.getString("url")));
    // Entries are named with an xlog/ prefix and today's file name, and the logged line must be
    // inside.
    assertTrue(zip.contains("xlog/" + Xlog.currentFile().getName()));
    assertTrue(zip.contains(line));
    // each stage's result reaches the statistics (immediate event 1); the report stage is 4
    assertTrue(reportsStage(4, 0));
  }

  @Test
  public void aDateWithNoFileEndsWithTheUploadErrorAndNothingIsReported() throws Exception {
    LogUtil.info("UploadJob", "today's line");

    // Uploading a date with no log file completes with 3 and sends no report.
    uploader().uploadXlog(completions::add, Collections.singletonList("19990101"), 2);

    assertEquals(Integer.valueOf(3), nextCompletion());
    assertTrue(xlogServer.reports.isEmpty());
  }

  @Test
  public void theEnabledQueryLoopUploadsTheDaysOfTheServersTask() throws Exception {
    String line = "asked for " + System.nanoTime();
    LogUtil.info("UploadJob", line);
    waitForLineInTodaysFile(line);
    // The time is taken in seconds, the unit the task's bounds use.
    long now = new Date().getTime() / 1000;
    // from yesterday, a second later in the day than the task's end now: today is still one of its days
    xlogServer.addTask("log-app", now - 86399, now);

    // Enabling upload starts the loop that asks the server for tasks.
    engine.enableUploadLog(true);
    // Robolectric's clock starts near 0, so the loop's first query waits out one interval.
    ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);

    // This waits up to 500 × 20 ms for the upload. Upload type 1 then marks a server task, against
    // 2 for uploadLog.
    for (int i = 0; i < 500 && xlogServer.reports.isEmpty(); i++) {
      Thread.sleep(20);
    }
    assertEquals(1, xlogServer.reports.size());
    assertEquals(1, xlogServer.reports.get(0).getInt("uploadtype"));
    assertTrue(zipText(xlogServer.file(xlogServer.reports.get(0).getString("url"))).contains(line));
  }

  private TraceLogUploader uploader() {
    return (TraceLogUploader) avContext.getLogUpLoader();
  }

  /** The callback is posted to the callback looper (main), so the main looper runs while waiting. */
  private Integer nextCompletion() throws InterruptedException {
    // 500 rounds of idling followed by a 20 ms poll give about 10 s. Returning null on timeout
    // makes the caller's assertEquals fail.
    for (int i = 0; i < 500; i++) {
      ShadowLooper.idleMainLooper();
      Integer code = completions.poll(20, TimeUnit.MILLISECONDS);
      if (code != null) {
        return code;
      }
    }
    return null;
  }

  private boolean reportsStage(int requestType, int resCode) throws InterruptedException {
    // Each round advances the main looper 500 ms of Robolectric time and waits up to 200 ms for an
    // immediate report. A null report counts as no events.
    for (int i = 0; i < 40; i++) {
      ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
      ImmediateSDKReportInfo report = statsServer.takeImmediateReport(200);
      for (ImmediateLibOpenEvent event : report == null ? Collections.<ImmediateLibOpenEvent>emptyList() : report.getCEvents()) {
        // Event 1 matches only when request_type (u8) and res_code (u32) both equal the values
        // asked for.
        if (event.getEventId() == 1 && param(event, "request_type").getU8Val() == requestType
            && param(event, "res_code").getU32Val() == resCode) {
          return true;
        }
      }
    }
    return false;
  }

  private static ParamInfo param(ImmediateLibOpenEvent event, String name) {
    for (ParamInfo p : event.getParams()) {
      if (name.equals(p.getParamName())) {
        return p;
      }
    }
    // A missing parameter gives an empty ParamInfo, so reading its value does not throw
    // NullPointerException.
    return new ParamInfo();
  }

  private static void waitForLineInTodaysFile(String line) throws Exception {
    // currentFile is read once, so the wait is for today's file as named at the start.
    File file = Xlog.currentFile();
    for (int i = 0; i < 500; i++) {
      // The whole file is read as UTF-8 each round, for up to 500 × 10 ms, before failing with the
      // file's path.
      if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(line)) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("line not in " + file);
  }

  private static String zipText(byte[] zip) throws Exception {
    StringBuilder text = new StringBuilder();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        // Each entry's name, a newline and its content are appended, so contains() can match entry
        // names as well as logged lines.
        text.append(entry.getName()).append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return text.toString();
  }
}
