/*
 * Posts the app id string to the query path; as with the other requests, the callback runs on the
 * upload executor thread.
 */
package lib.common.sdk.tracelog.request

import app.data.Response
import org.json.JSONObject

/**
 * Asks whether the server has an xlog upload task for this app; the reply's data holds
 * taskcount and taskinfo.
 */
class XlogQueryRequest(private val appIdStr: String, callback: (Response?) -> Unit) :
    XlogHttpRequest("/xlog/query", callback) {

    override fun body(): JSONObject = JSONObject().put("appidstr", appIdStr)
}
