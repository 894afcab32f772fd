package lib.common.sdk.tracelog.request

import org.json.JSONObject

/**
 * Reports an uploaded xlog archive to the server.
 */
class UploadRequest(private val entry: UploadEntry) : XlogHttpRequest("/xlog/report", entry.callback) {

    /**
     * The body is built from the entry's fields; sizeKb is sent under the key size.
     */
    override fun body(): JSONObject = JSONObject()
        .put("appidstr", entry.appIdStr)
        .put("url", entry.url)
        .put("expire", entry.expire)
        .put("size", entry.sizeKb)
        .put("uploadtype", entry.uploadType)
}
