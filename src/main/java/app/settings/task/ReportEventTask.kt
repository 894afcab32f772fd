/*
 * A runnable that reports an immediate open-SDK event of kind 1, carrying the upload type, request
 * type and result code given at construction.
 */
package app.settings.task

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo

class ReportEventTask(val context: IAVContext,
                      val uploadType: Byte,
                      val requestType: Byte,
                      val resCode: Int
): Runnable {
    override fun run() {
        val statMgr = context.statisticsManager
        val event = ImmediateLibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, 1)
        //上报方式
        event.params.add(ParamInfo("upload_type", uploadType))
        // The params are added in upload, request, result order, and each value keeps its declared
        // type, Byte or Int.
        event.params.add(ParamInfo("request_type", requestType))
        event.params.add(ParamInfo("res_code", resCode))
        statMgr.notifyEventImmediately(event)
    }

}
