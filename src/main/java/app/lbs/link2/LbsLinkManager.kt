/*
 * Wraps the LBS connection built by LbsBase so requests can be sent through it, and passes its
 * link events on to session stats, the engine callback and the statistics manager. Construction
 * builds the connection and registers this object as its listener and as a foreground listener. It
 * also hooks request and response counts to the engine callback. sendRequest may record a session
 * stat in failedSessions while the link is down, and onLbsLinkConnect later reports and clears
 * those under the same lock. Test settings live in the companion and are read through
 * testEnvSource, so setTestEnv must run before construction for SignUtil to be put into test mode.
 */
package app.lbs.link2

import android.content.Context
import android.os.SystemClock
import app.proto.BaseRequest
import app.proto.BaseResponse
import app.data.MainThreadHandler
import app.data.NetworkUtils
import app.event.SdkEvent
import app.foreground.ForegroundManagerBase
import app.foreground.ForegroundManagerBase.ForegroundListener
import app.lbs.LbsBase
import app.lbs.link.LbsCallback
import app.lbs.link.LbsListener
import app.lbs.link.LbsManagerImpl
import app.core.sdk.net.lbs.stat.session.SessionStatListener
import java.net.InetSocketAddress
import java.util.HashMap
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.TestEnv
import sg.bigo.opensdk.rtm.rtmexchangekey.SignUtil
import sg.bigo.opensdk.utils.Log

/**
 * Sends requests over the LBS link and reports link events and session stats.
 */
open class LbsLinkManager(context: Context, iAVContext: IAVContext) : LbsApi, LbsListener, ForegroundListener {
    /**
     * Several methods cast this to LbsManagerImpl to reach its link and session stat managers, and
     * those casts throw for any other LbsBase implementation.
     */
    var connectionManager: LbsBase
    var iAVContext: IAVContext
    // sessions created while the link was not connected, reported on reconnect
    val failedSessions = ArrayList<String>()
    // the one sequence counter of this client; sendRequest assigns from it too
    val seqIdGenerator get() = (connectionManager as LbsManagerImpl).linkManager.idGenerator

    /**
     * The connection must exist before the listener and callback are attached to it; iAVContext is
     * assigned first so the callbacks can read it.
     */
    init {
        this.iAVContext = iAVContext
        connectionManager = LbsBase.create(context, LbsSetup(iAVContext, context, testEnvSource), object : SessionStatListener {
            override fun onSessionStat(type: String, data: HashMap<String, String>) {
                // Only type "2" is changed: clientIp and uid are removed from the map in place, so
                // whoever passed the map sees the removals, while every other type leaves it as
                // is.
                when (type) {
                    "1" -> {
                        // type 1 is reported unchanged
                    }

                    "2" -> {
                        data.remove("clientIp")
                        data.remove("uid")
                    }
                }
            }
        })
        connectionManager.setListener(this)
        connectionManager.setCallback(object : LbsCallback {
            override fun onProtoReq(uri: Int, len: Int) {
                this@LbsLinkManager.iAVContext.getAVEngineCallback().onProtoReq(uri, len)
            }

            override fun onProtoRes(uri: Int, success: Boolean) {
                this@LbsLinkManager.iAVContext.getAVEngineCallback().onProtoRes(uri, success)
            }
        })
        ForegroundManagerBase.getInstance().addListener(this)
        // This is checked once here, so a setTestEnv call after construction never reaches
        // SignUtil, though testEnvSource still sees it.
        val testConfig = Companion.testConfig
        if (testConfig.testEnv && testConfig.testMode) {
            SignUtil.setTestEnv(true)
        }
    }

    override fun <Req : BaseRequest, Res : BaseResponse> sendRequest(request: Req, operation: BaseLbsOperation<Res>) {
        // This stays empty unless a session stat is created below, and the request carries it
        // either way.
        var sessionId = ""
        (connectionManager as LbsManagerImpl).let {
            // Only when the link is not suspended and not connected does the request get a session
            // stat, recorded so onLbsLinkConnect can report it.
            if (!it.linkManager.isSuspended()) {
                val connected = it.linkManager.connected
                // The connection flag is read under that object's lock.
                val isConnected = synchronized(connected) {
                    connected.isConnected
                }
                if (!isConnected) {
                    sessionId = it.sessionStatManager.createStat(19)
                    synchronized(failedSessions) {
                        failedSessions.add(sessionId)
                    }
                }
            }
        }
        // A zero seq marks an unnumbered request, and a seq already set by the caller is kept.
        if (request.seq() == 0) {
            request.setSeq(connectionManager.nextRequestId())
        }
        // Execution is posted to the main thread, so this returns before the request reaches the
        // connection, while the session id and seq are already fixed.
        MainThreadHandler.getInstance().post(Runnable {
            this@LbsLinkManager.connectionManager.execute(LbsOperationRequest<Req, Res>(sessionId, request, operation))
        })
    }

    /**
     * Every pending session is reported with 0 when the link came up and 1 when it did not, and
     * then the list is emptied. The lock keeps sendRequest from adding during the loop. clearAll
     * is not read.
     */
    override fun onLbsLinkConnect(connected: Boolean, clearAll: Boolean) {
        synchronized(failedSessions) {
            for (sessionId in failedSessions) {
                if (connected) {
                    (connectionManager as LbsManagerImpl).sessionStatManager.reportStat(sessionId, 0)
                } else {
                    (connectionManager as LbsManagerImpl).sessionStatManager.reportStat(sessionId, 1)
                }
            }
            failedSessions.clear()
        }
    }

    override fun onLinkConnectResult(
        linkType: Boolean,
        allClear: Boolean,
        millisecond: Int,
        dnsMillisecond: Int,
        message: Int,
        link: Int,
        reliable: Boolean,
        socketAddress: InetSocketAddress?
    ) {
        // The event is only sent when a statistics manager exists, but the IP text below is built
        // either way.
        if (iAVContext.getStatisticsManager() != null) {
            val statisticsManager = iAVContext.getStatisticsManager()
            val event = SdkEvent(26)
            event.put("connect", linkType)
            event.put("clearQueue", allClear)
            // Four values are packed into 16-bit slots with millisecond highest, so 120, 30, 2, 1
            // give 120·2^48 + 30·2^32 + 2·2^16 + 1. A value above 65535, or a negative one
            // sign-extended by toULong, spills into the higher slots.
            event.put(
                "LbsTime",
                (millisecond.toULong() shl 48) + (dnsMillisecond.toULong() shl 32) + (message.toULong() shl 16) + link.toULong()
            )
            event.put("proxy", reliable)
            socketAddress?.let {
                event.put("ip", NetworkUtils.bytesToInt(it.address.address))
                event.put("port", it.port)
            }
            statisticsManager.notifyEvent(event)
        }
        val ipBytes = socketAddress?.address?.address
        if (ipBytes != null) {
            val stringBuffer = StringBuilder()
            // Dotted text is built from the first four bytes, each masked to 0..255 so byte -64
            // prints as 192. A shorter array leaves an empty string, and a 16-byte IPv6 address
            // yields only its first four bytes.
            if (ipBytes.size >= 4) {
                for (i in 0..3){
                    stringBuffer.append(ipBytes[i].toInt() and 255)
                    if (i < 3) {
                        stringBuffer.append(".")
                    }
                }
            }
            Companion.mediaLbsIp = stringBuffer.toString()
        }
        // When socketAddress is null, mediaLbsIp keeps its earlier value and that value is logged.
        Log.w("Lbs", "onLbsLinkReport mediaLbsIp = " + Companion.mediaLbsIp)
    }

    override fun markForeground(foreground: Boolean) {
        (connectionManager as LbsManagerImpl).sessionStatManager.let {
            Log.d("SessionStatManager", "markForeground " + foreground)
            it.isForeground = foreground
            // Any pending timeout is removed first, so repeated calls from here do not stack
            // timeouts.
            MainThreadHandler.getInstance().removeCallbacks(it.timeoutTask)
            if (!foreground) {
                // Going to background queues timeoutTask after 30000, and coming back only cancels
                // it. foregroundStartTime is set only when no start time is recorded yet, meaning
                // zero or less.
                MainThreadHandler.getInstance().postDelayed(it.timeoutTask, 30000)
            } else if (it.foregroundStartTime <= 0) {
                it.foregroundStartTime = SystemClock.elapsedRealtime()
            }
        }
    }

    companion object {
        var currentConfig: LbsConfig = LbsConfig(false, false, "", 0)
        /**
         * This starts as the same object as currentConfig; setTestEnv replaces it with a new
         * snapshot and leaves currentConfig alone.
         */
        var testConfig: LbsConfig = currentConfig
        var mediaLbsIp: String? = null;
        /**
         * Each getter reads testConfig at call time, so values set later through setTestEnv are
         * seen by whoever holds this object.
         */
        var testEnvSource: TestEnv =

            object : TestEnv {
                override fun getTestLbsPort(): Int {
                    return (testConfig.testLbsPort)
                }

                override fun getTestLbsIp(): String? {
                    return (testConfig.testLbsIp)
                }

                override fun isTestMode(): Boolean {
                    return (testConfig.testMode)
                }

                override fun isTestEnv(): Boolean {
                    return (testConfig.testEnv)
                }

                override fun getLbsEnv(): Int {
                    return (testConfig.lbsEnv)
                }
            }

        fun setTestEnv(env: TestEnv) {
            // The values are copied once, so later changes inside env are not seen.
            testConfig = LbsConfig(env)
        }
    }

    class LbsConfig {
        var testEnv: Boolean
        var testMode: Boolean
        var testLbsIp: String?
        var testLbsPort: Int
        var lbsEnv: Int = 0

        constructor(env: TestEnv) {
            this.testEnv = env.isTestEnv()
            this.testMode = env.isTestMode()
            this.testLbsIp = env.getTestLbsIp()
            this.testLbsPort = env.getTestLbsPort()
            this.lbsEnv = env.getLbsEnv()
        }

        /**
         * With this constructor lbsEnv keeps 0.
         */
        constructor(testEnv: Boolean, testMode: Boolean, testLbsIp: String?, testLbsPort: Int) {
            this.testEnv = testEnv
            this.testMode = testMode
            this.testLbsIp = testLbsIp
            this.testLbsPort = testLbsPort
        }
    }
}
