/*
 * Posts the app id string to the token path; the reply reaches the callback on the upload executor
 * thread.
 */
package lib.common.sdk.tracelog.request

import app.data.Response
import org.json.JSONObject

/**
 * Gets the token for the file upload; the reply's data holds bfstoken and saveday.
 */
class TokenRequest(private val appIdStr: String, callback: (Response?) -> Unit) :
    XlogHttpRequest("/xlog/token", callback) {

    override fun body(): JSONObject = JSONObject().put("appidstr", appIdStr)
}
