/*
 * Stand-in for the maker's native cipher of the LBS address cache (not available here): it does
 * no encryption, the cache file holds the plain serialized data.
 */
package sg.bigo.opensdk.rtm.rtmexchangekey;

import java.util.Arrays;

public final class SignUtil {
    private static volatile boolean testEnv;

    private SignUtil() {
    }

    public static void setTestEnv(boolean isTestEnv) {
        testEnv = isTestEnv;
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }
}
