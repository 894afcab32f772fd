/*
 * Drives a repeating onTick callback on an Android Handler, reposting after each tick with the
 * delay shortened by that tick's lateness. start, startDelay and stop only post work, so they act
 * in posting order on the handler's thread.
 */
package sg.bigo.opensdk.libreport.biz

import android.os.Handler
import android.os.SystemClock

public class Timer(val interval: Long, val timerRunner: ITimerRunner?, val handler: Handler) {
    var lastTomeStamp : Long = SystemClock.elapsedRealtime()
    private val ticker : Runnable = object : Runnable {
        override fun run() {
            val curt = SystemClock.elapsedRealtime();
            // catch up on lateness so ticks stay aligned to the interval
            val offset = Math.max(0, curt-lastTomeStamp-interval)
            timerRunner?.onTick()
            // Example: interval 1000 and the tick runs 1200 ms after the stamp; offset is 200, the
            // stamp becomes curt minus 200, and the next tick is posted 800 ms out.
            lastTomeStamp = curt - offset
            handler.postDelayed(this, (interval - offset))
        }
    }

    public fun start() {
        handler.post(object : Runnable {
            override fun run() {
                lastTomeStamp = SystemClock.elapsedRealtime()
                handler.post(ticker)
            }
        })
    }

    public fun startDelay() {
        handler.post(object : Runnable {
            override fun run() {
                lastTomeStamp = SystemClock.elapsedRealtime()
                handler.postDelayed(ticker, interval)
            }
        })
    }

    public fun stop() {
        handler.post(object : Runnable {
            override fun run() {
                handler.removeCallbacks(ticker)
            }
        })
    }
}
