/*
 * Passes the video SDK's smooth-playback flag on to whichever callback was set last, or drops it
 * when none is set.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.videosdk.YYVideoInterface;

import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;

public class VideoPlaySmoothStatusListener implements YYVideoInterface.OnVideoPlaySmoothStatusListener {

    private OnVideoPlaySmoothStatusListener mListener;

    public void setListener(OnVideoPlaySmoothStatusListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    @Override
    public void onVideoPlaySmoothStatusUpdate(boolean smooth) {
        OnVideoPlaySmoothStatusListener listener;
        // Reads the field under the lock but makes the call outside it, so the callback never runs
        // while this lock is held.
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onVideoPlaySmoothStatusUpdate(smooth);
        }
    }
}
