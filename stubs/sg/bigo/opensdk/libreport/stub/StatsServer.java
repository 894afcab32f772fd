/*
 * Stand-in for the stats server (the maker's, not reachable here): a small HTTP server on
 * 127.0.0.1 that takes the POSTs of /statsapi/upreport (session records) and
 * /statsapi/outchannelevent (immediate events), turns the JSON "data" array back into bytes,
 * decodes the record with the project's own unmarshall, keeps it and answers {"code":0}; a body
 * that does not decode is answered with code 1, which the client treats as a data error.
 * The client reaches it through its report URL: StatisticsManager.setReportUrl(server.url()).
 */
package sg.bigo.opensdk.libreport.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo;
import sg.bigo.opensdk.libreport.proto.SDKReportInfo;

public class StatsServer {
  private final HttpServer server;
  private final BlockingQueue<SDKReportInfo> reports = new LinkedBlockingQueue<>();
  private final BlockingQueue<ImmediateSDKReportInfo> immediateReports = new LinkedBlockingQueue<>();

  public StatsServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/statsapi/upreport", ex -> {
      SDKReportInfo info = new SDKReportInfo();
      handle(ex, info, () -> reports.add(info));
    });
    server.createContext("/statsapi/outchannelevent", ex -> {
      ImmediateSDKReportInfo info = new ImmediateSDKReportInfo();
      handle(ex, info, () -> immediateReports.add(info));
    });
    server.start();
  }

  /** Base URL to hand to the client's report URL setting. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The next session record received, or null after the timeout. */
  public SDKReportInfo takeReport(long timeoutMs) throws InterruptedException {
    return reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  /** The next immediate-event batch received, or null after the timeout. */
  public ImmediateSDKReportInfo takeImmediateReport(long timeoutMs) throws InterruptedException {
    return immediateReports.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    server.stop(0);
  }

  private interface Keep {
    void keep();
  }

  private static void handle(HttpExchange ex, Object record, Keep keep) throws IOException {
    int code;
    if (!"POST".equals(ex.getRequestMethod())) {
      ex.sendResponseHeaders(405, -1);
      ex.close();
      return;
    }
    try {
      JSONArray data = new JSONObject(readAll(ex.getRequestBody())).getJSONArray("data");
      byte[] bytes = new byte[data.length()];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) data.getInt(i);
      }
      ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      if (record instanceof SDKReportInfo) {
        ((SDKReportInfo) record).unmarshall(bb);
      } else {
        ((ImmediateSDKReportInfo) record).unmarshall(bb);
      }
      keep.keep();
      code = 0;
    } catch (Exception e) {
      code = 1;
    }
    byte[] reply = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
    ex.sendResponseHeaders(200, reply.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(reply);
    }
  }

  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int n;
    while ((n = in.read(chunk)) > 0) {
      buf.write(chunk, 0, n);
    }
    return buf.toString("UTF-8");
  }
}
