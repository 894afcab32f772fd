/*
 * Holds one statistics report and converts it to and from a binary buffer through the Marshallable
 * contract. size() predicts how many bytes marshall() writes, and unmarshall() reads the same
 * fields in the same order, so all three must change together when a field is added, moved or
 * retyped. Strings, byte arrays and the extraInfo list are encoded by the ProtoHelper helpers,
 * while cEvents encodes itself. reset() and merge() let one instance be reused: merge() copies
 * another report in, and reset() drops the per-report payload.
 */
package sg.bigo.opensdk.libreport.proto

import android.util.Log
import codec.support.buffer.util.ProtoHelper.bytesSize
import codec.support.buffer.util.ProtoHelper.collectionSize
import codec.support.buffer.util.ProtoHelper.readBytes
import codec.support.buffer.util.ProtoHelper.readList
import codec.support.buffer.util.ProtoHelper.readString
import codec.support.buffer.util.ProtoHelper.stringSize
import codec.support.buffer.util.ProtoHelper.writeBytes
import codec.support.buffer.util.ProtoHelper.writeList
import codec.support.buffer.util.ProtoHelper.writeString
import app.proto.Marshallable
import sg.bigo.opensdk.proto.InvalidProtocolData
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class SDKReportInfo : Marshallable {
    var appInt: Int = 0
    var appIdStr: String? = ""
    var countryCode: String? = ""
    var debug: Short = 0
    var isp: String? = ""
    var timeZone: String? = ""
    var tobVersion: String? = ""
    var mediaSdkVersion: String? = ""
    var model: String? = ""
    var vendor: String? = ""
    var os_version: String? = ""
    var platform: Byte = 1
    var sid: Long = 0
    var channel: String? = ""
    /**
     * Unsigned in memory but written as a signed long with the same bits, so a value above
     * Long.MAX_VALUE goes out negative and comes back unchanged through toULong().
     */
    var traceId: ULong = 0u
    var interval: Short = 0
    var uid: Long = 0
    var user: String? = ""
    var net: Short = 0
    var roomType: Byte = 0
    var curState: Byte = 0
    var joinChannelTime: Long = 0
    var createChannelTs: Int = 0
    var extraInfo = mutableListOf<ParamInfo>()
    var cEvents: LibOpenEvents = LibOpenEvents()
    var audioData: ByteArray? = null
    var videoData: ByteArray? = null
    /**
     * The 49 is the sum of the fixed-width fields: three shorts (6), three bytes (3), two ints (8)
     * and four longs (32). Every variable-length field adds its own helper-computed size. If this
     * undercounts, a buffer allocated from it overflows in marshall().
     */
    override fun size(): Int {
        return 49 + stringSize(appIdStr) + stringSize(countryCode) + stringSize(isp) + stringSize(timeZone) + stringSize(tobVersion) + stringSize(mediaSdkVersion) + stringSize(model) + stringSize(
            vendor
        ) + stringSize(
            os_version
        ) + stringSize(user) + cEvents.size() + stringSize(channel) + bytesSize(audioData) + bytesSize(videoData) + collectionSize(extraInfo)
    }

    /**
     * Reads fields in exactly the order marshall() writes them, using the byte order already set
     * on the buffer. Fields are assigned as they are read, so a failure partway leaves the
     * instance partly overwritten.
     */
    override fun unmarshall(bb: ByteBuffer) {
        runCatching {
            debug = bb.short
            platform = bb.get()
            interval = bb.short
            net = bb.short
            appInt = bb.int
            uid = bb.long
            roomType = bb.get()
            curState = bb.get()
            sid = bb.long
            channel = readString(bb)
            traceId = bb.long.toULong()
            appIdStr = readString(bb)
            countryCode = readString(bb)
            isp = readString(bb)
            timeZone = readString(bb)
            tobVersion = readString(bb)
            mediaSdkVersion = readString(bb)
            model = readString(bb)
            vendor = readString(bb)
            os_version = readString(bb)
            user = readString(bb)
            joinChannelTime = bb.long
            readList(bb, extraInfo, ParamInfo::class.java)
            cEvents.unmarshall(bb)
            audioData = readBytes(bb);
            videoData = readBytes(bb);
            createChannelTs = bb.int
        }.onFailure {
            // Running out of bytes is reported as InvalidProtocolData, and any other failure is
            // rethrown unchanged.
            if (it is BufferUnderflowException) {
                throw InvalidProtocolData(it)
            }
            throw it
        }
        // Reached only after a complete, successful read.
        Log.d("SDKReportInfo", "unmarshall() called with: info = $this")
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putShort(debug)
        out.put(platform)
        out.putShort(interval)
        out.putShort(net)
        out.putInt(appInt)
        out.putLong(uid)
        out.put(roomType)
        out.put(curState)
        out.putLong(sid)
        writeString(out, channel)
        out.putLong(traceId.toLong())
        writeString(out, appIdStr)
        writeString(out, countryCode)
        writeString(out, isp)
        writeString(out, timeZone)
        writeString(out, tobVersion)
        writeString(out, mediaSdkVersion)
        writeString(out, model)
        writeString(out, vendor)
        writeString(out, os_version)
        writeString(out, user)
        out.putLong(joinChannelTime)
        writeList(out, extraInfo, ParamInfo::class.java)
        cEvents.marshall(out)
        writeBytes(out, audioData)
        writeBytes(out, videoData)
        out.putInt(createChannelTs)
        return out
    }

    /**
     * Clears only the event list and the media payloads. Identity, channel and device fields are
     * kept for the next report.
     */
    fun reset() {
        cEvents = LibOpenEvents()
        audioData = null
        videoData = null
    }

    fun isValid(): Boolean {
        return true
    }

    override fun toString(): String {
        return "SDKReportInfo(appInt=$appInt, appIdStr=$appIdStr, countryCode=$countryCode, debug=$debug, " +
                "isp=$isp, " +
                "timeZone=$timeZone, tobVersion=$tobVersion, mediaSdkVersion=$mediaSdkVersion, " +
                "model=$model, " +
                "vendor=$vendor, os_version=$os_version, platform=$platform, sid=$sid, " +
                "channel=$channel, " +
                "traceId=${traceId.toString()}, interval=$interval, uid=$uid, user=$user, " +
                "net=$net, " +
                "roomType=$roomType, curState=$curState, createChannelTs=$createChannelTs" +
                "extraInfo=$extraInfo, " +
                "cEvents=$cEvents, joinChannelTime=$joinChannelTime, audioData=${audioData?.contentToString()}, " +
                "videoData=${videoData?.contentToString()})"
    }

    /**
     * Overwrites every field with the value from the given report.
     */
    fun merge(it: SDKReportInfo) {
        appInt = it.appInt
        appIdStr = it.appIdStr
        countryCode = it.countryCode
        debug = it.debug
        isp = it.isp
        timeZone = it.timeZone
        tobVersion = it.tobVersion
        mediaSdkVersion = it.mediaSdkVersion
        model = it.model
        vendor = it.vendor
        os_version = it.os_version
        platform = it.platform
        sid = it.sid
        channel = it.channel
        traceId = it.traceId
        interval = it.interval
        uid = it.uid
        createChannelTs = it.createChannelTs
        user = it.user
        net = it.net
        roomType = it.roomType
        curState = it.curState
        joinChannelTime = it.joinChannelTime

        // Reference assignment: from here on, both reports share the same extraInfo list, cEvents
        // object and byte arrays, so changing one through either report changes it for both.
        extraInfo = it.extraInfo

        cEvents = it.cEvents
        audioData = it.audioData
        videoData = it.videoData
    }
}
