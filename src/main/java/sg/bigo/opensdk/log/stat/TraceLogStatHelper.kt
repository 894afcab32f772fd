/*
 * Builds a joinUuid result callback that, on the main thread, sends an immediate OPEN_SDK event
 * with code 3 carrying the uid and the result code through avContext's statistics manager.
 */
package sg.bigo.opensdk.log.stat

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo

import app.data.JoinUuidResult
import app.data.MainThreadHandler

/**
 * joinUuid的结果回调
 *
 * @param avContext context
 * @param uid 用户uid
 */
fun getJoinUuidCallBack(avContext: IAVContext, uid: Long): (JoinUuidResult?) -> Unit = { result ->
    MainThreadHandler.getInstance().post(Runnable {
        val statisticsManager = avContext.statisticsManager
        // Because the work is posted, statisticsManager is read when the runnable runs, not when
        // the callback is built.
        val event = ImmediateLibOpenEvent(
            LibOpenEvents.NODE_TYPE.OPEN_SDK,
            3.toShort()
        )
        event.params.add(ParamInfo("uid", uid))
        // 没有结果时上报 64500
        event.params.add(
            ParamInfo(
                "res_code",
                result?.code ?: 64500
            )
        )
        statisticsManager.notifyEventImmediately(event)
    })
}
