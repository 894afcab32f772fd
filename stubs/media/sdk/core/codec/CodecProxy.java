package media.sdk.core.codec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native codec binding the hardware decoder works for (the maker's). It keeps
 * the decoder configuration it is given and the count of frames exchanged; having no compressed
 * stream, it hands the decoder empty input.
 */
public class CodecProxy {
    public int hwDecoderCfg;
    public int framesPut;
    public int framesConverted;

    public int getHWDecoderCfg() {
        return hwDecoderCfg;
    }

    /** Fills {@code input} with the next compressed frame; returns its size (0: none). */
    public int codec_hardware_decoder_put_frame(ByteBuffer input) {
        framesPut++;
        return 0;
    }

    /** Takes a decoded picture; returns 0 when it was accepted. */
    public int codec_convert2Yuv420p(int colorFormat, ByteBuffer output, int position, int cropLeft, int cropRight,
                                     int cropTop, int cropBottom, int stride, int sliceHeight) {
        framesConverted++;
        return 0;
    }
}
