/*
 * Picks one of two built-in base addresses by isChina; XlogHttpRequest appends each request's path
 * to it.
 */
package lib.common.sdk.tracelog

/**
 * The built-in trace-log server address, used while the remote config names none.
 */
class LocalXLogUrl(isChina: Boolean) {

    val logUrl: String = if (isChina) "https://xlog-cn.example" else "https://xlog.example"

    override fun toString(): String {
        return "LocalXLogUrl[xLogUrl : $logUrl]"
    }
}
