/*
 * Runs a GL program that recolours each pixel of an input texture through a LUT texture and blends
 * the result with the original by a clamped intensity. initEffect compiles the nested program,
 * processEffect renders into a framebuffer the caller supplies, and releaseEffect destroys the
 * program. All three need the GL context that owns the textures to be current.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

/**
 * Maps colours through a 512x512 LUT image (an 8x8 grid of 64x64 cells, blue selecting the cell)
 * and mixes the result with the input by the intensity (0 leaves the picture as it is).
 */
public class LutEffect implements ILutEffect {
    private final Program mProgram = new Program();
    private float mIntensity = 1f;

    private static class Program extends FilterBase {
        Program() {
            super(false);
        }

        @Override
        protected String fragmentShader() {
            // Worked example for blue 0.5: b = 31.5, so the lower cell is 31 (column 7, row 3) and
            // the upper is 32 (column 0, row 4), each cell 0.125 of the texture wide. Red and
            // green pick a texel inside the 64-pixel cell: the half-texel offset and the 63/512
            // scale put 0 on the first texel centre and 1 on the last. The two lookups are then
            // mixed by fract(b), here half and half.
            return "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "uniform sampler2D uLut;\n"
                    + "uniform float uIntensity;\n"
                    + "void main() {\n"
                    + "  vec4 c = texture2D(uTexture, vTexCoord);\n"
                    + "  float b = c.b * 63.0;\n"
                    + "  vec2 q1 = vec2(mod(floor(b), 8.0), floor(floor(b) / 8.0));\n"
                    + "  vec2 q2 = vec2(mod(ceil(b), 8.0), floor(ceil(b) / 8.0));\n"
                    + "  vec2 t = vec2(0.5 / 512.0 + (63.0 / 512.0) * c.r, 0.5 / 512.0 + (63.0 / 512.0) * c.g);\n"
                    + "  vec4 n1 = texture2D(uLut, q1 * 0.125 + t);\n"
                    + "  vec4 n2 = texture2D(uLut, q2 * 0.125 + t);\n"
                    + "  vec4 n = mix(n1, n2, fract(b));\n"
                    + "  gl_FragColor = mix(c, vec4(n.rgb, c.a), uIntensity);\n"
                    + "}\n";
        }

        @Override
        protected String[] samplers() {
            // Listed in the same order as the texture array handed to draw in processEffect.
            return new String[]{"uTexture", "uLut"};
        }
    }

    @Override
    public boolean initEffect(String lutPath) {
        mProgram.init();
        return mProgram.isInitialized();
    }

    @Override
    public int processEffect(int texture, int lutTexture, int width, int height, int fboId, int fboTexture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glViewport(0, 0, width, height);
        mProgram.useProgram();
        // Set after useProgram, since glUniform writes to the program currently in use.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram.mProgram, "uIntensity"), mIntensity);
        mProgram.draw(new int[]{texture, lutTexture}, null, null, 0);
        mProgram.unUseProgram();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The returned id is just the fboTexture argument, so the caller must pass the texture
        // attached to fboId.
        return fboTexture;
    }

    @Override
    public void setIntensity(float intensity) {
        // Example: 1.5 becomes 1 and -0.2 becomes 0.
        mIntensity = Math.max(0f, Math.min(1f, intensity));
    }

    @Override
    public void releaseEffect() {
        mProgram.destroy();
    }
}
