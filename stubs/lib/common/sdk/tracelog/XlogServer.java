/*
 * Stand-in for the maker's trace-log servers (not available here): one HTTP server on 127.0.0.1
 * with the xlog query, token and report endpoints and the multipart file upload. It keeps the
 * tasks, tokens and files it was given and answers from them. Point the client at it with the
 * config keys xlog_http_url and xlog_bfs_url (both url()).
 */
package lib.common.sdk.tracelog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XlogServer {
  /** An upload task the server holds for an app: the days to upload, as epoch seconds. */
  private static final class Task {
    final long startSec;
    final long endSec;

    Task(long startSec, long endSec) {
      this.startSec = startSec;
      this.endSec = endSec;
    }
  }

  private final HttpServer server;
  private final int saveDays;
  private final Map<String, List<Task>> tasks = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

  public XlogServer(int saveDays) throws IOException {
    this.saveDays = saveDays;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    route("/xlog/query", this::query);
    route("/xlog/token", this::token);
    route("/xlog/report", this::report);
    server.createContext("/file/new", ex -> {
      try {
        upload(ex);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    });
    server.start();
  }

  private interface Endpoint {
    JSONObject answer(JSONObject request) throws JSONException;
  }

  private void route(String path, Endpoint endpoint) {
    server.createContext(path, ex -> {
      try {
        answer(ex, 200, endpoint.answer(readJson(ex)));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    });
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public void addTask(String appIdStr, long startSec, long endSec) {
    tasks.computeIfAbsent(appIdStr, k -> new CopyOnWriteArrayList<>()).add(new Task(startSec, endSec));
  }

  public byte[] file(String url) {
    return files.get(url);
  }

  private JSONObject query(JSONObject req) throws JSONException {
    String appId = req.optString("appidstr");
    if (appId.isEmpty()) {
      return fail(1, "no appidstr");
    }
    List<Task> pending = tasks.remove(appId);
    JSONObject data = new JSONObject().put("taskcount", pending == null ? 0 : pending.size());
    if (pending != null && pending.size() == 1) {
      Task task = pending.get(0);
      data.put("taskinfo", new JSONObject().put("appidstr", appId)
          .put("starttime", task.startSec).put("endtime", task.endSec));
    }
    return new JSONObject().put("code", 0).put("data", data);
  }

  private JSONObject token(JSONObject req) throws JSONException {
    String appId = req.optString("appidstr");
    if (appId.isEmpty()) {
      return fail(1, "no appidstr");
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, appId);
    return new JSONObject().put("code", 0)
        .put("data", new JSONObject().put("bfstoken", token).put("saveday", saveDays));
  }

  private JSONObject report(JSONObject req) throws JSONException {
    if (!files.containsKey(req.optString("url"))) {
      return fail(2, "unknown url");
    }
    reports.add(req);
    return new JSONObject().put("code", 0);
  }

  private void upload(HttpExchange ex) throws IOException, JSONException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int at = type.indexOf("boundary=");
    if (at < 0) {
      answer(ex, 400, fail(400, "not multipart"));
      return;
    }
    Map<String, byte[]> parts = new HashMap<>();
    Map<String, String> fileNames = new HashMap<>();
    parseMultipart(readAll(ex.getRequestBody()), type.substring(at + 9), parts, fileNames);
    byte[] auth = parts.get("Authorization");
    if (auth == null || !tokens.containsKey(new String(auth, StandardCharsets.UTF_8))) {
      answer(ex, 401, fail(401, "bad token"));
      return;
    }
    byte[] file = parts.get("file");
    if (file == null) {
      answer(ex, 400, fail(400, "no file"));
      return;
    }
    String query = String.valueOf(ex.getRequestURI().getQuery());
    String url = query.substring(query.indexOf('=') + 1) + "/" + files.size() + "_" + fileNames.get("file");
    files.put(url, file);
    long expire = System.currentTimeMillis() / 1000 + saveDays * 86400L;
    answer(ex, 200, new JSONObject().put("url", url).put("expire", String.valueOf(expire))
        .put("md5", md5(file)).put("size", String.valueOf(file.length)));
  }

  /** Splits a multipart body at its boundary into named parts and the names of file parts. */
  private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String delimiter = "--" + boundary;
    int pos = text.indexOf(delimiter);
    while (pos >= 0) {
      int headerStart = pos + delimiter.length() + 2;
      int headerEnd = text.indexOf("\r\n\r\n", headerStart);
      int next = text.indexOf("\r\n" + delimiter, headerStart);
      if (headerEnd < 0 || next < 0 || headerEnd > next) {
        return;
      }
      String headers = text.substring(headerStart, headerEnd);
      String name = attribute(headers, "name");
      if (name != null) {
        parts.put(name, text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
        String fileName = attribute(headers, "filename");
        if (fileName != null) {
          fileNames.put(name, fileName);
        }
      }
      pos = next + 2;
    }
  }

  private static String attribute(String headers, String key) {
    int at = headers.indexOf(" " + key + "=\"");
    if (at < 0) {
      return null;
    }
    int start = at + key.length() + 3;
    return headers.substring(start, headers.indexOf('"', start));
  }

  private static JSONObject fail(int code, String message) throws JSONException {
    return new JSONObject().put("code", code).put("message", message);
  }

  private static JSONObject readJson(HttpExchange ex) throws IOException {
    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    try {
      return new JSONObject(body);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static String md5(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (Exception e) {
      return "";
    }
  }

  private static void answer(HttpExchange ex, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
