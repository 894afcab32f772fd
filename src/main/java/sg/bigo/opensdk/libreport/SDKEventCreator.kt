/*
 * Declares the supplier of fresh, empty report batches for the immediate reporter.
 */
package sg.bigo.opensdk.libreport

import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo

interface SDKEventCreator {
    fun createSDKEvent(): ImmediateSDKReportInfo
}
