/*
 * Reports media server connection changes to audio and video listeners.
 */
package app.audio;

/** Told when the connection to the media server is made (true) or lost (false). */
public interface AudioStateListener {
    void onConnectStateChanged(boolean connected);
}
