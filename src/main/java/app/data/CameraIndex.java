/*
 * Static cache of camera indexes filled by scanning the legacy Camera API. getDefaultIndex rescans
 * on every call, so the fields reflect the last scan.
 */
package app.data;

import android.hardware.Camera;

/** The device's front and back camera indexes (-1 where there is none). */
@SuppressWarnings("deprecation")
public final class CameraIndex {
    public static int frontIndex = -1;
    public static int backIndex = -1;
    /** The camera the user chose last, -1 when none was chosen. */
    private static int savedIndex = -1;

    private CameraIndex() {
    }

    /** Looks the cameras up again: the first front-facing and the first back-facing one. */
    public static synchronized void refreshIndexes() {
        int front = -1;
        int back = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // getNumberOfCameras is called on every loop step. With no cameras, both indexes stay -1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Only the first camera of each facing is kept: cameras 0 back, 1 front and 2 front
            // give back 0 and front 1.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front == -1) {
                front = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && back == -1) {
                back = i;
            }
        }
        frontIndex = front;
        backIndex = back;
    }

    public static int getSavedIndex() {
        return savedIndex;
    }

    /** The front camera where there is one, else the back camera (-1: no camera). */
    public static int getDefaultIndex() {
        refreshIndexes();
        return frontIndex != -1 ? frontIndex : backIndex;
    }
}
