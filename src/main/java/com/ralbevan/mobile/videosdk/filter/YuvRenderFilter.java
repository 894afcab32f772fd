/*
 * Converts planar YUV textures to RGB on the GPU. Each plane is sampled from its red channel, a
 * per-channel offset is subtracted, and a 3x3 matrix turns the result into RGB with a constant
 * alpha.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

/** Draws an I420 picture from three luminance textures (Y, U, V) with a colour matrix. */
public class YuvRenderFilter extends FilterBase {
    private float mAlpha = 1f;
    private int mWidth;
    private int mHeight;

    public YuvRenderFilter(boolean flipVertical) {
        super(flipVertical);
    }

    @Override
    protected String fragmentShader() {
        return "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform sampler2D uTexY;\n"
                + "uniform sampler2D uTexU;\n"
                + "uniform sampler2D uTexV;\n"
                + "uniform vec3 uOffset;\n"
                + "uniform mat3 uColorMatrix;\n"
                + "uniform float uAlpha;\n"
                + "void main() {\n"
                + "  vec3 yuv = vec3(texture2D(uTexY, vTexCoord).r, texture2D(uTexU, vTexCoord).r,"
                + " texture2D(uTexV, vTexCoord).r) - uOffset;\n"
                + "  gl_FragColor = vec4(uColorMatrix * yuv, uAlpha);\n"
                + "}\n";
    }

    @Override
    protected String[] samplers() {
        return new String[]{"uTexY", "uTexU", "uTexV"};
    }

    /**
     * glUniform writes to the program in use, so call this only after the program has been made
     * current.
     */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uAlpha"), alpha);
    }

    /** The picture size; the viewport is set to it. */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // The viewport applies to whichever framebuffer is bound when drawing happens.
        GLES20.glViewport(0, 0, width, height);
    }
}
