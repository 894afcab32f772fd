/*
 * Holds one event in a compact form: an Int timestamp, a node type byte, a short event id and a
 * ParamInfo list. marshall, size and unmarshall share this order.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.InvalidProtocolData

import app.proto.Marshallable

import codec.support.buffer.util.ProtoHelper

class LibOpenEvent : Marshallable {
    /**
     * Stored as Int, defaults to 0, and is supplied by the caller rather than taken from the
     * clock.
     */
    var timestamp = 0
    var nodeType = 0.toByte()
    var eventId: Short = 0
    var params: MutableList<ParamInfo> = ArrayList<ParamInfo>()

    constructor()

    constructor(nodeType: Byte, eventId: Short, timestamp: Int) {
        this.nodeType = nodeType
        this.eventId = eventId
        this.timestamp = timestamp
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putInt(timestamp)
        out.put(nodeType)
        out.putShort(eventId)
        ProtoHelper.marshall(out, params, ParamInfo::class.java)
        return out
    }

    override fun size(): Int {
        // 7 is 4 for the Int timestamp, 1 for the node type byte and 2 for the short event id.
        return 7 + ProtoHelper.calcMarshallSize(params)
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer leaves every field unchanged.
        if (bb != null) {
            timestamp = bb.int
            nodeType = bb.get()
            eventId = bb.short
            // Decodes into the existing params list.
            ProtoHelper.unMarshall(bb, params, ParamInfo::class.java)
        }
    }

    override fun toString(): String {
        return "ClientEvent(timestamp=$timestamp, nodeType=$nodeType, eventId=$eventId, params=$params)"
    }

}
