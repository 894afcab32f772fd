/*
 * Implementations offer a single check and a repeating one.
 */
package lib.common.sdk.tracelog

/**
 * Asks the trace-log server whether it wants this device's xlog files, once or in a loop.
 */
interface XlogUploader {
    fun queryWhetherUploadXlog()

    fun startQueryUploadLoop()
}
