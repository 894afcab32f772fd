package shadows;

import com.ralbevan.mobile.videosdk.VideoTransform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (registered in robolectric.properties) for the maker's native frame scaler:
 * VideoTransform.scale crops the centred region of an I420 picture and scales it (nearest
 * neighbour) to the output size, so captured frames keep their content on the way to the encoder.
 */
@Implements(VideoTransform.class)
public class ShadowVideoTransform {
    @Implementation
    protected static void scale(byte[] in, int inWidth, int inHeight, int regionWidth, int regionHeight,
                                byte[] out, int outWidth, int outHeight) {
        int rw = regionWidth > 0 ? Math.min(regionWidth, inWidth) : inWidth;
        int rh = regionHeight > 0 ? Math.min(regionHeight, inHeight) : inHeight;
        int x0 = (inWidth - rw) / 2 & ~1;
        int y0 = (inHeight - rh) / 2 & ~1;
        scalePlane(in, 0, inWidth, x0, y0, rw, rh, out, 0, outWidth, outHeight);
        int inY = inWidth * inHeight;
        int outY = outWidth * outHeight;
        scalePlane(in, inY, inWidth / 2, x0 / 2, y0 / 2, rw / 2, rh / 2, out, outY, outWidth / 2, outHeight / 2);
        scalePlane(in, inY + inY / 4, inWidth / 2, x0 / 2, y0 / 2, rw / 2, rh / 2,
                out, outY + outY / 4, outWidth / 2, outHeight / 2);
    }

    private static void scalePlane(byte[] in, int inOff, int inStride, int x0, int y0, int rw, int rh,
                                   byte[] out, int outOff, int outW, int outH) {
        for (int y = 0; y < outH; y++) {
            int sy = y0 + y * rh / outH;
            for (int x = 0; x < outW; x++) {
                int src = inOff + sy * inStride + x0 + x * rw / outW;
                int dst = outOff + y * outW + x;
                if (src < in.length && dst < out.length) {
                    out[dst] = in[src];
                }
            }
        }
    }
}
