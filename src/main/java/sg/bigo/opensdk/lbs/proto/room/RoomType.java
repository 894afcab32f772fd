package sg.bigo.opensdk.lbs.proto.room;

/**
 * Definition of room type; {@link #val()} is the ordinal.
 */
public enum RoomType {
    COMMOM_ROOM,
    ACCESSCODE_ROOM,
    PRIVATE_ROOM,
    MIC_PK_ROOM,
    MULTI_MIC_ROOM,
    CONTENTION_MIC_ROOM;

    /**
     * Tied to declaration order; inserting or reordering constants changes the wire values.
     */
    public int val() {
        return this.ordinal();
    }
}
