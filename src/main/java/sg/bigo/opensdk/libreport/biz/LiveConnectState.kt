/*
 * Enumerates connection states with byte codes: MS_ values use 0 to 4 and VS_ values 10 to 16, so
 * the groups never overlap.
 */
package sg.bigo.opensdk.libreport.biz

public enum class LiveConnectState(val state: Byte) {
    MS_DISCONNECTED(0),
    MS_CONNECTING(1),
    MS_CONNECTED(2),
    MS_RECONNECTING(3),
    MS_FAILED(4),

    VS_CONNECTING(10),
    VS_CONNECTED(11),
    VS_RECONNECTING(12),
    VS_DISCONNECTED(13),
    VS_P2PCONNECTED(14),
    VS_P2PDISCONNECTED(15),
    VS_CONNECTFAILED(16)
}
