package app.event

import app.data.Utils

/**
 * Description: SDKEvent.
 */
class SdkEvent(val type: Int): Event(2) {

    /**
     * The "time" entry is set when the event is constructed.
     */
    init {
        put("time", Utils.getNow())
    }

    override fun toString(): String {
        return "SDKEvent(type=$type)" + super.toString()
    }

    companion object SdkEventFactory {

    }
}
