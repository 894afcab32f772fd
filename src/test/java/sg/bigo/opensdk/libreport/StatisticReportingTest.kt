/*
 * Checks StatisticReporter's file cache of session records across two reporter lifetimes. The
 * first test makes uploads fail against a closed port so the record lands in the old cache file,
 * then lets a second reporter send that record, the unfinished session and its own. The second
 * test plants a record, advances the fake clock 16 days and expects only the new session to
 * arrive. Reporters run on HandlerThreads collected in threads and quit in tearDown.
 */
package sg.bigo.opensdk.libreport

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.report.StatReportUrl
import sg.bigo.opensdk.libreport.stub.StatsServer

@RunWith(RobolectricTestRunner::class)
class StatisticReportingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StatsServer()
    private val threads = mutableListOf<android.os.HandlerThread>()

    @After
    fun tearDown() {
        threads.forEach { it.quit() }
        server.stop()
    }


    /** Advances the fake clock (the reporters' delays run on it) until [take] yields a record. */
    private fun <T> await(take: () -> T?): T? {
        // Each step also sleeps 50 ms of real time so the HandlerThreads can act on the advanced
        // clock; after 40 steps, 20 s of fake time, it gives up.
        repeat(40) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            Thread.sleep(50)
            take()?.let { return it }
        }
        return null
    }

    private fun session(channel: String) = SDKReportInfo().apply {
        appIdStr = "app-1"
        uid = 42L
        sid = 7L
        this.channel = channel
    }

    @Test
    fun recordThatFailsOnTheNetworkIsCachedAndSentOnNextStart() {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so uploads to it fail.
        val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val first = StatisticReporter(context, StatReportUrl()).also { threads.add(it.handlerThread) }
        first.reportTask.report.setRemoteUrl("http://127.0.0.1:$deadPort")
        first.start(session("lost"), 0L, 0L, 3000, 1L)
        first.addStaticticEvent(null, null, 3u)
        // The cache file is named after OLD_CACHE's hashCode inside the CacheName folder; a
        // non-empty file shows that the failed record was written.
        val oldCache = File(context.cacheDir, "$CacheName/${OLD_CACHE.hashCode()}")
        assertNotNull(await { oldCache.takeIf { it.length() > 0 } })
        // the process goes away here without stop(): the live session also stays in CUR_CACHE
        first.stopReport()
        first.handlerThread.quit()

        val next = StatisticReporter(context, StatReportUrl()).also { threads.add(it.handlerThread) }
        next.reportTask.report.setRemoteUrl(server.url())
        next.start(session("next"), 0L, 0L, 3000, 2L)
        next.addStaticticEvent(null, null, 1u)

        val got = mutableListOf<SDKReportInfo>()
        // Reads up to three records and stops early if one never arrives, so the list comparison
        // below shows which records are missing.
        while (got.size < 3) {
            got.add(await { server.takeReport(100) } ?: break)
        }
        assertEquals(listOf("lost", "lost", "next"), got.map { it.channel })
        // first the record that failed, then the unfinished session marked as ended (2)
        assertEquals((1uL shl 32) or 3uL, got[0].traceId)
        assertEquals(listOf(1.toByte(), 2.toByte()), got.take(2).map { it.curState })
        // Once the record has been sent, the old cache file must be gone.
        assertTrue(!oldCache.exists())
    }

    @Test
    fun cachedRecordOlderThanFifteenDaysIsDroppedNotSent() {
        val first = StatisticReporter(context, StatReportUrl()).also { threads.add(it.handlerThread) }
        first.stopReport()
        // With reporting already stopped, instert writes the record straight into the old cache
        // file.
        first.cacheMange.instert(OLD_CACHE, session("stale"))
        val oldCache = File(context.cacheDir, "$CacheName/${OLD_CACHE.hashCode()}")
        assertTrue(oldCache.length() > 0)
        // the cache stamps files with the (fake) clock of the program; let 16 days pass on it
        ShadowSystemClock.advanceBy(Duration.ofDays(16))

        val next = StatisticReporter(context, StatReportUrl()).also { threads.add(it.handlerThread) }
        next.reportTask.report.setRemoteUrl(server.url())
        next.start(session("next"), 0L, 0L, 3000, 2L)
        next.addStaticticEvent(null, null, 1u)

        // Only the new session arrives, a further 300 ms wait finds nothing, and the stale file is
        // gone: it was deleted, not sent.
        assertEquals("next", await { server.takeReport(100) }?.channel)
        assertEquals(null, server.takeReport(300))
        assertTrue(!oldCache.exists())
    }
}
