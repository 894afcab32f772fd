/*
 * Hashes a string with MD5 into 32 lower-case hex characters; it keeps no state.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Turns an identifying string into a fixed-length id that doesn't reveal it. */
public final class AddressUtils {
    private AddressUtils() {
    }

    /** The lower-case hex MD5 of {@code value}'s UTF-8 bytes. */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first. Masking with 0xf after the
                // shift drops sign bits, so byte -1 (0xff) gives 'f' and 'f'.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
