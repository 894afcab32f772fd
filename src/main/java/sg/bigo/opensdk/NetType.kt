/*
 * Maps each network kind to a short code, with 255 for unknown.
 */
package sg.bigo.opensdk

enum class NetType(val type:Short) {
    Unavailable(0),
    Wifi(1),
    _2G(2),
    _3G(3),
    _4G(4),
    _5G(5),
    UnKnow(255)
}
