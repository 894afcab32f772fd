/*
 * Stateless helpers for the log upload: report wraps each stage's result in a ReportEventTask
 * posted to the main thread, and getDefaultDates counts days back from today.
 */
package stats.common.core.trace

import app.data.MainThreadHandler
import app.settings.task.ReportEventTask
import sg.bigo.opensdk.api.IAVContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers of the xlog upload: the result of each request stage goes to the statistics as an
 * immediate event, and the default dates to upload.
 */
object TraceLogUtils {

    /**
     * requestType: 1 query, 2 token, 3 file upload, 4 report; uploadType: 1 by the server's task,
     * 2 by the user.
     */
    @JvmStatic
    fun report(context: IAVContext, requestType: Byte, uploadType: Byte, resCode: Int) {
        // The task takes the upload type before the request type, the reverse of this method's
        // parameters.
        MainThreadHandler.getInstance().post(ReportEventTask(context, uploadType, requestType, resCode))
    }

    /**
     * Today and the days before it, [days] in all, as yyyyMMdd, newest first.
     */
    @JvmStatic
    fun getDefaultDates(days: Int): List<String> {
        // Locale.US keeps the digits ASCII under any default locale; days of zero or less give an
        // empty list.
        val format = SimpleDateFormat("yyyyMMdd", Locale.US)
        val cal = Calendar.getInstance()
        val dates = ArrayList<String>()
        for (i in 0 until days) {
            dates.add(format.format(cal.time))
            cal.add(Calendar.DATE, -1)
        }
        return dates
    }
}
