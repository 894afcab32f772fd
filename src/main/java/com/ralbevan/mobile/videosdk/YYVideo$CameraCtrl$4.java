/*
 * Opens camera cameraIndex on whichever thread runs it, using CameraImpl2 when the outer YYVideo
 * reports isCamera2Supported and CameraImpl otherwise, and stores the handle in that YYVideo's
 * mCamera.
 */
package com.ralbevan.mobile.videosdk;

import app.log.Logger;

public class YYVideo$CameraCtrl$4 implements Runnable {
    public final int val$cameraIndex;
    public final YYVideo.CameraCtrl this$1;

    public YYVideo$CameraCtrl$4(YYVideo.CameraCtrl ctrl, int cameraIndex) {
        this$1 = ctrl;
        val$cameraIndex = cameraIndex;
    }

    @Override
    public void run() {
        try {
            if (this$1.this$0.isCamera2Supported) {
                this$1.this$0.mCamera = CameraImpl2.openCamera(this$1.this$0.mContext, val$cameraIndex);
            } else {
                this$1.this$0.mCamera = CameraImpl.openCamera(val$cameraIndex);
            }

        } catch (Exception excp) {
            Logger.e("YYVideo", "error when open camera " + val$cameraIndex, excp);
            this$1.this$0.mCamera = null;
        } finally {
            // Counted down in finally, so a thread waiting on mCameraOpenLatch is released whether
            // the open succeeded or left mCamera null.
            this$1.this$0.mCameraOpenLatch.countDown();
        }
    }
}
