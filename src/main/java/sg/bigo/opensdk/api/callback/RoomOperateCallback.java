/*
 * Success carries no data; failure carries only an int error code.
 */
package sg.bigo.opensdk.api.callback;

/**
 * Result of a room privacy or kick operation.
 */
public interface RoomOperateCallback {

    void onSuccess();

    void onFailed(int errorCode);
}
