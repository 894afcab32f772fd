/*
 * Immutable holder of a filter's vertex and fragment shader source text; it compiles nothing
 * itself.
 */
package video.gpu.gl.image.core;

/** A GL filter: the vertex and fragment shader source it draws with. */
public class GlFilter {
    public final String vertexShader;
    public final String fragmentShader;

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }
}
