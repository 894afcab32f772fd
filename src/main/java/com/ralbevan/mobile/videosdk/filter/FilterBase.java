/*
 * Wraps one GLES20 program that draws a full-screen quad from bound textures, using a shared
 * pass-through vertex shader and a fragment shader from the subclass. init must run on a thread
 * with a current GL context, and draw does nothing until init has linked the program; destroy puts
 * it back into that state. Call useProgram before draw, because draw sets its uniforms on whatever
 * program is current. draw binds samplers to texture units in samplers() order, sets the optional
 * colour uniforms, targets an FBO if one is given and unbinds afterwards. The static tables give
 * the matrix and offset for each colour standard and range.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.log.Logger;

/**
 * A GL program that draws a full-screen quad from one or more textures. Subclasses give the
 * fragment shader and set their own uniforms between {@link #useProgram()} and {@link #draw}.
 */
public abstract class FilterBase {
    private static final String TAG = "FilterBase";

    /** YUV to RGB matrices (column-major, for mat3 uniforms) and the offsets subtracted first. */
    public static final float[] colorMatBt601Videorange = {1.164f, 1.164f, 1.164f, 0f, -0.392f, 2.017f, 1.596f, -0.813f, 0f};
    public static final float[] colorMatBt601Fullrange = {1f, 1f, 1f, 0f, -0.344f, 1.772f, 1.402f, -0.714f, 0f};
    public static final float[] colorMatBt709Videorange = {1.164f, 1.164f, 1.164f, 0f, -0.213f, 2.112f, 1.793f, -0.533f, 0f};
    public static final float[] colorMatBt709Fullrange = {1f, 1f, 1f, 0f, -0.187f, 1.856f, 1.575f, -0.468f, 0f};
    /**
     * Video-range luma starts at 16 of 255, so 16/255 is subtracted before the matrix is applied;
     * in both ranges chroma is centred on 0.5. For example, Y = 16/255 with neutral chroma becomes
     * 0, which is black.
     */
    public static final float[] colorOffsetVideoRange = {16f / 255f, 0.5f, 0.5f};
    public static final float[] colorOffsetFullRange = {0f, 0.5f, 0.5f};

    protected static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Four corners of clip space from -1 to 1, in triangle-strip order, matching TEX vertex for
     * vertex.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same corners with v swapped, so the bottom of the quad samples the top row of the
     * texture.
     */
    private static final float[] TEX_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * 0 until init links successfully, and 0 again after destroy.
     */
    protected int mProgram;
    private int mPositionLoc;
    private int mTexCoordLoc;
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs for client-side arrays.
     */
    private final FloatBuffer mQuad = floats(QUAD);
    private final FloatBuffer mTex;
    private boolean mInitialized;

    /** @param flipVertical sample the textures upside down (GL reads rows bottom-up). */
    protected FilterBase(boolean flipVertical) {
        // The orientation is fixed at construction, since mTex is never rewritten.
        mTex = floats(flipVertical ? TEX_FLIPPED : TEX);
    }

    protected abstract String fragmentShader();

    /** Names of the sampler uniforms, bound to texture units 0, 1, ... in this order. */
    protected abstract String[] samplers();

    public void init() {
        mProgram = createProgram(VERTEX_SHADER, fragmentShader());
        // A 0 program leaves the filter uninitialised, so draw returns at once.
        mInitialized = mProgram != 0;
        if (!mInitialized) {
            Logger.e(TAG, getClass().getSimpleName() + " program failed");
            return;
        }
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void unUseProgram() {
        GLES20.glUseProgram(0);
    }

    /**
     * Draws the quad from {@code textures}. {@code offset} and {@code matrix} go to the shader's
     * colour uniforms where it has them (null keeps them unset); {@code fbo} is bound as the target
     * when it is not 0.
     */
    public void draw(int[] textures, float[] offset, float[] matrix, int fbo) {
        if (!mInitialized) {
            return;
        }
        if (fbo != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        }
        String[] names = samplers();
        // Units are assigned by position; textures beyond the sampler names, or names beyond the
        // textures, are skipped, and each uniform location is looked up again on every draw.
        for (int i = 0; i < names.length && i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, names[i]), i);
        }
        if (offset != null) {
            // A shader without uOffset gets location -1, which GL ignores; the same holds for
            // uColorMatrix.
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(mProgram, "uOffset"), 1, offset, 0);
        }
        if (matrix != null) {
            GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(mProgram, "uColorMatrix"), 1, false, matrix, 0);
        }
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTex);
        // Four vertices drawn as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (fbo != 0) {
            // The default framebuffer is restored only when this call bound one; with fbo 0, the
            // caller's binding is left as it was.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public void destroy() {
        // A second call finds mProgram already 0 and only clears the flag.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        mInitialized = false;
    }

    protected static FloatBuffer floats(float[] values) {
        // Four bytes per float; the position is rewound so GL reads from the start.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    protected static int createProgram(String vertex, String fragment) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting the shaders after linking only flags them; the program keeps them until the
        // program itself is deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        // A failed link deletes the program and returns 0, the same value init treats as failure.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile deletes the shader and returns 0, which createProgram checks before it
        // links anything.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
