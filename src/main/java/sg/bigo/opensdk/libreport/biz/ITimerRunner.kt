/*
 * Implementers put their periodic work in onTick, the only member.
 */
package sg.bigo.opensdk.libreport.biz

/**
 * Callback of [Timer]: called on the timer's handler thread once per interval.
 */
interface ITimerRunner {
    fun onTick()
}
