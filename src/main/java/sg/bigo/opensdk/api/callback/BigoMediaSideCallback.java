/*
 * Each call carries the sender's uid together with the bytes.
 */
package sg.bigo.opensdk.api.callback;

import java.nio.ByteBuffer;

/**
 * Media side info received from a remote user; only the first length bytes of data are valid.
 */
public interface BigoMediaSideCallback {

    void onRecvMediaSideInfo(long uid, ByteBuffer data, int length);
}
