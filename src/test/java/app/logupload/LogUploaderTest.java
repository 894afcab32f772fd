package app.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppContextHolder;
import app.log.LogUtil;
import app.log.XlogWriter;
import lib.common.sdk.tracelog.XlogServer;
import sg.bigo.opensdk.xlog.Xlog;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
  static class Result implements LogUploader.UploadCallback {
    int code = -1;
    String body;

    public void onResponse(int statusCode, String responseBody) {
      code = statusCode;
      body = responseBody;
    }

    public void onError(int errorCode, String message, Throwable cause) {
      code = errorCode;
      body = message;
    }
  }

  private XlogServer server;

  @Before
  public void setUp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AppContextHolder.setContext(context);
    // The writer is a process-wide singleton that opened its appender at first use, possibly in an
    // earlier test's files dir; open it on this test's dirs as the SDK's start would.
    XlogWriter.getInstance().openAppender(context, 4);
    server = new XlogServer(30);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void aLoggedLineReachesTodaysXlogFileAndIsUploadedZipped() throws Exception {
    String line = "upload me " + System.nanoTime();
    LogUtil.info("UploadJob", line);
    waitForLineInTodaysFile(line);
    String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    Result result = new Result();
    LogUploader.uploadLogs(result, "device", 0, "1000", server.url(), token(), f -> f.getName().contains(today));

    assertEquals(200, result.code);
    String zip = zipText(server.file(new JSONObject(result.body).getString("url")));
    assertTrue(zip.contains("xlog/" + Xlog.currentFile().getName()));
    assertTrue(zip.contains(line));
  }

  @Test
  public void noFileForTheDateIsCodeFiveAndATokenTheServerNeverGaveIsItsStatus() throws Exception {
    LogUtil.info("UploadJob", "today's line");
    Result noFile = new Result();
    LogUploader.uploadLogs(noFile, "device", 0, "1000", server.url(), token(), f -> f.getName().contains("19990101"));
    assertEquals(5, noFile.code);

    Result badToken = new Result();
    LogUploader.uploadLogs(badToken, "device", 0, "1000", server.url(), "not-a-token", f -> true);
    assertEquals(401, badToken.code);
  }

  private String token() throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/xlog/token").openConnection();
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write("{\"appidstr\":\"log-test-app\"}".getBytes(StandardCharsets.UTF_8));
    }
    String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new JSONObject(body).getJSONObject("data").getString("bfstoken");
  }

  private static void waitForLineInTodaysFile(String line) throws Exception {
    File file = Xlog.currentFile();
    for (int i = 0; i < 500; i++) {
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
        text.append(entry.getName()).append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return text.toString();
  }
}
