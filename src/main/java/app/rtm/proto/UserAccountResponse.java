/*
 * Shared base for the account responses: after resCode and seq it writes uid as a long and
 * userAccount as a string. Subclasses add only a URI.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoResponse;

/** An answer that names one user: the uid and the user account bound to it. */
public abstract class UserAccountResponse extends ProtoResponse {
    public long uid;
    public String userAccount = "";

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(uid);
        AudioCommandDispatcher.putString(out, userAccount);
    }

    @Override
    protected int bodySize() {
        // 8 bytes for uid plus the encoded account; for example, a sizeOf of 12 gives a body of 20
        // and a size() of 28.
        return 8 + AudioCommandDispatcher.sizeOf(userAccount);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) {
        uid = in.getLong();
        userAccount = AudioCommandDispatcher.getString(in);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resCode=" + resCode + ",seq=" + seq + ",uid=" + uid
                + ",userAccount=" + userAccount + "}";
    }
}
