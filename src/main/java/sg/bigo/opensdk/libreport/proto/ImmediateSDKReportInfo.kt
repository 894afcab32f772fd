/*
 * Describes one immediate report: app, user, device and network fields, plus an extraInfo
 * parameter list and a list of ImmediateLibOpenEvent. marshall writes the fields in a fixed order,
 * and unmarshall reads them back in that same order. size gives the matching byte count. A short
 * read is turned into InvalidProtocolData, and a successful decode is logged.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.InvalidProtocolData
import sg.bigo.opensdk.utils.Log

import app.proto.Marshallable

import codec.support.buffer.util.ProtoHelper

class ImmediateSDKReportInfo : Marshallable {
    var debug: Short = 0
    var appInt = 0
    var uid: Long = 0
    /**
     * Defaults to 1 unless set or decoded.
     */
    var platform: Byte = 1
    var appIdStr: String? = ""
    var uuid: String = ""
    var net: Short = 0
    var countryCode: String? = ""
    var isp: String? = ""
    var timeZone: String? = ""
    var tobVersion: String? = ""
    var mediaSdkVersion: String? = ""
    var model: String? = ""
    var vendor: String? = ""
    var os_version: String? = ""
    var extraInfo: MutableList<ParamInfo> = ArrayList()
    var cEvents: MutableList<ImmediateLibOpenEvent> = ArrayList()

    /**
     * True at 256 or more events. Adding to cEvents does not check it, so callers must.
     */
    val isEventListFull: Boolean
        get() = cEvents.size >= 256

    override fun size(): Int {
        // The fixed part is 2 (debug) + 4 (appInt) + 8 (uid) + 1 (platform) + 2 (net) = 17 bytes.
        // ProtoHelper sizes each string and both lists.
        return 2 + 4 + 8 + 1 + ProtoHelper.calcMarshallSize(appIdStr) + ProtoHelper.calcMarshallSize(uuid) + 2 + ProtoHelper.calcMarshallSize(countryCode) + ProtoHelper.calcMarshallSize(isp) + ProtoHelper.calcMarshallSize(timeZone) + ProtoHelper.calcMarshallSize(tobVersion) + ProtoHelper.calcMarshallSize(mediaSdkVersion) + ProtoHelper.calcMarshallSize(model) + ProtoHelper.calcMarshallSize(vendor) + ProtoHelper.calcMarshallSize(os_version) + ProtoHelper.calcMarshallSize(cEvents) + ProtoHelper.calcMarshallSize(extraInfo)
    }

    override fun unmarshall(bb: ByteBuffer) {
        try {
            debug = bb.short
            appInt = bb.int
            uid = bb.long
            platform = bb.get()
            // Strings are read in the same order marshall writes them, so reordering any field on
            // one side breaks the other.
            appIdStr = ProtoHelper.unMarshallShortString(bb)
            uuid = ProtoHelper.unMarshallShortString(bb)
            net = bb.short
            countryCode = ProtoHelper.unMarshallShortString(bb)
            isp = ProtoHelper.unMarshallShortString(bb)
            timeZone = ProtoHelper.unMarshallShortString(bb)
            tobVersion = ProtoHelper.unMarshallShortString(bb)
            mediaSdkVersion = ProtoHelper.unMarshallShortString(bb)
            model = ProtoHelper.unMarshallShortString(bb)
            vendor = ProtoHelper.unMarshallShortString(bb)
            os_version = ProtoHelper.unMarshallShortString(bb)
            // extraInfo comes before cEvents on the wire, matching marshall.
            ProtoHelper.unMarshall(bb, extraInfo, ParamInfo::class.java)
            ProtoHelper.unMarshall(bb, cEvents, ImmediateLibOpenEvent::class.java)
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        }
        // Reached only after every field decoded.
        Log.d("SDKReportInfo", "unmarshall() called with: info = $this")
    }

    /**
     * The buffer needs at least size() bytes remaining, or the ByteBuffer put calls throw
     * BufferOverflowException.
     */
    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putShort(debug)
        out.putInt(appInt)
        out.putLong(uid)
        out.put(platform)
        ProtoHelper.marshall(out, appIdStr)
        ProtoHelper.marshall(out, uuid)
        out.putShort(net)
        ProtoHelper.marshall(out, countryCode)
        ProtoHelper.marshall(out, isp)
        ProtoHelper.marshall(out, timeZone)
        ProtoHelper.marshall(out, tobVersion)
        ProtoHelper.marshall(out, mediaSdkVersion)
        ProtoHelper.marshall(out, model)
        ProtoHelper.marshall(out, vendor)
        ProtoHelper.marshall(out, os_version)
        ProtoHelper.marshall(out, extraInfo, ParamInfo::class.java)
        ProtoHelper.marshall(out, cEvents, ImmediateLibOpenEvent::class.java)
        return out
    }

    override fun toString(): String {
        // Leaves out appInt, uid and countryCode.
        return "ImmediateSDKReportInfo[debug=" + debug +
                ", platform=" + platform +
                ", appIdStr=" + appIdStr +
                ", uuid=" + uuid +
                ", " + "net= " + net +
                ", isp = " + isp +
                ", timeZone = " + timeZone +
                ", tobVersion = " + tobVersion +
                ", mediaSdkVersion = " + mediaSdkVersion +
                ", " + "model = " + model +
                ", vendor = " + vendor +
                ", os_version = " + os_version +
                ", platform = " + platform +
                ", " + "extraInfo = " + extraInfo +
                ", cEvents = " + cEvents +
                ']'
    }
}
