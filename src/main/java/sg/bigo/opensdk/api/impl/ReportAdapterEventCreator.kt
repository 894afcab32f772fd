/*
 * Adapts a StatisticsManager.ReportAdapter to SDKEventCreator by passing each createSDKEvent call
 * straight to the adapter.
 */
package sg.bigo.opensdk.api.impl

import sg.bigo.opensdk.libreport.SDKEventCreator
import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo

class ReportAdapterEventCreator(
    val adapter: StatisticsManager.ReportAdapter
) : SDKEventCreator {
    override fun createSDKEvent(): ImmediateSDKReportInfo {
        return adapter.createImmediateSDKEvent()
    }
}
