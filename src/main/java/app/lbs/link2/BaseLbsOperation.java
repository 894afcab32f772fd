/*
 * Base for an LBS protocol operation that times its own round trip: markStart records a monotonic
 * start time, and onResponse posts to the main thread, computes the elapsed time there and passes
 * the typed reply to the subclass's onRes.
 */
package app.lbs.link2;

import android.os.SystemClock;
import android.util.Log;

import app.data.MainThreadHandler;
import app.lbs.ProtocolOperation;
import app.proto.BaseResponse;

public abstract class BaseLbsOperation<T extends BaseResponse> extends ProtocolOperation<T> {

    public abstract void onRes(T res);

    @Override
    public void onTimeout() {}
    private long currentTime(){
        return SystemClock.elapsedRealtime();
    }

    private long mStartTime;

    public void markStart(){
        mStartTime = currentTime();
    }

    @Override
    public void onResponse(final T res) {
        MainThreadHandler.getInstance().post(() -> {
            mElapsedTime = currentTime() - mStartTime;
            Log.e("BaseLbsOperationEx","onResponse: "+res);
            onRes(res);
        });
    }

    public long getElapsedTime(){ return mElapsedTime; }

    /**
     * Stays -1 until a response has been handled on the main thread.
     */
    private long mElapsedTime = -1;
}
