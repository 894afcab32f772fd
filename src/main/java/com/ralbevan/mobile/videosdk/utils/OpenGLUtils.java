/*
 * Uploads Bitmaps into GL textures, either creating and configuring a new texture or overwriting
 * an existing one in place.
 */
package com.ralbevan.mobile.videosdk.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** GL texture helpers. */
public final class OpenGLUtils {
    private OpenGLUtils() {
    }

    /**
     * Uploads {@code bitmap} into texture {@code textureId}, creating the texture when the id is
     * -1 (or 0). Returns the texture id, or -1 if no texture could be created.
     */
    public static int loadTexture(Bitmap bitmap, int textureId) {
        int id = textureId;
        // Example: an id of -1 or 0 creates a texture with linear filtering and edge clamping,
        // sized to the bitmap.
        if (id <= 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
            if (id == 0) {
                return -1;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            // The sub-image replaces pixels without reallocating, so the bitmap must fit within
            // the texture's existing size.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        // Leaves no texture bound on the active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }
}
