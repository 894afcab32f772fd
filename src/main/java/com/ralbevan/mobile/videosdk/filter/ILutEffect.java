/*
 * Contract for a colour look-up-table pass. It is set up once, given a mix strength, run on
 * textures each frame, then released.
 */
package com.ralbevan.mobile.videosdk.filter;

/** A colour look-up-table effect on a texture. */
public interface ILutEffect {
    boolean initEffect(String lutPath);

    /** Renders {@code texture} through {@code lutTexture} into the given framebuffer; returns its texture. */
    int processEffect(int texture, int lutTexture, int width, int height, int fboId, int fboTexture);

    void setIntensity(float intensity);

    void releaseEffect();
}
