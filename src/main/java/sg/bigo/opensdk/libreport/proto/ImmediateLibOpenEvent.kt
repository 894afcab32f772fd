/*
 * Holds one report event and serializes it as a millisecond timestamp, a node type byte, a short
 * event id and a ParamInfo list through ProtoHelper. marshall, size and unmarshall must keep the
 * same field order and widths.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.InvalidProtocolData

import app.proto.Marshallable

import codec.support.buffer.util.ProtoHelper

class ImmediateLibOpenEvent : Marshallable {
    /**
     * Defaults to the creation time in epoch milliseconds.
     */
    var timestamp: Long = System.currentTimeMillis()
    var nodeType = 0.toByte()
    var eventId: Short = 0
    var params: MutableList<ParamInfo> = ArrayList<ParamInfo>()

    constructor()

    constructor(nodeType: Byte, eventId: Short) {
        this.nodeType = nodeType
        this.eventId = eventId
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putLong(timestamp)
        out.put(nodeType)
        out.putShort(eventId)
        ProtoHelper.marshall(out, params, ParamInfo::class.java)
        return out
    }

    override fun size(): Int {
        // 11 is 8 for the long timestamp, 1 for the node type byte and 2 for the short event id.
        return 11 + ProtoHelper.calcMarshallSize(params)
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer leaves every field unchanged.
        if (bb != null) {
            timestamp = bb.long
            nodeType = bb.get()
            eventId = bb.short
            // Decodes into the existing params list rather than a new one.
            ProtoHelper.unMarshall(bb, params, ParamInfo::class.java)
        }
    }

    override fun toString(): String {
        return "ClientEvent(timestamp=$timestamp, nodeType=$nodeType, eventId=$eventId, params=$params)"
    }

}
