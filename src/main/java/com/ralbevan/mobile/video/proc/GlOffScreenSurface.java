/*
 * Holds a fixed-size offscreen GL surface together with the quad vertex and texture coordinates
 * used to draw a frame into it. The constructor creates the surface, allocates two direct float
 * buffers and fills them through setRotationAndFlip with no rotation or flip. Later calls to
 * setRotationAndFlip rewrite both buffers in place from the stored view size and output size.
 * Three texture id slots start at -1. releaseResources deletes those textures, returns the EGL
 * surface, resets ids and surface sizes to -1 and then releases the GL context.
 */
package com.ralbevan.mobile.video.proc;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.gpu.gl.image.core.GlContext;
import video.gpu.gl.image.core.GlFilter;
import video.gpu.gl.image.core.GlSurface;
import video.gpu.gl.image.core.TextureCoords;

public class GlOffScreenSurface extends GlSurface{

    public static final float VERTEX_COORDS[] = {-1.0f, -1.0f,                  // Bottom left.
            1.0f, -1.0f,                   // Bottom right.
            -1.0f, 1.0f,                   // Top left.
            1.0f, 1.0f};                   // Top right.
    // The texture coordinates describe how much of the texture (image) we use
    // for each corner of the quad.
    public static final float TEXTURE_COORDS[] = {0.0f, 1.0f,                   // Top left.
            1.0f, 1.0f,                   // Top Right.
            0.0f, 0.0f,                   // Bottom left.
            1.0f, 0.0f};                  // Bottom right.

    /**
     * Each buffer has room for exactly 8 floats (4 corners x 2), taken from the static array
     * lengths; putting a longer array later throws BufferOverflowException.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;


    public GlFilter filter;
    public int width, height;
    
    public GlOffScreenSurface(GlContext context, int _width, int _height) {
    	super(context);
    	
        createOffscreenSurface(_width, _height);

        // -1 marks an empty slot; releaseResources writes the same value back after deleting.
        this.textureIds = new int[]{-1, -1, -1};

        // Direct buffers in native byte order, 4 bytes per float, give the off-heap layout that
        // GLES20 vertex attribute calls read.
        this.vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after put makes readers start at the first float.
        this.vertexBuffer.put(VERTEX_COORDS).position(0);

        this.textureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        
		// These four fields must be set before setRotationAndFlip, which reads width and height
		// and divides by outputWidth and outputHeight; because output size equals view size here,
		// the first call computes ratios of 1 and leaves the quad at full size.
		this.width = _width;
		this.height = _height;
		this.outputWidth = _width;
		this.outputHeight = _height;
		setRotationAndFlip(GlRotation.NORMAL, false, false);
    }


    // Apply the current rotation and flip to the texture and vertex buffers.
    public void setRotationAndFlip(GlRotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.rotation = rotation;
        
        float[] vertextCoords;
        float[] textureCoords;
        
        // Any other value, including NORMAL, falls through to the unrotated coordinates.
        switch (rotation) {
		case ROTATION_90:
			textureCoords = TextureCoords.ROTATED_90;
			break;
		case ROTATION_180:
			textureCoords = TextureCoords.ROTATED_180;
			break;
		case ROTATION_270:
			textureCoords = TextureCoords.ROTATED_270;
			break;
		default:
			textureCoords = TextureCoords.NO_ROTATION;
			break;
		}

        final int viewWidth = this.width;
        final int viewHeight = this.height;

        float showWidth;
        float showHeight;
        // A quarter-turn shows the content sideways, so the shown width and height swap.
        if (rotation == GlRotation.ROTATION_90 || rotation == GlRotation.ROTATION_270) {
        	showWidth = viewHeight;
        	showHeight = viewWidth;
        } else {
        	showWidth = viewWidth;
        	showHeight = viewHeight;
        }
        
        // Scale factor that makes the output cover the view in both dimensions
		float max = Math.max(showWidth / outputWidth, showHeight
				/ outputHeight);
		// Example: a 640x480 view with output 640x480 and ROTATION_90 gives show 480x640, max =
		// max(0.75, 1.333) = 1.333, showW 853 and showH 640, so widthRatio 1.777 and heightRatio
		// 1.0; after the swap below the quad x becomes ±0.5625 and y stays ±1.
		int showW = Math.round(outputWidth * max);
		int showH = Math.round(outputHeight * max);
 
		float widthRatio = showW / showWidth;
		float heightRatio = showH / showHeight;
		// With a 90 or 270 degree rotation the rotated axes land crosswise on the quad's x and y.
		if (rotation == GlRotation.ROTATION_90 || rotation == GlRotation.ROTATION_270) {
			float swapRatio = widthRatio;
			widthRatio = heightRatio;
			heightRatio = swapRatio;
		}

        // Scale the quad vertices by the computed ratios.
        vertextCoords = new float[]{
                VERTEX_COORDS[0] / heightRatio, VERTEX_COORDS[1] / widthRatio,
                VERTEX_COORDS[2] / heightRatio, VERTEX_COORDS[3] / widthRatio,
                VERTEX_COORDS[4] / heightRatio, VERTEX_COORDS[5] / widthRatio,
                VERTEX_COORDS[6] / heightRatio, VERTEX_COORDS[7] / widthRatio
        };


        // Horizontal flip by swapping/reversing texture coords
        if(this.flipHorizontal) {
        	// A new array is built because textureCoords may still point at a shared static
        	// TextureCoords array, which must not be changed; only the even (x) entries are
        	// flipped.
        	float[] newTextureCoords = new float[8];
        	
            newTextureCoords[0] = TextureCoords.flip(textureCoords[0]);
            newTextureCoords[1] = textureCoords[1];
            newTextureCoords[2] = TextureCoords.flip(textureCoords[2]);
            newTextureCoords[3] = textureCoords[3];
            newTextureCoords[4] = TextureCoords.flip(textureCoords[4]);
            newTextureCoords[5] = textureCoords[5];
            newTextureCoords[6] = TextureCoords.flip(textureCoords[6]);
            newTextureCoords[7] = textureCoords[7];

            textureCoords = newTextureCoords;
        }
        // Vertical flip by swapping/reversing texture coords
        if(this.flipVertical) {
        	// When both flags are set, this step works on the array that the horizontal flip
        	// already produced.
        	float[] newTextureCoords = new float[8];
        	
            newTextureCoords[0] = textureCoords[0];
            newTextureCoords[1] = TextureCoords.flip(textureCoords[1]);
            newTextureCoords[2] = textureCoords[2];
            newTextureCoords[3] = TextureCoords.flip(textureCoords[3]);
            newTextureCoords[4] = textureCoords[4];
            newTextureCoords[5] = TextureCoords.flip(textureCoords[5]);
            newTextureCoords[6] = textureCoords[6];
            newTextureCoords[7] = TextureCoords.flip(textureCoords[7]);

            textureCoords = newTextureCoords;
        }
        
        // clear resets position and limit before the put, and position(0) rewinds again so GL
        // reads from the start.
        this.vertexBuffer.clear();
        this.vertexBuffer.put(vertextCoords).position(0);
        this.textureBuffer.clear();
        this.textureBuffer.put(textureCoords).position(0);
    }


    public void releaseResources() {
    	// delete the textures
        GLES20.glDeleteTextures(1, this.textureIds, 0);
        GLES20.glDeleteTextures(1, this.textureIds, 1);
        GLES20.glDeleteTextures(1, this.textureIds, 2);
        // Resetting to -1 keeps the empty-slot marker that the constructor uses.
        this.textureIds[0] = -1;
        this.textureIds[1] = -1;
        this.textureIds[2] = -1;
    	
        
        // The EGL surface is handed back through the context before the context itself is released
        // on the last line.
        glContext.releaseSurface(this.eglSurface);
        this.eglSurface = null;
        
        this.surfaceWidth = -1;
        this.surfaceHeight = -1;
        
        glContext.release();
        
    }


	/**
	 * Takes the same three-slot texture id array that this class keeps, together with the raw
	 * frame bytes and their size.
	 */
	public static native int unpacketYUV(int[] textureIds, byte[] data, int width, int height);
	
	
	public int[] textureIds;
	public boolean flipHorizontal;
	public boolean flipVertical;
	public GlRotation rotation;
	/**
	 * outputWidth and outputHeight are the content size used in the cover-scale calculation, while
	 * width and height are the view size; the constructor sets both pairs to the same values.
	 */
	public int outputWidth;
	public int outputHeight;



 
}
