/*
 * Base for calls to the trace-log server. Subclasses supply a path and a JSON body, and start
 * queues the POST on the shared upload executor. The callback runs on that executor thread with
 * the parsed reply, or with null.
 */
package lib.common.sdk.tracelog.request

import app.data.Response
import app.log.LogUtil
import app.settings.TraceSettings
import lib.common.xlog.upload.executor.UploadExecutor
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One JSON POST to the trace-log server at the remote config's url, else the built-in one. The
 * reply's "code" and whole body become the Response; the callback gets null when no JSON came back.
 */
abstract class XlogHttpRequest(private val path: String, private val callback: (Response?) -> Unit) {

    abstract fun body(): JSONObject

    fun start() {
        UploadExecutor.executor.execute { callback(send()) }
    }

    private fun send(): Response? {
        val config = TraceSettings.config
        // A remote address counts only when it is present and non-empty.
        val baseUrl = config.remoteXLogUrl?.logUrl?.takeIf { it.isNotEmpty() } ?: config.localXLogUrl.logUrl
        var conn: HttpURLConnection? = null
        // Network errors, missing streams and non-JSON replies all fall to the catch and become
        // null.
        return try {
            conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            conn.outputStream.use { it.write(body().toString().toByteArray()) }
            val status = conn.responseCode
            // Non-2xx replies are read from the error stream, so their JSON still reaches the
            // callback.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val json = JSONObject(stream.bufferedReader().use { it.readText() })
            // Example: a 500 reply whose JSON has no code key gives a Response with code 500.
            Response(json.optInt("code", status), json, json.optString("message"))
        } catch (e: Exception) {
            LogUtil.error(TraceSettings.TAG, "request $path failed", e)
            null
        } finally {
            conn?.disconnect()
        }
    }
}
