/*
 * A runnable that reports an immediate open-SDK event of kind 2, whose result_code shows whether
 * xlog is enabled in the trace settings.
 */
package app.settings.task

import app.settings.TraceSettings
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo

class OpenEventTask(val context: IAVContext): Runnable {
    override fun run() {
        val statMgr = context.statisticsManager
        // The setting is read when the task runs, not when it is built, so the default config
        // applies if parseConfig has not run yet.
        val event = ImmediateLibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, 2)
        //result_code: 0 when xlog is on, 1 otherwise
        event.params.add(ParamInfo("result_code", if (TraceSettings.config.xlogEnable) 0 else 1))
        statMgr.notifyEventImmediately(event)
    }

}
