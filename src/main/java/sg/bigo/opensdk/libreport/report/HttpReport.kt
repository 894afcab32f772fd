/*
 * Sends a Marshallable report by HTTP POST and maps the outcome to an IReport result code. The
 * public report() marshals the object into little-endian bytes, wraps them as a JSON array of
 * numbers and passes the text to the private report(). That method opens a fresh connection, posts
 * the body and reads a JSON reply whose code field decides success. Subclasses only supply
 * urlSuffix, which is appended to the base URL from StatReportUrl on each call.
 */
package sg.bigo.opensdk.libreport.report

import sg.bigo.opensdk.utils.Log
import app.proto.Marshallable
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

const val TAG = "HttpReport"

abstract class HttpReport<T : Marshallable>(private val statReportUrl: StatReportUrl) : IReport<T> {

    /**
     * Set only while a request is in flight; the finally block of the private report() sets it
     * back to null on every path.
     */
    var httpConnect: HttpURLConnection? = null

    // url 末尾加上的后缀
    abstract val urlSuffix: String

    /**
     * 统计URL
     */
    private fun getReportUrl() = "${statReportUrl.getUrl()}${urlSuffix}"

    /**
     * The full URL is rebuilt on each report, so a new base URL takes effect on the next call.
     */
    fun setRemoteUrl(url: String?) {
        statReportUrl.setBaseRemoteUrl(url)
    }

    /**
     * Returns CODE_NOERR when the server answers 200 with code 0, and CODE_DATAERR for 200 with
     * any other code. It returns CODE_NETWORK for a non-200 status or for any Exception, including
     * a reply that is not valid JSON. A Throwable that is not an Exception, such as an Error, is
     * rethrown after the connection is closed.
     */
    private fun report(data: ByteArray): Int {
        var resultCode: Int? = null
        var ex: Throwable? = null
        try {
            Log.d(TAG, "report url : ${getReportUrl()}")
            if (httpConnect == null) {
                httpConnect = (URL(getReportUrl()).openConnection() as HttpURLConnection).also {
                    it.connectTimeout = 10000
                    it.readTimeout = 10000
                    it.doOutput = true
                    it.doInput = true
                    it.useCaches = false
                    it.instanceFollowRedirects = false
                    it.requestMethod = "POST"
                    it.setRequestProperty("Content-Type", "application/json;charset=utf-8")
                    it.setRequestProperty("Content-Length", "" + data.size)
                    it.connect()
                }
            }
            val httpUrlConnect = httpConnect ?: return IReport.ReportResult.CODE_NETWORK.also { httpConnect = null }
            httpUrlConnect.outputStream.write(data)

            if (httpUrlConnect.responseCode != 200) {
                resultCode = IReport.ReportResult.CODE_NETWORK
            } else {
                val br = BufferedReader(InputStreamReader(httpUrlConnect.inputStream, "UTF-8"))
                var line = br.readLine()
                val sb = StringBuffer()
                while (line != null) {
                    sb.append(line)
                    line = br.readLine()
                }
                Log.d(TAG, "result:$sb")

                val respone = JSONObject(sb.toString())
                val code = respone.getInt("code")
                Log.d(TAG, "result:$sb")
                resultCode = when (code) {
                    0 -> IReport.ReportResult.CODE_NOERR;
                    else -> IReport.ReportResult.CODE_DATAERR
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "report() called with: reportInfo = $data e : $e")
        } catch (e: Throwable) {
            ex = e
        } finally {
            // When a result code was set, the connection is closed here and that code is returned.
            // A return inside finally also discards any exception pending from the try block.
            if (resultCode != null) {
                httpConnect?.disconnect()
                httpConnect = null
                return resultCode
            }
            httpConnect?.run {
                try {
                    disconnect()
                } catch (e: IOException) {
                    Log.d(TAG, "关闭HTTP连接!", e)
                }
            }
            httpConnect = null
            // No code and no stored Throwable means an Exception was caught and logged, which
            // counts as a network failure.
            if (ex == null) {
                return IReport.ReportResult.CODE_NETWORK
            } else {
                throw ex
            }
        }
    }

    /**
     * Marshalling problems, such as a buffer overflow when size() undercounts, become
     * CODE_DATAERR. The inner report() already maps its own Exceptions, so only an Error from it
     * passes through here.
     */
    override fun report(reportInfo: T): Int {
        // 1. 数据上报
        return try {
            val buf = ByteBuffer.allocate(reportInfo.size())
            buf.order(ByteOrder.LITTLE_ENDIAN)
            reportInfo.marshall(buf)
            buf.rewind()
            val data = ByteArray(buf.remaining())
            buf.get(data)

            val root = JSONObject()
            // Each byte becomes a signed JSON number, so 0xFF is sent as -1, and the text body is
            // several times larger than the binary data.
            root.putOpt("data", JSONArray(data.toList()))
            root.put("showbody", 0)

            Log.d(TAG, "send info ！-> $reportInfo")

            report(root.toString().toByteArray())

        } catch (ex: Exception) {
            Log.d(TAG, "report: ", ex)
            IReport.ReportResult.CODE_DATAERR
        }
    }
}
