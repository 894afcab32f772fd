/*
 * Builds HttpReport senders for the two report types, which differ only in the path appended to
 * the base stats URL.
 */
package sg.bigo.opensdk.libreport.report

import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo
import sg.bigo.opensdk.libreport.proto.SDKReportInfo

class HttpReportFactory {
    companion object {
        /**
         * Each call returns a new instance, so connection state is never shared between senders.
         */
        fun createSDKReportReport(url: StatReportUrl): HttpReport<SDKReportInfo> {
            return object : HttpReport<SDKReportInfo>(url) {
                override val urlSuffix = "/statsapi/upreport"
            }
        }

        fun createImmediateSDKReportReport(url: StatReportUrl): HttpReport<ImmediateSDKReportInfo> {
            return object : HttpReport<ImmediateSDKReportInfo>(url) {
                override val urlSuffix = "/statsapi/outchannelevent"
            }
        }
    }
}
