/*
 * Two time units, seconds and milliseconds, for scaling time values.
 */
package sg.bigo.opensdk.platform.common;

public enum TimeUtils$TimeUnit {
    SECOND,
    MILLISECOND
}
