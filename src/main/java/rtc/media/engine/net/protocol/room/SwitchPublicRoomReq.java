/*
 * Sends only the inherited admin fields and white list; it adds no body fields of its own.
 */
package rtc.media.engine.net.protocol.room;

/** Opens the room to everyone again; answered by SwitchPublicRoomRes. */
public class SwitchPublicRoomReq extends WhiteListReq {
    public static final int URI = 0x718E;

    @Override
    public int uri() {
        return URI;
    }
}
