/*
 * Supplies integer audio-source values for Bluetooth recording and playback at three API ranges,
 * and reports live whether the speakerphone is on. Each getter returns one public field, so
 * changing a field changes what its getter reports. The pairing goes by position, not by field
 * name: getPlayBtSourceMid returns scoRetryCount, which is 3.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import app.log.Logger;

public class AudioRouteInfo {
    public Context context;
    public boolean autoConnect = true;
    public int scoStateConnected = 2;
    public int scoStateDisconnected = 2;
    public int scoStateConnecting = 3;
    public int scoStateUnknown = 3;
    public int scoRetryCount = 3;
    public int scoTimeoutSeconds = 3;

    public AudioRouteInfo(Context context) {
        Logger.info("StartSeq", "BluetoothConfig constructor");
        this.context = context;
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Audio modes for Bluetooth recording and playing, below API 21, at 21-22 and from 23 on.
    public int getRecordBtSourceLegacy() { return scoStateConnected; }
    public int getRecordBtSourceMid() { return scoStateDisconnected; }
    public int getRecordBtSourceModern() { return scoStateConnecting; }
    public int getPlayBtSourceLegacy() { return scoStateUnknown; }
    public int getPlayBtSourceMid() { return scoRetryCount; }
    public int getPlayBtSourceModern() { return scoTimeoutSeconds; }

    /**
     * Asks AudioManager on every call rather than caching, so the answer follows later routing
     * changes. It needs a non-null context.
     */
    public boolean isSpeakerRouted() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }
}
