/*
 * Represents one named, typed parameter value and its wire form: a ProtoHelper string name, a
 * one-byte type tag, then only the field the tag selects. Each typed constructor sets the name,
 * the tag and one value field together, covering tags 0 to 4. Tag 5, a byte list, has no
 * constructor, so arrVal must be set directly or come from unmarshall. marshall, size and
 * unmarshall branch on the same tag table and must be kept in step.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer
import codec.support.buffer.util.ProtoHelper
import app.proto.Marshallable as ProtoMarshallable

class ParamInfo : ProtoMarshallable {
    /**
     * The fields that paramType does not select keep their defaults and are never written.
     */
    var paramName: String? = ""
    var paramType: Byte = 0
    var u8Val: Byte = 0
    var u16Val: Short = 0
    var u32Val: Int = 0
    var u64Val: Long = 0
    var strVal: String? = ""
    var arrVal: MutableList<Byte> = mutableListOf()

    constructor()

    constructor(name: String, value: Byte) {
        paramName = name
        paramType = 0
        u8Val = value
    }

    constructor(name: String, value: Short) {
        paramName = name
        paramType = 1
        u16Val = value
    }

    constructor(name: String, value: Int) {
        paramName = name
        paramType = 2
        u32Val = value
    }

    constructor(name: String, value: Long) {
        paramName = name
        paramType = 3
        u64Val = value
    }

    constructor(name: String, value: String) {
        paramName = name
        paramType = 4
        strVal = value
    }

    // name, type tag, then the value matching the tag
    override fun marshall(out: ByteBuffer): ByteBuffer {
        ProtoHelper.marshallString(out, paramName)
        out.put(paramType)
        when (paramType) {
            0.toByte() -> out.put(u8Val)
            1.toByte() -> out.putShort(u16Val)
            2.toByte() -> out.putInt(u32Val)
            3.toByte() -> out.putLong(u64Val)
            4.toByte() -> ProtoHelper.marshallString(out, strVal)
            5.toByte() -> ProtoHelper.marshallBytes(out, arrVal.toByteArray())
        }

        return out
    }

    /**
     * Adds the name's size, 1 for the tag and the width of the tagged value. For example, an Int
     * parameter takes the name size + 1 + 4. An unknown tag adds 0, which matches marshall writing
     * no value bytes for it.
     */
    override fun size(): Int {
        var result = ProtoHelper.calcStringSize(paramName) + 1
        result += when (paramType) {
            0.toByte() -> 1
            1.toByte() -> 2
            2.toByte() -> 4
            3.toByte() -> 8
            4.toByte() -> ProtoHelper.calcStringSize(strVal)
            5.toByte() -> ProtoHelper.calcBytesSize(arrVal.toByteArray())
            else -> 0
        }
        return result
    }

    /**
     * A null buffer leaves the object unchanged. The tag read from the stream decides which field
     * is filled. With an unrecognised tag no value bytes are consumed, so any that follow stay in
     * the buffer for the next reader.
     */
    override fun unmarshall(bb: ByteBuffer?) {
        if (bb != null) {
            paramName = ProtoHelper.unMarshallString(bb)
            paramType = bb.get()
            when (paramType) {
                0.toByte() -> u8Val = bb.get()
                1.toByte() -> u16Val = bb.short
                2.toByte() -> u32Val = bb.int
                3.toByte() -> u64Val = bb.long
                4.toByte() -> strVal = ProtoHelper.unMarshallString(bb)
                5.toByte() -> arrVal = ProtoHelper.unMarshallByteArray(bb).toMutableList()
            }

        }
    }

    /**
     * Shows only the value field that paramType selects, after the name and the tag.
     */
    override fun toString(): String {
        return buildString {
            append("ParamInfo(paramName='$paramName', paramType=$paramType,")
            append(
                    when (paramType) {
                        0.toByte() -> "u8Val=$u8Val"
                        1.toByte() -> "u16Val=$u16Val"
                        2.toByte() -> "u32Val=$u32Val"
                        3.toByte() -> "u64Val=$u64Val"
                        4.toByte() -> "strVal='$strVal'"
                        5.toByte() -> "arrVal=$arrVal"
                        else -> Unit
                    })
        }
    }

}
