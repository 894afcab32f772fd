/*
 * An event with source 1, stamped with the server time, whose factory builds a type-24 event from
 * a channel join result. A null result gives an event holding only the time. A failed result adds
 * just resCode. A successful one also copies the identity, timing, proxy, token and reporting
 * fields.
 */
package app.event

import app.data.NetworkUtils
import app.rtm.proto.JoinChannelRes

/**
 * Description: UserEvent, such as joinChannel result
 * See Also
 * <pre>
 * join channel: 24
 *
 */
class UserEvent(val type: Int): Event(1) {

    init {
        put("time", NetworkUtils.getServerTime())
    }

    override fun toString(): String {
        return "UserEvent(type=$type)" + super.toString()
    }

    companion object UserEventFactory {
        fun fromResult(result: JoinChannelRes?, elapsedTime: Long, ispk: Boolean, verifiedChannel: String?): Event {
            val event = UserEvent(24)
            if (result != null) {
                event.put("resCode", result.resCode)
                if (result.isSuccess) {
                    event.put("uid", result.uid)
                    event.put("channelName", result.channelName)
                    event.put("myChannel", verifiedChannel ?: "")
                    event.put("sid", result.sid)
                    event.put("elapsedTime", elapsedTime)
                    event.put("appId", result.appId)
                    event.put("serverTs", result.timestamp)
                    event.put("tokenRemainSeconds", result.tokenRemainSeconds)
                    event.put("msIp", result.mediaProxyInfos)
                    event.put("vsIp", result.videoProxyInfos)
                    event.put("ispk", ispk)
                    // A report interval that is not positive falls back to 3, so 0 becomes 3 and 5
                    // stays 5.
                    val reportInterval:Byte = if(result.reportInterval <= 0) 3 else result.reportInterval
                    event.put("reportInterval", reportInterval)
                    // When extraLongA is not positive, the creation time is sidTimestamp times
                    // 1000, so 12 becomes 12000; otherwise extraLongA is used unchanged.
                    event.put("createChannelTs", if(result.extraLongA <= 0) result.sidTimestamp * 1000L else result.extraLongA)
                    // Uses the same fallback as above: when extraLongB is not positive, the join
                    // time is the result's timestamp times 1000.
                    event.put("joinChannelTs", if(result.extraLongB <= 0) result.timestamp * 1000L else result.extraLongB)
                }
            }
            return event
        }
    }
}
