/*
 * Turns network-change callbacks into a single requestNewMS call, posted on the main-thread
 * handler 3 seconds after the last change reported as true. The first callback after registering
 * is dropped, and a false callback cancels any pending request without scheduling one.
 */
package app.audio2;

import android.content.Context;
import android.os.Handler;

import audio.callback.NewMsRequester;

import app.common.base.network.NetworkStateListener;
import app.common.base.network.NetworkStateReceiver;
import app.data.MainThreadHandler;

public class NetworkMsScheduler implements NetworkStateListener {
    public Context context;
    public NewMsRequester msRequester;
    public boolean ignoreFirstChange = true;
    public Handler handler;
    public boolean requested = false;
    public NetworkStateReceiver networkReceiver;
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
    public void onNetworkStateChanged(boolean change) {
        if (ignoreFirstChange) ignoreFirstChange = false;
        else {
            this.handler.removeCallbacks(this.requestRunnable);
            // Removing before posting restarts the timer. True at 0 s and again at 1 s gives one
            // request at 4 s; true at 0 s then false at 2 s gives none.
            if (change) this.handler.postDelayed(this.requestRunnable, 3000L);

        }
    }

    public final void initNetworkWatch(Context context) {
        this.context = context;
        networkReceiver = (NetworkStateReceiver) NetworkStateReceiver.getInstance();
        networkReceiver.init(context);
        networkReceiver.addListener(this);
        // The handler is set after addListener; onNetworkStateChanged uses it only from the second
        // callback on.
        handler = MainThreadHandler.getInstance();
    }
}
