/*
 * Keeps the last wired-headset broadcast in plain fields, with -1 meaning no event seen yet. The
 * query methods only compare those fields, so they answer false until the receiver has fired.
 */
package app.audio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the wired headset: YYMedia registers {@link #receiver} for HEADSET_PLUG and reads the
 * sticky state; later plug events update state (1 plugged), microphone (1 has mic) and name.
 */
public class AudioHeadsetDetector {
    public boolean registered = false;
    public Context context;
    public int state = -1;
    public int microphone = -1;
    public String name = "";

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, which counts as unplugged and without a microphone.
            state = intent.getIntExtra("state", 0);
            microphone = intent.getIntExtra("microphone", 0);
            // getStringExtra returns null when the extra is absent, so name can become null even
            // though it starts as an empty string.
            name = intent.getStringExtra("name");
        }
    };

    public AudioHeadsetDetector(Context context) {
        this.context = context;
    }

    public boolean isHeadsetConnected() {
        return state == 1;
    }

    public boolean isWiredPlugged() {
        return isHeadsetConnected();
    }

    public boolean hasMicrophone() {
        return microphone == 1;
    }
}
