/*
 * With a null view, setupLocalVideo or setupRemoteVideo removes the uid's seat; otherwise the
 * canvas is kept under its uid.
 */
package sg.bigo.opensdk.api.struct;

/**
 * Where one user's video is drawn: a canvas inside a BigoRendererView, the render mode and the uid.
 */
@DataClass
public class VideoCanvas {
    public RendererCanvas view;
    public int renderMode;
    public long uid;

    public VideoCanvas(RendererCanvas view, int renderMode, long uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
