/*
 * Only the two nested entry types are used; the private constructor keeps the holder itself from
 * ever being instantiated, and CodecEntry adds nothing to the inherited codec facts.
 */
package media.sdk.core.codec;

import app.codec.HardwareCodecManager;

/**
 * The hardware codec entries handed to the MediaCodec encoder and decoder: the same facts as
 * HardwareCodecManager.CodecInfo (codec name, mime type, colour format, codec type 2 = AVC,
 * 5 = HEVC).
 */
public final class HardwareCodecConfig {
    private HardwareCodecConfig() {
    }

    public static class EncoderEntry extends HardwareCodecManager.CodecInfo {
        public boolean useHighProfile;
    }

    public static class CodecEntry extends HardwareCodecManager.CodecInfo {
    }
}
