/*
 * Feeds StatisticsManager the user events sent around a join and checks, on a local StatsServer,
 * the session record and the immediate events it uploads. joinedManager builds the manager over
 * dynamic proxies of AudioEngine, VideoApi and IAVContext, points it at the server, and sends an
 * isPk event followed by a join result. await advances Robolectric's system clock in 500 ms steps
 * so the manager's timed reports come due.
 */
package sg.bigo.opensdk.api.impl

import android.content.Context
import app.context.AppContextHolder
import app.event.UserEvent
import app.rtm.proto.JoinChannelRes
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import app.audio.AudioEngine
import app.audio.VideoApi
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.struct.DeveloperInfo
import sg.bigo.opensdk.libreport.proto.ImmediateLibEventConstant
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.stub.StatsServer

/** The statistics job as the engine drives it: join events in, session record and immediate event out. */
@RunWith(RobolectricTestRunner::class)
class StatisticsManagerReportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StatsServer()

    @After
    fun tearDown() = server.stop()

    /**
     * Builds a java.lang.reflect.Proxy of interface T whose every method returns answer(method
     * name), with the arguments ignored. A proxy returning null for a primitive result throws,
     * which is why getBlackFrameRatio is given 0f.
     */
    private inline fun <reified T> stand(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /**
     * Returns the first non-null take(); after 40 steps, which is 20 s of fake time, it returns
     * null and the caller's assertNotNull fails.
     */
    private fun <T> await(take: () -> T?): T? {
        repeat(40) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            take()?.let { return it }
        }
        return null
    }

    private fun joinedManager(): StatisticsManager {
        // Set before the manager is built, so anything reading the static AppContextHolder gets
        // the Robolectric application.
        AppContextHolder.context = context
        val audio = stand<AudioEngine> { null }
        val video = stand<VideoApi> { if (it == "getBlackFrameRatio") 0f else null }
        val developer = DeveloperInfo("app-1")
        val avContext = stand<IAVContext> {
            when (it) {
                "getContext" -> context
                "getAudioService" -> audio
                "getVideoService" -> video
                "getDeveloperInfo" -> developer
                else -> null
            }
        }
        val manager = StatisticsManager(avContext)
        manager.setReportUrl(server.url())
        // Event 23 carries the isPk flag ahead of the join result; the PK test sends it again with
        // true.
        manager.notifyEvent(UserEvent(23).apply { put("isPk", false) })
        val res = JoinChannelRes().apply {
            resCode = 200; uid = 42L; sid = 7L; channelName = "room"; timestamp = 1000; reportInterval = 3
        }
        // 120 is the value the record later carries as joinTime; uid 42, sid 7 and channel room
        // are what the session record must show.
        manager.notifyEvent(UserEvent.fromResult(res, 120L, false, "room"))
        return manager
    }

    @Test
    fun joinedSessionAndImmediateEventReachTheStatsServer() {
        val manager = joinedManager()
        // Sent through the immediate path rather than with the session record, carrying a res_code
        // param.
        manager.notifyEventImmediately(ImmediateLibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK,
            ImmediateLibEventConstant.ID.ID_JOIN_UUID).apply { params.add(ParamInfo("res_code", 200)) })

        val record = await { server.takeReport(100) }
        assertNotNull(record)
        assertEquals("app-1", record!!.appIdStr)
        assertEquals(42L, record.uid)
        assertEquals("room", record.channel)
        assertEquals(7L, record.sid)
        // The join completion must be the first event in the record.
        val joined = record.cEvents.eventList.first()
        assertEquals(LibOpenEvents.EVENT_ID.joinChannelComplete, joined.eventId)
        assertEquals(120, joined.params.first { it.paramName == "joinTime" }.u32Val)

        val batch = await { server.takeImmediateReport(100) }
        assertNotNull(batch)
        assertEquals(42L, batch!!.uid)
        assertEquals(ImmediateLibEventConstant.ID.ID_JOIN_UUID, batch.cEvents.single().eventId)
    }

    @Test
    fun pkJoinKeepsTheSessionAndMarksItsRoomType() {
        val manager = joinedManager()
        // The first record is consumed here, so the next one read is the record produced after the
        // PK join.
        assertNotNull(await { server.takeReport(100) })

        manager.notifyEvent(UserEvent(23).apply { put("isPk", true) })
        val pk = JoinChannelRes().apply { resCode = 200; uid = 42L; sid = 99L; channelName = "pk-room" }
        // The PK result carries sid 99 and channel pk-room, yet the session must keep room and sid
        // 7. Only roomType changes to 3, and a joinPKChannel event names pk-room.
        manager.notifyEvent(UserEvent.fromResult(pk, 80L, true, "room"))

        val record = await { server.takeReport(100) }
        assertNotNull(record)
        assertEquals("room", record!!.channel)
        assertEquals(3.toByte(), record.roomType)
        val joinPk = record.cEvents.eventList.single { it.eventId == LibOpenEvents.EVENT_ID.joinPKChannel }
        assertEquals("pk-room", joinPk.params.first { it.paramName == "channel" }.strVal)
        assertEquals(7L, manager.statManager.sid)
    }
}
