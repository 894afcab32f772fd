/*
 * Hands over a uid's metadata as a ByteBuffer, with its length passed separately.
 */
package sg.bigo.opensdk.api.callback;

import java.nio.ByteBuffer;

public interface OnMetadataCallback {

    void onMetadataInfo(long uid, ByteBuffer byteBuffer, int length);
}
