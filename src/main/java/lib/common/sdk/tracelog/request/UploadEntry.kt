/*
 * Plain value holder that UploadRequest turns into its JSON body. It also carries the callback
 * that request hands to its base class.
 */
package lib.common.sdk.tracelog.request

import app.data.Response

/**
 * One uploaded xlog archive as it is reported to the server, and who hears the answer.
 */
class UploadEntry(
    val appIdStr: String,
    val url: String,
    val expire: String,
    val sizeKb: Int,
    val uploadType: Int,
    val callback: (Response?) -> Unit
) {
    override fun toString(): String {
        return "UploadEntry[appIdStr : $appIdStr, url : $url, expire : $expire, sizeKb : $sizeKb, uploadType : $uploadType]"
    }
}
