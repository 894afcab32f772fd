/*
 * Plain holder with public, mutable fields set by one constructor. toString quotes the url and
 * lists the rectangle. No equals is defined, so two configs are equal only if they are the same
 * object.
 */
package sg.bigo.opensdk.api.struct;

/**
 * An image of a transcoding layout (background or watermark): its url and its rectangle.
 */
@DataClass
public class BigoImageConfig {
    public String url;
    public int x;
    public int y;
    public int width;
    public int height;

    public BigoImageConfig(String url, int x, int y, int width, int height) {
        this.url = url;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "BigoImageConfig{url='" + url + "', x=" + x + ", y=" + y + ", width=" + width
                + ", height=" + height + '}';
    }
}
