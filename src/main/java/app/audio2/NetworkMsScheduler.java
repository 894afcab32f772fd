package app.audio2;

import android.content.Context;
import android.os.Handler;

import audio.callback.NewMsRequester;

import com.ralbevan.mobile.video.network.NetworkChangeReceiver;

import app.network.state.NetworkStateCallback;

/**
 * Turns network changes into one requestNewMS call 3 s after the last change. The first callback
 * is ignored.
 */
public class NetworkMsScheduler implements NetworkStateCallback {
    public Context context;
    public NewMsRequester msRequester;
    public boolean ignoreFirstChange = true;
    public Handler handler;
    public boolean requested = false;
    public NetworkChangeReceiver networkReceiver;
    public Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            if (msRequester != null) msRequester.requestNewMS();
        }
    };

    public NetworkMsScheduler(Context context) {
        this.initNetworkWatch(context);
    }

    @Override
    public void onNetworkChanged(boolean change) {
        if (ignoreFirstChange) ignoreFirstChange = false;
        else {
            // Removing before posting collapses a burst into one request. A false change only
            // cancels the pending request.
            this.handler.removeCallbacks(this.requestRunnable);
            if (change) this.handler.postDelayed(this.requestRunnable, 3000L);

        }
    }

    public final void initNetworkWatch(Context context) {
        this.context = context;
        networkReceiver = new NetworkChangeReceiver();
        handler = AudioCommandDispatcher.getHandler();
    }
}
