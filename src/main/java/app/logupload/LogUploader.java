/*
 * Uploads the app's log files: it flushes every printer of both loggers, checks that the xlog
 * folder under the app's external files dir can be listed and that the network is up, zips the
 * folder into upload_tmp, then POSTs the zip as multipart form data. The whole flow runs on the
 * calling thread and blocks on file and network I/O. Each outcome goes to the optional
 * UploadCallback: onResponse for a 2xx status, otherwise onError with a local code or the HTTP
 * status.
 */
package app.logupload;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

import app.audio2.AudioCommandDispatcher;
import app.context.AppContextHolder;
import app.data.NetworkUtils;
import app.log.LogPrinter;
import app.log.LogUtil;
import app.logupload.multipart.MultipartHelper;

public class LogUploader {

    /**
     * errorCode is either a local code (1, 2, 3, 5, 6) or the HTTP status of a non-2xx reply, and
     * cause is only set when an exception is passed on.
     */
    public interface UploadCallback {
        void onResponse(int statusCode, String responseBody);
        void onError(int errorCode, String message, Throwable cause);
    }

    /**
     * Settings with defaults: appId "0" and an empty logDir.
     */
    public static class UploadConfig {
        public String appId = "0";
        public String serverUrl = "http://files.example";
        public UploadCallback callback;
        public FileFilter filter;
        public String logDir = "";
    }

    /**
     * cb may be null, and then every outcome is silent. nsToken is sent as a form field, not a
     * header, and filterRules goes on to addToZip.
     */
    public static void uploadLogs(UploadCallback cb, String modelName, int uid, String appVersion, String serverUrl, String nsToken, FileFilter filterRules) {
        // 在日志上传之前调用
        File logDir;

        // Flushing happens before the folder is checked and zipped, so buffered log lines are
        // already on disk when the zip is built.
        for (LogPrinter printer : LogUtil.fallbackLogger.printers) {
            printer.flush();
        }
        for (LogPrinter printer : LogUtil.logger.printers) {
            printer.flush();
        }

        logDir = new File(AppContextHolder.context.getExternalFilesDir(null) + File.separator + "xlog");
        // 1. check logDir exists
        if (logDir.exists() && !logDir.isFile()) {
            // File.listFiles returns null when the folder cannot be listed, and that case is
            // reported as code 2.
            if (logDir.listFiles() == null) {
                if (cb != null) {
                    cb.onError(2, "xlog directory is empty", null);
                }
                return;
            }
        } else {
            if (cb != null) {
                cb.onError(1, "xlog dir not exists", null);
            }
            return;
        }

        // 2. check network status
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.context)) {
            if (cb != null) {
                cb.onError(3, "network not available", null);
            }
            return;
        }

        // 3. prepare the temporary upload directory
        File uploadDir = new File(AppContextHolder.context.getExternalFilesDir(null) + File.separator + "upload_tmp");
        // The mkdir result is not checked. If it fails, opening the zip stream throws, the catch
        // sets result to false, and the caller gets code 5.
        if (!uploadDir.exists() || !uploadDir.isDirectory()) {
            uploadDir.mkdir();
        }
        // 4. compress and upload logs
        String compressFilePath = uploadDir.getAbsolutePath() + File.separator + "appLog_ver" + appVersion + "_" + modelName + "_" + uid + ".zip";
        File compressFile = new File(compressFilePath);

        boolean result;
        File sourceDir = new File(logDir.getAbsolutePath());
        if (sourceDir.exists()) {
            FileOutputStream fileOut = null;
            CheckedOutputStream checkedOut = null;
            ZipOutputStream zipOut = null;
            try {
                fileOut = new FileOutputStream(compressFile.getAbsolutePath());
                checkedOut = new CheckedOutputStream(fileOut, new CRC32());
                zipOut = new ZipOutputStream(checkedOut);
                // This boolean alone decides whether the upload runs. A false return and any
                // exception both end in error code 5.
                result = AudioCommandDispatcher.addToZip(sourceDir, zipOut, "", "xlog", filterRules);
            } catch (Exception e) {
                Log.e("CompressTool", "IOEx:", e);
                result = false;
            } finally {
                // The streams close outermost first, so ZipOutputStream finishes the archive
                // before the checked and file streams under it close.
                AudioCommandDispatcher.closeQuietly(zipOut);
                AudioCommandDispatcher.closeQuietly(checkedOut);
                AudioCommandDispatcher.closeQuietly(fileOut);
            }
        } else {
            result = false;
        }

        if (result) {
            Log.d("DfsUploader", "start file upload : " + compressFile.getName() + ", host : " + serverUrl);
            Map<String, String> params = new HashMap<>();
            // This goes into the request body as a form part named Authorization, not as an HTTP
            // header.
            params.put("Authorization", nsToken);
            Map<String, File> files = new HashMap<>();
            files.put("file", compressFile);
            URL url = null;
            HttpURLConnection conn = null;
            OutputStream out = null;
            BufferedReader reader = null;

            try {
                // serverUrl is joined as-is, so a trailing slash on it would put a double slash
                // before "file".
                String uri = serverUrl + "/file/new?bucket=" + "applog";
                url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();// 获取URLConnection对象，对应的这个是HttpURLConnection
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);// post方式不能使用缓存
                // 1000 * 30 = 30000 ms, used for both the connect and the read timeout.
                conn.setConnectTimeout(1000 * 30);
                conn.setReadTimeout(1000 * 30);
                // 设置请求头信息
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                conn.setRequestProperty("Charset", "UTF-8");
                // 设置边界
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MultipartHelper.boundary);

                // 连接，从上述url.openConnection()至此的配置必须要在conn.connect()之前完成
                conn.connect();
                // The body is written in order: the parameter parts, then the file parts, then the
                // closing "--boundary--" line that ends the multipart body.
                out = new DataOutputStream(conn.getOutputStream());
                MultipartHelper.writeParams(params, out);
                MultipartHelper.writeFiles(files, out);
                byte[] end_data = ("--" + MultipartHelper.boundary + "--" + "\r\n").getBytes();// 数据结束标志
                out.write(end_data);
                out.flush();
                // Reading the response code completes the request and waits for the server's
                // status line.
                int statusCode = conn.getResponseCode();
                InputStream is;
                // Non-2xx bodies come from getErrorStream, which may be null, hence the null check
                // below.
                if (statusCode >= 200 && statusCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                StringBuffer response = new StringBuffer();
                if (is != null) {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // readLine drops line breaks, so a multi-line body is passed to the callback
                    // joined into one string.
                    for (String line = ""; (line = reader.readLine()) != null;) {
                        response.append(line);
                    }
                }
                if (cb != null) {
                    if (statusCode >= 200 && statusCode < 300) {
                        cb.onResponse(statusCode, response.toString());
                    } else {
                        cb.onError(statusCode, response.toString(), null);
                    }
                }
            } catch (Exception e) {
                if (cb != null) {
                    // Any failure while connecting, writing or reading lands here as code 6, with
                    // the exception's message and cause.
                    cb.onError(6, e.getMessage(), e);
                }
            } finally {
                // These close calls run even after a success. An IOException here reports code 2,
                // so one upload can trigger onResponse and then onError.
                try {
                    if (conn != null) {
                        // 关闭连接
                        conn.disconnect();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    if (cb != null) {
                        cb.onError(2, e.getMessage(), e);
                    }
                }
            }

        } else {
            if (cb != null) {
                // Code 5 covers both a failed or empty compression and a missing source folder.
                cb.onError(5, "compress error or no filter file", null);
            }
        }
    }
}
