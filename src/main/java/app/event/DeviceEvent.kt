/*
 * An event with source 3 that carries a type and stamps the server time under "time" when created.
 */
package app.event

import app.data.NetworkUtils

/**
 * Description: DeviceEvent.
 */
class DeviceEvent(val type: Int): Event(3) {

    init {
        put("time", NetworkUtils.getServerTime())
    }

    override fun toString(): String {
        return "DeviceEvent(type=$type)" + super.toString()
    }

    companion object DeviceEventFactory {
    }
}
