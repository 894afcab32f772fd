/*
 * Constant texture coordinate arrays, each holding four (u, v) pairs, one array per quarter turn,
 * plus a helper that mirrors a single coordinate.
 */
package video.gpu.gl.image.core;

/**
 * Texture coordinates of a full-screen quad (corners in the order bottom-left, bottom-right,
 * top-left, top-right) for each rotation, with the picture's first row at the top.
 */
public final class TextureCoords {
    public static final float[] NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static final float[] ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    /**
     * ROTATED_180 is NO_ROTATION with flip applied to every value, e.g. (0, 1) becomes (1, 0);
     * ROTATED_270 relates to ROTATED_90 the same way.
     */
    public static final float[] ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static final float[] ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    private TextureCoords() {
    }

    /** The coordinate mirrored across the texture's middle. */
    public static float flip(float coord) {
        return 1f - coord;
    }
}
