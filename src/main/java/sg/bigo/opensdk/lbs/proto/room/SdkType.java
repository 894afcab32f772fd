/*
 * SDK kinds with fixed codes 1 through 6, which val narrows to a byte.
 */
package sg.bigo.opensdk.lbs.proto.room;

/**
 * Definition of SDK types
 */
public enum SdkType {
    LIVE_CDN(1),
    AV_SDK(2),
    SMS(3),
    VOICE_ROOM_SDK(4),
    RTC(5),
    RTM(6);

    private final int value;

    SdkType(int value) {
        this.value = value;
    }

    public byte val() {
        return (byte) value;
    }
}
