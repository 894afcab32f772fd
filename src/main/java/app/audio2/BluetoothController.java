/*
 * Tracks whether a Bluetooth headset or A2DP device is connected and brings up the SCO voice link.
 * The constructor requests the HEADSET and A2DP profile proxies, which arrive later through
 * callbacks, and registers ScoStateReceiver. The receiver writes scoState and interrupts
 * waitingThread on CONNECTED, which ends the timed sleeps in startBluetoothSco early. Both SCO
 * methods need the HEADSET proxy, so they return false until its callback has run, and an
 * exception during setup or a state query sets initFailed, after which the query, SCO and
 * registration methods give up at once.
 */
package app.audio2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class BluetoothController {
    private static final String TAG = "BluetoothController";
    public Context context = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothProfile headsetProfile = null;
    public AudioManager audioManager = null;
    public ScoStateReceiver scoReceiver;
    /**
     * Starts at -3 and is afterwards written only by ScoStateReceiver: 1 connected, 2 connecting,
     * 0 disconnected and -1 anything else.
     */
    public int scoState;
    /**
     * Read after each wait in startBluetoothSco; setting it from another thread makes a pending
     * start return false.
     */
    public boolean scoCancelled = false;
    public boolean initFailed = false;
    public boolean scoReceiverRegistered = false;
    /**
     * When true, startBluetoothSco skips the 2-second wait after a restart and the extra 4-second
     * wait for a CONNECTING link.
     */
    public boolean skipScoWait = false;
    /**
     * The receiver interrupts this thread on CONNECTED, so startBluetoothSco only returns early
     * when it runs on this thread; on any other thread its sleeps run in full.
     */
    public Thread waitingThread;
    public boolean closed = false;

    public BluetoothController(Context context, Thread thread) {
        this.scoState = -3;
        this.scoReceiver = new ScoStateReceiver();
        this.context = context;
        this.waitingThread = thread;
        // With a null context, audioManager stays null and both SCO methods return false.
        if (context != null) this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        try {
            // Null on a device without Bluetooth; then no proxies are requested and both
            // connection checks return false.
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.bluetoothAdapter != null) {
                // getProfileProxy returns before the service connects, so headsetProfile is filled
                // in only when this listener fires.
                this.bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (proxy == null) Log.w(TAG, "HEADSET proxy is null");
                        else {
                            Log.d(TAG, "HEADSET service connected");
                            if (profile == BluetoothProfile.HEADSET) {
                                BluetoothController.this.headsetProfile = proxy;
                                // The connected-device list is only logged; nothing is chosen from
                                // it.
                                List list = proxy.getConnectedDevices();
                                if (list.isEmpty()) Log.e(TAG, "btDevList is empty!");

                                Iterator iterator = list.iterator();

                                while (iterator.hasNext()) {
                                    BluetoothDevice btDevice = (BluetoothDevice) iterator.next();
                                    Log.d(TAG, "connected dev name:" + btDevice.getName());
                                }
                            }

                        }
                    }

                    public void onServiceDisconnected(int profile) {
                        Log.d(TAG, "HEADSET service disconnected:" + profile);
                        if (profile == BluetoothProfile.HEADSET)
                            BluetoothController.this.headsetProfile = null;
                    }
                }, BluetoothProfile.HEADSET);
                // The A2DP proxy is only logged, not stored; isA2dpConnected reads the state from
                // the adapter instead.
                this.bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (proxy == null) Log.w(TAG, "A2DP proxy is null");
                        else {
                            if (profile == BluetoothProfile.A2DP) {
                                Log.d(TAG, "A2DP service connected");
                                BluetoothController.this.getClass();
                                List list = proxy.getConnectedDevices();
                                if (list.isEmpty()) Log.e(TAG, "btDevList is empty!");

                                Iterator iterator = list.iterator();

                                while (iterator.hasNext()) {
                                    BluetoothDevice btDevice = (BluetoothDevice) iterator.next();
                                    Log.d(TAG, "connected dev name:" + btDevice.getName());
                                }
                            }

                        }
                    }

                    public void onServiceDisconnected(int profile) {
                        Log.d(TAG, "A2DP service disconnected:" + profile);
                        if (profile == BluetoothProfile.A2DP)
                            BluetoothController.this.getClass();
                    }
                }, BluetoothProfile.A2DP);
            }

            // Inside the try, so a throw here also marks initFailed. registerScoReceiver catches
            // its own errors and then returns -3, and the initial state it returns is not kept.
            this.registerScoReceiver();
        } catch (Exception e) {
            Log.wtf(TAG, "Unexcepted error, may be bluetooth permission problem.");
            this.initFailed = true;
        }

    }

    /**
     * Asks the adapter for the HEADSET profile state directly, so it works before the proxy
     * callback. A throw sets initFailed for good, which also disables the SCO methods.
     */
    public boolean isHeadsetConnected() {
        if (this.initFailed) return false;
        else if (this.bluetoothAdapter != null) {
            try {
                return BluetoothProfile.STATE_CONNECTED == this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            } catch (Exception e) {
                this.initFailed = true;
                return false;
            }
        } else return false;
    }

    public boolean isA2dpConnected() {
        if (this.initFailed) return false;
        else if (this.bluetoothAdapter != null) {
            try {
                return BluetoothProfile.STATE_CONNECTED == this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            } catch (Exception e) {
                this.initFailed = true;
                return false;
            }
        } else return false;
    }

    /**
     * Returns true only after the receiver has reported CONNECTED, and then turns on SCO routing;
     * if SCO already counts as connected, it is stopped and restarted first. The worst case blocks
     * about 8 seconds on the restart path and 6 otherwise. Example on waitingThread: CONNECTING
     * arrives at 1 s, the 2-second sleep ends with state 2, and the 4-second wait begins.
     * CONNECTED arrives at 3 s and interrupts that wait, so the method returns true after about 3
     * s.
     */
    public boolean startBluetoothSco() {
        // Drop an interrupt left by a connected broadcast that arrived outside a wait.
        Thread.interrupted();
        if (this.initFailed) return false;
        else if (this.headsetProfile != null && this.audioManager != null) {
            if (this.scoState == 1) {
                Log.d(TAG, "sco already connected, shutdown and reconnect");

                try {
                    this.audioManager.stopBluetoothSco();
                } catch (Exception e) {
                    Log.wtf(TAG, "stopBluetoothSco caught an unexcepted error");
                }

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    // the SCO receiver interrupts the waiting thread once connected
                }

                if (this.scoCancelled) return false;

                try {
                    this.audioManager.startBluetoothSco();
                } catch (Exception e) {
                    Log.wtf(TAG, "stopBluetoothSco caught an unexcepted error");
                }

                Log.d(TAG, "startBluetoothSco");
                if (!this.skipScoWait)
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                    }

                if (this.scoCancelled) return false;
                else if (1 == this.scoState) {
                    Log.d(TAG, "sco started");
                    this.audioManager.setBluetoothScoOn(true);
                    return true;
                } else if (2 == this.scoState && !this.skipScoWait) {
                    try {
                        Thread.sleep(4000L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    }
                    if (1 == this.scoState) {

                        this.audioManager.setBluetoothScoOn(true);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Log.d(TAG, "start sco failed");
                    return false;
                }
            } else {
                // Unlike the restart path, this 2-second wait is taken even when skipScoWait is
                // set.
                try {
                    this.audioManager.startBluetoothSco();
                } catch (Exception e) {
                    Log.wtf(TAG, "stopBluetoothSco caught an unexcepted error");
                }

                Log.d(TAG, "startBluetoothSco");

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }

                if (this.scoCancelled) return false;
                else if (1 == this.scoState) {
                    Log.d(TAG, "sco started");
                    this.audioManager.setBluetoothScoOn(true);
                    return true;
                } else if (2 == this.scoState && !this.skipScoWait) {
                    try {
                        Thread.sleep(4000L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED1");
                    }

                    if (1 == this.scoState) {
                        this.audioManager.setBluetoothScoOn(true);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Log.d(TAG, "start sco failed");
                    return false;
                }
            }
        } else {
            Log.d(TAG, "sco proxy is null or mAM is null");
            return false;
        }
    }

    /**
     * Turns SCO routing off before stopping the link and returns without waiting for the
     * disconnect broadcast, so scoState changes only when the receiver hears it. The AudioManager
     * calls here are not wrapped, so their exceptions reach the caller.
     */
    public boolean stopBluetoothSco() {
        if (this.initFailed) return false;
        else {
            Log.d(TAG, "disconnect sco");
            if (this.headsetProfile != null && this.audioManager != null) {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
                return true;
            } else return false;
        }
    }

    /**
     * As the SCO state broadcast is sticky, registerReceiver hands back the last one, and its
     * state is returned. The result is -1 if that broadcast lacks the extra, and -3 if none
     * exists, registration throws, initFailed is set or context is null. The returned state is not
     * written to scoState.
     */
    @TargetApi(14)
    public final int registerScoReceiver() {
        Log.v(TAG, "registerBluetoothReceiver()");
        if (this.initFailed) return -3;
        else if (this.context == null) return -3;
        else {
            Intent intent = null;

            try {
                intent = this.context.registerReceiver(this.scoReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
                int state = -3;
                if (intent != null)
                    state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);

                this.scoReceiverRegistered = true;
                return state;
            } catch (Exception e) {
                Log.e(TAG, "registerBluetoothReceiver error");
                return -3;
            }
        }
    }

    public class ScoStateReceiver extends BroadcastReceiver {
        public final BluetoothController controller;

        public ScoStateReceiver() {
            this.controller = BluetoothController.this;
        }

        @TargetApi(14)
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            StringBuilder builder = new StringBuilder();
            StringBuilder message = builder.append("BluetoothSco broadcast received, state = ");
            this.controller.getClass();
            String stateName;
            switch (state) {
                case -3:
                    stateName = "Unregistered";
                    break;
                case -1:
                    stateName = "ERROR";
                    break;
                case 0:
                    stateName = "DISCONNECTED";
                    break;
                case 1:
                    stateName = "CONNECTED";
                    break;
                case 2:
                    stateName = "CONNECTING";
                    break;
                default:
                    stateName = "Unknown";
            }

            Log.v("BluetoothController", message.append(stateName).toString());
            if (state == 1) {
                BluetoothController.this.scoState = 1;
                // Wakes startBluetoothSco from whichever sleep it is in, so it sees the new state
                // without waiting out the timer.
                BluetoothController.this.waitingThread.interrupt();
            } else if (Build.VERSION.SDK_INT >= 14 && state == 2) {
                BluetoothController.this.scoState = 2;
            } else if (state == 0) {
                BluetoothController.this.scoState = 0;
            } else {
                // ERROR, -3 and unknown values all become -1, which startBluetoothSco treats as
                // failure.
                BluetoothController.this.scoState = -1;
            }

        }
    }
}
