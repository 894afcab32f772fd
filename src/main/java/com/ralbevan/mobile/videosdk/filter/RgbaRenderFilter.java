/*
 * Passes a texture's colour through unchanged; FrameBuffer uses it to draw its own texture onto
 * another target.
 */
package com.ralbevan.mobile.videosdk.filter;

/** Draws one RGBA texture as it is. */
public class RgbaRenderFilter extends FilterBase {

    public RgbaRenderFilter(boolean flipVertical) {
        super(flipVertical);
    }

    @Override
    protected String fragmentShader() {
        return "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform sampler2D uTexture;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                + "}\n";
    }

    @Override
    protected String[] samplers() {
        // The single sampler, fed by the one texture given to draw.
        return new String[]{"uTexture"};
    }
}
