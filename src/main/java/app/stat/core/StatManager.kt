/*
 * Collects the per-session statistics context: device and network details gathered once at
 * construction, app and login parameters, channel join and leave timestamps, counters and server
 * address lists, all kept as mutable public properties that other code sets and reads.
 * Construction reads the model, OS version, brand, time zone, SIM operator, network type and
 * country code through avContext.context, so that context must already be usable. reportRoomType
 * derives the reported room type from isPK and roomType, and toString dumps most fields for
 * logging.
 */
package app.stat.core

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.IpInfo

import app.data.CountryUtils
import app.data.NetworkUtils
import app.net.utils.NetUtils
import app.core.sdk.net.util.AddressUtils

class StatManager(var avContext: IAVContext) {

val logTag = "StatManager1"
    var timeZone: String

    var appIdInt = 0

    var appIdStr = ""

    var countryCode = ""

    var isp = "" // sim operator

    var mediaSdkVersion = 5416.toString()

    var model = ""

    var osVersion = ""

    var platform = 1.toByte() // android

    var vendor = ""

    @JvmField
    var netType: Short = 0

    @JvmField
    var audioPlayType = 0.toByte()

    fun getNetType(): Short {
        return netType
    }

    /**
     * PK mode always reports 3 regardless of roomType; otherwise roomType is returned.
     */
    fun reportRoomType(): Byte {
        return if (isPK) {
            3.toByte()
        } else {
            roomType
        }
    }

    // ---- 用户登录的相关参数
    var status = 3

    var regisResCode = 0

    // 用户 ID
    var uid = 0L

    var userAccount = ""
    var registTime = 0
    var channelName = ""

    var sid = 0L

    var statId = 0 // 在当前登录session中的 stat id

    // --客户端进入频道相关时间
    var joinChannelTs = 0L
    var sessionStartTs = 0L
    var reportTs = 0L
    var leaveChannelTs = 0L

    // --客户端登录相关耗时
    var joinTime = 0
    var joinResCode = 0

    // -- 服务器操作的时间记录
    var serverTs = 0
    var serverCreateTs = 0L

    var startTs = 0L
    var totalTs = 0

    /**
     * The setter writes only when the value changes, so assigning the current value does nothing;
     * reportRoomType reads this flag on every call.
     */
    var isPK = false
        set(value) {
            if (field != value) {
                field = value
            }
        }

    var roomType = 0.toByte()
        set(value) {
            if (field != value) {
                field = value
            }
        }

    var retryCount = 0

    var nonce: ULong = 0UL

    var lastSDKErr = 0

    var firstAudioPkgTime = 0

    // set by the setAppConfig user event (44); a negative flag means no app config yet
    var appConfigCountryCode = ""
    var appConfigFlag = -1
    var appConfigNoDelayMode = 0.toByte()

    var pendingEvents = 0

    var uploadCount = 0

    var failCount = 0

    var batchSize = 0

    var flushInterval = 0

    var maxQueueSize = 0

    var dropCount = 0

    var reportCount = 0

    /**
     * Two-level counters with a Long outer key, a Short inner key and an Int count; LinkedHashMap
     * keeps outer keys in insertion order when iterated.
     */
    var statCounters: MutableMap<Long, MutableMap<Short, Int>> = LinkedHashMap()

    var rendererViewHashCode = 0

    var enableCustomVideoCapture = false

    var tokenRemainSeconds = 0

    var msIpList: List<IpInfo>? = null
        set(value) {
            field = value
        }

    var vsIpList: List<IpInfo>? = null
        set(value) {
            field = value
        }

    var remark = ""

    var lastErrorCode = -1

    var sdkType = 2.toByte()

    /**
     * Device fields are filled once here; later changes to network, SIM or country are not seen
     * unless these properties are reassigned.
     */
    init {
        timeZone = NetUtils.getTimeZone().toString()
        model = Build.MODEL
        osVersion = Build.VERSION.RELEASE
        vendor = Build.BRAND
        NetworkUtils.getServerTime()
        // Needs avContext.context to be valid at construction time; the cast assumes the telephony
        // service is available.
        val manager = avContext.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        isp = manager.simOperator
        netType = NetworkUtils.getNetType(avContext.context)
        countryCode = CountryUtils.getCountryCode(avContext.context)
    }

    /**
     * debug, role and extraInfo are printed as fixed literals rather than fields; each IP list is
     * rendered through AddressUtils twice, as its first address and as the whole list.
     */
    override fun toString(): String {
        return "StatManager(timeZone='$timeZone', appIdInt=$appIdInt, appIdStr='$appIdStr', " +
                "countryCode='$countryCode', debug=0, isp='$isp', mediaSdkVersion='$mediaSdkVersion', " +
                "model='$model', osVersion='$osVersion', platform=$platform, vendor='$vendor', " +
                "regisResCode=$regisResCode, uid=$uid, userAccount='$userAccount', role=0, " +
                "registTime=$registTime, " +
                "channelName='$channelName', sid=$sid, statId=$statId, joinChannelTs=$joinChannelTs, " +
                "leavelChannelTs=$leaveChannelTs, joinTime=$joinTime, joinResCode=$joinResCode, " +
                "ServerTs=$serverTs, serverCreateTs=$serverCreateTs, totalTs=$totalTs, extraInfo=null, " +
                "isPK=$isPK, rendererViewHashCode=$rendererViewHashCode, enableCustomVideoCapture=$enableCustomVideoCapture, " +
                "tokenRemainSeconds=$tokenRemainSeconds, vsIp=${AddressUtils.firstIp(vsIpList)}, " +
                "vsIpList=${AddressUtils.stringfy(vsIpList)}, " +
                "msIp=${AddressUtils.firstIp(msIpList)}, msIpList=${AddressUtils.stringfy(msIpList)}, " +
                "netType=$netType, lastSDKErr=$lastSDKErr, context=$avContext)"
    }
}
