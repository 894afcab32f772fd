/*
 * Builds a GL filter whose fragment shader samples a frame from three separate Y, U and V
 * textures, converts it to RGB, rescales brightness against the avgLum uniform, compresses
 * highlights, and writes the result back as YUV in the red, green and blue channels with alpha 1.
 * The public lumLocation and avgLum fields sit next to the uniform of the same name, but nothing
 * in this class binds values to the uniform or the samplers.
 */
package com.ralbevan.mobile.video.proc;

import video.gpu.gl.image.core.GlFilter;

public class AEFilter extends GlFilter {

	public int lumLocation;
	public float avgLum;
	
	public AEFilter() {
		// In the fragment shader, colour is first multiplied by 0.5 / (0.001 + avgLum), so avgLum
		// 0.25 gives about 1.99x and avgLum 0.5 about 0.998x. The next two lines use the updated
		// rgb, giving x(1 + x/1.5) / (1 + x(1 + x/1.5)), so x = 1 becomes 1.667 / 2.667 = 0.625,
		// and positive inputs stay below 1. The last three lines map RGB back to YUV with offsets
		// 0.0625 and 0.5.
		super(
				// Vertex shader
				"attribute vec4 position;\n" +
				"attribute vec4 inputTextureCoordinate;\n" +
				" \n" +
				"varying vec2 textureCoordinate;\n" +
				" \n" +
				"void main()\n" +
				"{\n" +
				"    gl_Position = position;\n" +
				"    textureCoordinate = inputTextureCoordinate.xy;\n" +
				"}",
				
				// Fragment shader
				"precision mediump float;" +
				"uniform sampler2D SamplerY;" +
				"uniform sampler2D SamplerU;" +
				"uniform sampler2D SamplerV;" +
				"uniform lowp float avgLum;" +
				"varying vec2 textureCoordinate;" +
				"void main()" +
				"{" +
				"    const float MIDDLE_GREY = 0.5;" +
				"    const float FUDGE = 0.001;" + 
				"    const float L_WHITE = 1.5;" +				
				"    mediump vec3 yuv;" +
				"    mediump vec3 rgb;" +		
				"\t  mediump vec3 res;" +
				"        yuv.x = texture2D(SamplerY, textureCoordinate).r;" +
				"        yuv.y = texture2D(SamplerU, textureCoordinate).r;" +
				"        yuv.z = texture2D(SamplerV, textureCoordinate).r;" +
				"        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);" +   // offset
				"        rgb = mat3(  1.164,   1.164,   1.164,                         0,   -.391,   2.018,                     1.596,   -.813,       0) * yuv;" +  // YUV->RGB matrix conversion
				"        rgb*= MIDDLE_GREY / (FUDGE + avgLum);" +
				"        rgb *= (1.0 + rgb / L_WHITE);" +
				"        rgb /= (1.0 + rgb);" +
				"        res.x =  (0.257 * rgb.x) + (0.504 * rgb.y) + (0.098 * rgb.z) + 0.0625 ;" +
				"        res.y  = (0.439 * rgb.x) - (0.368 * rgb.y) - (0.071 * rgb.z) + 0.500;" +
				"        res.z = -(0.148 * rgb.x) - (0.291 * rgb.y) + (0.439 * rgb.z) + 0.500;" +
				"        gl_FragColor = vec4(res,1.0);" +  
				"}"
		);				
	}
	
	private static native float calcAvgLum(byte[] src, int width, int height, int lum, int cb, int cr, int chromaStride);

}
