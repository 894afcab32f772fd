/*
 * Gives the report classes several alias names for each of AudioCommandDispatcher's size, write
 * and read helpers. Each method forwards its arguments unchanged and returns that helper's result.
 * Size methods go to sizeOf, writers go to putString, putBytes or marshallList, and readers go to
 * getString, getBytes or unmarshallList. So behaviour on null or malformed input is whatever those
 * helpers do.
 */
package codec.support.buffer.util;

import java.nio.ByteBuffer;
import java.util.Collection;

import app.audio2.AudioCommandDispatcher;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * The marshal helper under the names the report classes call it by; each one is the same wire
 * form as AudioCommandDispatcher's marshal helpers, which do the work.
 */
public final class ProtoHelper {
    /**
     * Holds only static forwarders, so the private constructor keeps it from being instantiated.
     */
    private ProtoHelper() {
    }

    // sizes
    public static int stringSize(String s) { return AudioCommandDispatcher.sizeOf(s); }
    public static int calcStringSize(String s) { return AudioCommandDispatcher.sizeOf(s); }
    /**
     * Overloaded with calcMarshallSize(Collection), and the argument's compile-time type picks
     * which one runs; a bare null literal matches both and will not compile without a cast.
     */
    public static int calcMarshallSize(String s) { return AudioCommandDispatcher.sizeOf(s); }
    public static int bytesSize(byte[] b) { return AudioCommandDispatcher.sizeOf(b); }
    public static int calcBytesSize(byte[] b) { return AudioCommandDispatcher.sizeOf(b); }
    public static int collectionSize(Collection<?> c) { return AudioCommandDispatcher.sizeOf(c); }
    public static int calcListSize(Collection<?> c) { return AudioCommandDispatcher.sizeOf(c); }
    public static int calcMarshallSize(Collection<?> c) { return AudioCommandDispatcher.sizeOf(c); }

    // writing
    public static ByteBuffer writeString(ByteBuffer out, String s) { return AudioCommandDispatcher.putString(out, s); }
    public static ByteBuffer marshallString(ByteBuffer out, String s) { return AudioCommandDispatcher.putString(out, s); }
    /**
     * Shares its name with the three-argument list writer; the argument count decides which one is
     * called.
     */
    public static ByteBuffer marshall(ByteBuffer out, String s) { return AudioCommandDispatcher.putString(out, s); }
    public static ByteBuffer writeBytes(ByteBuffer out, byte[] b) { return AudioCommandDispatcher.putBytes(out, b); }
    public static ByteBuffer marshallBytes(ByteBuffer out, byte[] b) { return AudioCommandDispatcher.putBytes(out, b); }

    /**
     * cls is the element type passed on to marshallList; the returned buffer is whatever that
     * helper returns.
     */
    public static <T> ByteBuffer writeList(ByteBuffer out, Collection<T> c, Class<T> cls) {
        return AudioCommandDispatcher.marshallList(out, c, cls);
    }

    public static <T> ByteBuffer marshallList(ByteBuffer out, Collection<T> c, Class<T> cls) {
        return AudioCommandDispatcher.marshallList(out, c, cls);
    }

    public static <T> ByteBuffer marshall(ByteBuffer out, Collection<T> c, Class<T> cls) {
        return AudioCommandDispatcher.marshallList(out, c, cls);
    }

    // reading
    public static String readString(ByteBuffer in) { return AudioCommandDispatcher.getString(in); }
    public static String unMarshallString(ByteBuffer in) { return AudioCommandDispatcher.getString(in); }
    /**
     * Reads with the same getString as readString, so no separate short-string form is applied
     * here.
     */
    public static String unMarshallShortString(ByteBuffer in) { return AudioCommandDispatcher.getString(in); }
    /**
     * Passes on InvalidProtocolData from getBytes, unlike the string readers, which declare no
     * checked exception.
     */
    public static byte[] readBytes(ByteBuffer in) throws InvalidProtocolData { return AudioCommandDispatcher.getBytes(in); }
    public static byte[] unMarshallByteArray(ByteBuffer in) throws InvalidProtocolData { return AudioCommandDispatcher.getBytes(in); }

    /**
     * Returns nothing: the items read reach the caller only through the collection c it supplies.
     */
    public static <T> void readList(ByteBuffer in, Collection<T> c, Class<T> cls) throws InvalidProtocolData {
        AudioCommandDispatcher.unmarshallList(in, c, cls);
    }

    public static <T> void unMarshallList(ByteBuffer in, Collection<T> c, Class<T> cls) throws InvalidProtocolData {
        AudioCommandDispatcher.unmarshallList(in, c, cls);
    }

    public static <T> void unMarshall(ByteBuffer in, Collection<T> c, Class<T> cls) throws InvalidProtocolData {
        AudioCommandDispatcher.unmarshallList(in, c, cls);
    }
}
