/*
 * An event with source 2 that carries a type and stamps the server time under "time" when created.
 */
package app.event

import app.data.NetworkUtils

/**
 * Description: SDKEvent.
 */
class SdkEvent(val type: Int): Event(2) {

    init {
        put("time", NetworkUtils.getServerTime())
    }

    override fun toString(): String {
        return "SDKEvent(type=$type)" + super.toString()
    }

    companion object SdkEventFactory {

    }
}
