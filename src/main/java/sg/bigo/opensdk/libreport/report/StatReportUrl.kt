/*
 * Picks the endpoint for stat reports. A base URL stored through setBaseRemoteUrl takes
 * precedence, and getUrl otherwise returns the built-in localUrl.
 */
package sg.bigo.opensdk.libreport.report

import sg.bigo.opensdk.utils.Log

class StatReportUrl {
    companion object {
        private const val PRODEUCT_URL = "https://stats.example"
        private const val GRAY_URL = "https://gray-stats.example"
        private const val TEST_URL = "https://test-stats.example"
    }

    private val localUrl: String = PRODEUCT_URL

    /**
     * Null until setBaseRemoteUrl is called; setting it back to null re-enables the fallback in
     * getUrl.
     */
    private var baseRemoteUrl: String? = null

    fun setBaseRemoteUrl(baseUrl: String?) {
        baseRemoteUrl = baseUrl
        Log.i("HttpReport", "set baseRemoteUrl : $baseUrl")
    }

    fun getBaseRemoteUrl(): String? {
        return baseRemoteUrl
    }

    // Falls back to the production URL when no remote URL has been set.
    fun getUrl(): String? {
        // isNullOrEmpty also treats a zero-length remote URL like null, so that case returns
        // localUrl too.
        val baseUrl = if (!baseRemoteUrl.isNullOrEmpty()) baseRemoteUrl else localUrl
        Log.i("HttpReport", "getUrl, isProduceMode : $localUrl, isGrayMode : $baseRemoteUrl")
        return baseUrl
    }
}
