/*
 * VideoManager.setVideoWatermark passes the options to the video service unchanged and returns the
 * service's result. No field is checked here, so any value reaches the service.
 */
package sg.bigo.opensdk.api.struct;

/**
 * A watermark image (a local path or url) and where it is placed on the local video.
 */
@DataClass
public class WatermarkOptions {
    public String watermarkUrl;
    public int x;
    public int y;
    public int width;
    public int height;

    public WatermarkOptions(String watermarkUrl, int x, int y, int width, int height) {
        this.watermarkUrl = watermarkUrl;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
