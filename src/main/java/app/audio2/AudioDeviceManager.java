/*
 * Keeps the device's audio routing in step with what is connected. A background MonitorThread
 * wakes every two seconds, or sooner when interrupted, and calls generatePlayConfig to choose the
 * play and record devices, streams, sample rates and audio mode in an AudioConfigState. When that
 * state differs from the last applied one or from the live AudioManager, it pushes the state
 * through applyAudioSetting. The collaborators are created in the constructor and held in static
 * fields, so every static helper and getInstance() caller sees the objects of the most recently
 * constructed manager. Bluetooth SCO is started or stopped as device type 4 is entered or left,
 * and recorder statuses are passed on to connectionListener.
 */
package app.audio2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AppType;

import audio.play.AudioPlayConfig;
import app.audio.config.AudioRecordConfig;
import app.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AudioDeviceManager {

    /**
     * Set by the constructor to the latest manager; generatePlayConfig reads bluetoothController
     * and communication mode through getInstance(), so those come from this object rather than
     * from the receiver.
     */
    public static AudioDeviceManager instance;
    /**
     * Shared collaborators, replaced on every construction; static helpers such as
     * applyAudioSetting read them directly instead of through the manager argument.
     */
    public static AudioRecordConfig recordConfig;
    public static AudioPlayConfig playConfig;
    public static AudioVolumeController volumeManager;
    public static AudioFocusManager routeManager;
    public static AudioRouteInfo btManager;
    public static AudioHeadsetDetector focusManager;

    /**
     * Device models for which isUseCommunicationMode returns false, whatever connectionState or
     * the other flags say.
     */
    public static final HashSet<String> blackListModel = new HashSet<String>();
    static {
        blackListModel.add("Pixel 3");
    }

    public boolean started = false;
    /**
     * Gates the USB scan in generatePlayConfig; while false, no USB input is found, and
     * usbInputConnected is set back to false on every pass.
     */
    public boolean usbScanEnabled = false;
    public boolean isHost = false;
    public boolean isAudience = false;
    /**
     * Starts true, and setMicMuted acts only on a change, so a first setMicMuted(true) does not
     * wake the monitor.
     */
    public boolean micMuted = true;
    /**
     * When set, the monitor overwrites the chosen play type with -1; speakerphone is then switched
     * off (since -1 is not 0), and once -1 is copied into the old state the stream-volume
     * carry-over is skipped.
     */
    public boolean ignorePlayDevice = false;
    /**
     * When set, the monitor forwards changes in stream volume to AudioParams after each sleep.
     */
    public boolean systemVolumeSync = false;
    public boolean isIpOrPortChanged = false;
    public boolean isSpeakerPhoneOn = false;
    public Context context;
    public AudioManager audioManager;
    public Handler mainHandler;
    public boolean isUseCommunicationMode = false;
    /**
     * Overrides the other communication-mode flags when non-zero: a positive value means
     * communication mode and a negative value means no communication mode.
     */
    public int connectionState = 0;
    public boolean settingChanged = false;
    /**
     * Starts TRUE, so the first 912 status is held back; the delayed task sets it to FALSE.
     */
    public Boolean errorNotified = Boolean.TRUE;
    /**
     * Combined with the record config's looping flag in isRecordingActive, which decides whether a
     * Bluetooth headset may be chosen.
     */
    public boolean isRecording = false;
    /**
     * When true, the monitor still computes configs and keeps the audio mode aligned, but skips
     * applying devices and handling SCO.
     */
    public boolean disabledBySetting = false;
    /**
     * Read by generatePlayConfig to choose between speaker (0) and type 1 when none of the headset
     * or Bluetooth cases match.
     */
    public boolean headsetPlugged = false;
    /**
     * Volatile so that writes from other threads are seen by the monitor thread; GroupBroadcast
     * together with isHost turns communication mode on.
     */
    public volatile AppType appType = AppType.Unknown;
    public boolean isGroupCall = false;
    public boolean isCaller = false;
    public boolean interactive = false;
    public boolean inSystemCall = false;
    public boolean speakerTypeChangeLaunched = false;
    public boolean micOn = true;
    public boolean playerMuted = false;

    /**
     * Receives every status from notifyRecorderState; while null, statuses are only logged.
     */
    public YYMedia.OnMediaConnectionStatusListener connectionListener = null;
    public HashMap<Integer, Integer> volumeMap = new HashMap<Integer, Integer>();
    /**
     * changeSpeakerType interrupts its sleep to force an early pass; stopMonitor stops the thread
     * and clears this field.
     */
    public MonitorThread monitorThread;
    /**
     * May be null; every Bluetooth branch in generatePlayConfig and in the monitor checks it
     * first, and the monitor sets it to null when it exits.
     */
    public BluetoothController bluetoothController = null;

    /**
     * Must run before any static helper or getInstance() caller, because the shared configs and
     * collaborators are only created here; the main-looper Handler runs the delayed retry in
     * notifyRecorderState.
     */
    public AudioDeviceManager(Context context) {
        Logger.info("StartSeq", "AudioDeviceManager constructor");
        Logger.verbose(TAG, "ADM constructing. 160725 allinone lianmai");
        this.context = context;
        recordConfig = new AudioRecordConfig(this.context);
        playConfig = new AudioPlayConfig(this.context);
        volumeManager = new AudioVolumeController(this.context);
        routeManager = new AudioFocusManager(this.context);
        btManager = new AudioRouteInfo(this.context);
        focusManager = new AudioHeadsetDetector(this.context);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        mainHandler = new Handler(this.context.getMainLooper());
        instance = this;
    }

    /**
     * Logs a warning and returns null when no manager has been constructed yet.
     */
    public static AudioDeviceManager getInstance() {
        if (null == instance) {
            Logger.warn(TAG, "Warning! AudioDeviceManager has no instance!");
        }
        return instance;
    }

    /**
     * Returns its argument unchanged and changes neither the manager nor any other state.
     */
    public static boolean resetErrorState(AudioDeviceManager manager, boolean state) {
        return state;
    }

    /**
     * Recomputes the whole state, which also syncs the play and record configs and rescans USB,
     * then reapplies the ignorePlayDevice override; passing false for recorderStarted rules out
     * the Bluetooth headset choice (type 4).
     */
    public static void computePlayConfig(AudioDeviceManager manager, AudioConfigState state, boolean recorderStarted) {
        manager.generatePlayConfig(state, recorderStarted);
        if (manager.ignorePlayDevice) {
            state.type = -1;
        }
    }

    /**
     * Pushes curState onto the platform and the SDK by comparing it with oldState. The play block
     * runs when the play config changed or speakerphone does not match type 0; the record config
     * is synced only when its own settings changed; the mode is set when it changed or drifted.
     * oldState is not updated here, so callers copy curState into it afterwards.
     */
    public static void applyAudioSetting(AudioDeviceManager manager, AudioConfigState oldState, AudioConfigState curState) {
        if (playConfig.settingChanged(oldState, curState)
                || (curState.type == 0) != manager.audioManager.isSpeakerphoneOn()) {
            // Applies only when there was a previous device (type not -1) and the stream changed;
            // the ratio uses volume streams, which differ from stream types for type 4.
            if (oldState.type != -1 && oldState.streamType != curState.streamType) {
                // keep the relative volume when the stream type changes
                int volume = (int) (manager.audioManager.getStreamVolume(oldState.volumeStream) * 1.0F
                        / manager.audioManager.getStreamMaxVolume(oldState.volumeStream)
                        * manager.audioManager.getStreamMaxVolume(curState.volumeStream));
                // Example: an old volume of 7 out of 15, moved to a stream whose maximum is 7,
                // gives 7/15*7 = 3.27, truncated to 3; a result of 0 is raised to 1.
                if (volume <= 0) {
                    volume = 1;
                }
                AudioParams.inst().resetExtraVol();
                manager.audioManager.setStreamVolume(curState.volumeStream, volume, 0);
            }
            // Type 0 is the speaker route: speakerphone is switched on for it and off for every
            // other type, including -1.
            if ((curState.type == 0) != manager.audioManager.isSpeakerphoneOn()) {
                manager.audioManager.setSpeakerphoneOn(curState.type == 0);
            }
            // Synced before the route change is announced, so listeners and the sdk_check log
            // below read the new stream, channels and rate.
            playConfig.syncConfig(curState);
            // Route notifications fire only when the device type changed, not when only the stream
            // or rate changed.
            if (oldState.type != curState.type) {
                AudioPlayConfig play = playConfig;
                AudioParams params = AudioParams.inst();
                if (params != null) {
                    // Each type maps to an SDK route code and a listener code; types 2 and 3 share
                    // one pair, and types 4 and 5 report the same listener code with different
                    // routes. For types 0 and 1 the SDK is told first, for the others the listener
                    // hears first; -1 changes nothing.
                    switch (curState.type) {
                        case 0: {
                            params.changeAudioOutRoute(1);
                            YYMedia.onAudioRouteChangeListener listener = play.routeChangeListener;
                            if (listener != null) {
                                listener.onAudioRouteChanged(3);
                            }
                            break;
                        }
                        case 1: {
                            params.changeAudioOutRoute(0);
                            YYMedia.onAudioRouteChangeListener listener = play.routeChangeListener;
                            if (listener != null) {
                                listener.onAudioRouteChanged(1);
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            YYMedia.onAudioRouteChangeListener listener = play.routeChangeListener;
                            if (listener != null) {
                                listener.onAudioRouteChanged(0);
                            }
                            params.changeAudioOutRoute(3);
                            break;
                        }
                        case 4: {
                            YYMedia.onAudioRouteChangeListener listener = play.routeChangeListener;
                            if (listener != null) {
                                listener.onAudioRouteChanged(5);
                            }
                            params.changeAudioOutRoute(2);
                            break;
                        }
                        case 5: {
                            YYMedia.onAudioRouteChangeListener listener = play.routeChangeListener;
                            if (listener != null) {
                                listener.onAudioRouteChanged(5);
                            }
                            params.changeAudioOutRoute(4);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // STREAM_MUSIC (3) is passed through unchanged, and every other stream, such as voice
            // call, is passed as 0.
            AudioParams.inst().setOpenslStreamType(playConfig.streamType == 3 ? 3 : 0);
            AudioParams sdkParams = AudioParams.inst();
            // Each line reads "sdk_check, name, actual, reference"; the whole block is skipped
            // when the SDK params, the audio manager or either config is null.
            if (sdkParams != null && manager.audioManager != null && playConfig != null && recordConfig != null) {
                YYMedia.writeLog("sdk_check, mode, " + manager.audioManager.getMode() + ", " + 0);
                String karaoke;
                // Host takes precedence when both isHost and isAudience are set.
                if (manager.isHost) {
                    karaoke = "Host";
                } else if (manager.isAudience) {
                    karaoke = "Audience";
                } else {
                    karaoke = "None";
                }
                YYMedia.writeLog("sdk_check, Karaoke, " + karaoke + ", None");
                YYMedia.writeLog("sdk_check, BluetoothSco, " + (manager.audioManager.isBluetoothScoOn() ? 1 : 0) + ", 0");
                YYMedia.writeLog("sdk_check, OpenSLPlay, " + sdkParams.isUsingOpenslPlay() + ", False");
                YYMedia.writeLog("sdk_check, PlayDevice, " + AudioPlayConfig.describeDevice(playConfig.inputDevice)
                        + ", " + AudioPlayConfig.describeDevice(0));
                YYMedia.writeLog("sdk_check, PlayStream, " + AudioPlayConfig.describeStream(playConfig.streamType)
                        + ", " + AudioPlayConfig.describeStream(3));
                YYMedia.writeLog("sdk_check, PlayChannel, " + AudioPlayConfig.describeChannel(playConfig.channelCount)
                        + ", " + AudioPlayConfig.describeChannel(12));
                YYMedia.writeLog("sdk_check, PlaySampleRate, " + AudioPlayConfig.describeSampleRate(playConfig.sampleRate)
                        + ", " + AudioPlayConfig.describeSampleRate(44100));
                YYMedia.writeLog("sdk_check, RecordDevice, " + AudioRecordConfig.describeDevice(recordConfig.inputDevice)
                        + ", " + AudioRecordConfig.describeDevice(5));
                YYMedia.writeLog("sdk_check, RecordSource, " + AudioRecordConfig.describeSource(recordConfig.sourceType)
                        + ", " + AudioRecordConfig.describeSource(0));
                YYMedia.writeLog("sdk_check, RecordChannel, " + AudioRecordConfig.describeChannel(recordConfig.channelConfig)
                        + ", " + AudioRecordConfig.describeChannel(16));
                YYMedia.writeLog("sdk_check, RecordSampleRate, " + AudioRecordConfig.describeSampleRate(recordConfig.sampleRate)
                        + ", " + AudioRecordConfig.describeSampleRate(44100));
            }
        }
        // Record settings are applied independently of the play block, so a change that affects
        // only recording still reaches recordConfig.
        if (recordConfig.recordSettingChanged(oldState, curState)) {
            recordConfig.syncConfig(curState);
        }
        // The mode is also reapplied when something else changed the live mode, even if the
        // computed mode is unchanged.
        if (oldState.audioMode != curState.audioMode || curState.audioMode != manager.audioManager.getMode()) {
            manager.audioManager.setMode(curState.audioMode);
            Logger.debug(TAG, "set mode:" + curState.audioMode + " current mode:" + manager.audioManager.getMode());
        }
    }

    /**
     * Fills state in place and returns it. It first picks the play type by a fixed priority and
     * derives the streams, channels and rate from it, then picks the record device, scans USB, and
     * sets the mode, rate, channels and source. It syncs both configs and updates
     * usbInputConnected as side effects, even when the caller ignores the result.
     */
    public final AudioConfigState generatePlayConfig(AudioConfigState state, boolean recorderStarted) {
        AudioPlayConfig play = playConfig;
        AudioDeviceManager manager = getInstance();
        AudioRouteInfo rtManager = btManager;
        BluetoothController btController = manager.bluetoothController;
        AudioHeadsetDetector headsetDetector = focusManager;
        // Priority, highest first: headset with microphone (2), Bluetooth headset while recording
        // (4), A2DP while USB input is connected (5), headset without microphone (3), then speaker
        // or 1. usbInputConnected still holds the previous pass's result here, because the scan
        // runs later.
        if (headsetDetector.isHeadsetConnected() && headsetDetector.hasMicrophone()) {
            state.type = 2;
        }
        else if (recorderStarted && null != btController && btController.isHeadsetConnected()) {
            state.type = 4;
        }
        else if (recordConfig.usbInputConnected && null != btController && btController.isA2dpConnected()) {
            state.type = 5;
        }
        else if (headsetDetector.isHeadsetConnected() && !headsetDetector.hasMicrophone()) {
            state.type = 3;
        }
        else if (play.defaultToSpeakerphone) {
            state.type = 0;
        }
        else if (play.audioManager.isSpeakerphoneOn() && !manager.headsetPlugged) {
            state.type = 0;
        }
        else if (manager.headsetPlugged && !play.audioManager.isSpeakerphoneOn()) {
            state.type = 1;
        }
        else {
            state.type = 0;
        }

        int playDevice = state.type;
        AudioDeviceManager current = getInstance();
        int streamType;
        // Types 0 to 3 use the voice-call stream in communication mode and otherwise fall through
        // to music; type 4 always uses voice call, and type 5 uses music.
        switch (playDevice) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (current.isUseCommunicationMode()) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                    break;
                }
                // falls through
            default:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case 4:
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
        }
        state.streamType = streamType;
        if (state.type == 4) {
            // bluetooth sco volume stream
            streamType = 6;
        }
        state.volumeStream = streamType;
        int playChannels = play.channelCount;
        // Communication mode replaces the configured channel count with 4 for every device; type 4
        // plays at 8000 Hz, and every other type keeps the configured rate.
        if (getInstance().isUseCommunicationMode()) {
            playChannels = 4;
        }
        state.playChannelCount = playChannels;
        state.playSampleRate = state.type != 4 ? play.sampleRate : 8000;
        Logger.verbose("AudioPlayConfig", "stream(" + state.streamType + ") volumeStream(" + state.volumeStream
                + ") playDevice(" + state.type + ")");
        // The play config is synced before the record half runs, so it reflects this pass even
        // when the record branches pin the mode.
        play.syncConfig(state);

        AudioRecordConfig record = recordConfig;
        boolean modeFixed = false;
        AudioDeviceManager recordManager = getInstance();
        BluetoothController recordBtController = recordManager.bluetoothController;
        // Record priority differs from play: speakerphone on (0) wins even over a wired headset,
        // and the A2DP-with-USB case sets no device, leaving recordDevice at its value from the
        // previous pass unless the USB scan below sets 6.
        if (record.audioManager.isSpeakerphoneOn()) {
            state.recordDevice = 0;
        }
        else if (focusManager.isHeadsetConnected() && focusManager.hasMicrophone()) {
            state.recordDevice = 2;
        }
        else if (recorderStarted && null != recordBtController && recordBtController.isHeadsetConnected()) {
            state.recordDevice = 4;
        }
        else if (recordConfig.usbInputConnected && null != recordBtController && recordBtController.isA2dpConnected()) {
            state.audioMode = AudioManager.MODE_NORMAL;
            // modeFixed stops getRecordMode from replacing MODE_NORMAL below.
            modeFixed = true;
        }
        else if (focusManager.isHeadsetConnected() && !focusManager.hasMicrophone()) {
            state.recordDevice = 1;
        }
        else {
            state.recordDevice = 0;
        }

        // look for a usb audio streaming interface
        boolean usbAudioFound = false;
        UsbManager usbManager = (UsbManager) record.context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList;
        if (usbManager != null && (deviceList = usbManager.getDeviceList()) != null) {
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            // Stops at the first interface with class 1 and subclass 2 on any device; while
            // scanning is disabled, the loop body never runs.
            search:
            while (manager.usbScanEnabled && iterator.hasNext()) {
                UsbDevice device = iterator.next();
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    int interfaceClass = usbInterface.getInterfaceClass();
                    int interfaceSubclass = usbInterface.getInterfaceSubclass();
                    if (interfaceClass == 1 && interfaceSubclass == 2) {
                        usbAudioFound = true;
                        break search;
                    }
                }
            }
        }
        // Stored for the next pass, where it drives the type 5 branch and the A2DP record branch.
        record.usbInputConnected = usbAudioFound;
        if (usbAudioFound) {
            // A USB input overrides every earlier record choice, including speakerphone and
            // Bluetooth.
            state.recordDevice = 6;
        }
        if (!modeFixed) {
            // The mode is derived from the final record device, after the USB override.
            state.audioMode = record.getRecordMode(state.recordDevice);
        }
        int recordSampleRate;
        // Example: a Bluetooth headset (4) records at 8000 Hz; otherwise communication mode gives
        // 16000 and normal mode gives 44100.
        if (state.recordDevice != 4) {
            if (getInstance() != null && getInstance().isUseCommunicationMode()) {
                recordSampleRate = 16000;
            } else {
                recordSampleRate = 44100;
            }
        } else {
            recordSampleRate = 8000;
        }
        state.recordSampleRate = recordSampleRate;
        int recordDevice = state.recordDevice;
        // The condition reduces to "not 6": only a USB input gets 12, and every other device,
        // including 4, gets 16.
        state.recordChannelConfig = (recordDevice == 4 || recordDevice != 6) ? 16 : 12;
        AudioDeviceManager last = getInstance();
        int source;
        // For device 4 with a manager present, the source is 7 whenever btManager is non-null,
        // whatever the mode; for other devices it is 7 only in communication mode. A null manager
        // gives 0 in both cases.
        if ((recordDevice == 4 && last != null) ? btManager != null
                : (last != null && last.isUseCommunicationMode())) {
            source = 7;
        } else {
            source = 0;
        }
        state.sourceType = source;
        record.syncConfig(state);
        return state;
    }

    /**
     * Every call first sets the mode to normal, then relays val. A 912 arriving while
     * errorNotified is TRUE is sent as 919, and a task runs 10 seconds later that clears the flag
     * and calls back with 912, which then passes through unchanged; each such 912 schedules its
     * own task.
     */
    public void notifyRecorderState(final int val) {

        Logger.info(TAG, "notifyAudioRecorderStatus state=" + val);

        if (null != audioManager) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        final int state;
        synchronized (errorNotified) {
            // a recorder error is reported once, then again after 10 seconds
            if (errorNotified && val == 912) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorNotified = Boolean.FALSE;
                        resetErrorState(AudioDeviceManager.this, false);
                        Logger.info(TAG, "10s timeout after error notified.");
                        notifyRecorderState(912);
                    }
                }, 10000L);
                state = 919;
            }
            else {
                state = val;
            }
        }

        if (connectionListener != null) {
            connectionListener.onMediaConnectionStatusChange(state);
        }
    }

    /**
     * Only a real change wakes the monitor, and only in the host or audience role; the log line
     * runs on every call.
     */
    public void setMicMuted(boolean mute) {
        if (micMuted != mute) {
            micMuted = mute;

            if (isHost || isAudience) {
                changeSpeakerType();
            }
        }
        Logger.info(TAG, "muteMe: " + mute);
    }

    /**
     * Forces an early monitor pass by interrupting the two-second sleep. It does nothing before
     * started is set or when there is no monitor; when the monitor is mid-pass, the change is
     * picked up after the next sleep.
     */
    public void changeSpeakerType() {

        Logger.verbose(TAG, "Change speaker type");
        if (!started) {
            Logger.warn(TAG, "AudioDeviceManager not started.");
            return;
        }

        if (monitorThread == null) {
            return;
        }
        else if (monitorThread.sleeping) {
            monitorThread.interrupt();
        }
    }

    /**
     * Example: connectionState 1 on a listed model returns false; connectionState 0 with appType
     * GroupBroadcast and isHost returns true on any other model.
     */
    public boolean isUseCommunicationMode() {
        //当前设备在黑名单则直接返回false
        boolean noBlack = !blackListModel.contains(android.os.Build.MODEL);
        if (connectionState != 0) {
            return connectionState > 0 && noBlack;
        }
        return (isUseCommunicationMode || (appType == AppType.GroupBroadcast && isHost)) && noBlack;
    }

    /**
     * Marks SCO as cancelled, asks the thread to stop, interrupts it and waits up to one second;
     * the reference is cleared even if the thread is still running or had already been asked to
     * stop.
     */
    public void stopMonitor() {
        if (this.monitorThread != null) {
            if (!monitorThread.stopRequested) {
                if (this.bluetoothController != null) {
                    bluetoothController.scoCancelled = true;
                }
                this.monitorThread.stopRequested = true;
                this.monitorThread.interrupt();
                try {
                    // Join failures, including an interrupt of the calling thread, are ignored.
                    this.monitorThread.join(1000L);
                }
                catch(Exception ex) {
                    // do nothing here.
                }
            }
            this.monitorThread = null;
        }
    }

    /**
     * True when either the recorder loop or the recording flag is on; this is what allows
     * generatePlayConfig to pick a Bluetooth headset.
     */
    public boolean isRecordingActive() {
        return recordConfig.looping || isRecording;
    }

    /**
     * oldState holds what was last applied, and curState is recomputed on every pass; stopMonitor
     * sets stopRequested, and sleeping tells changeSpeakerType whether an interrupt will cut a
     * sleep short.
     */
    public class MonitorThread extends Thread {
        public boolean stopRequested = false;
        public boolean sleeping = false;

        @Override
        public void run() {
            int retry = 0;
            AudioConfigState oldState = new AudioConfigState();
            AudioConfigState curState = new AudioConfigState();
            // -1 marks no previous device, which skips the stream-volume carry-over in
            // applyAudioSetting until a real state has been copied in.
            oldState.recordDevice = -1;
            oldState.type = -1;
            String lastBlueToothName = "";
            // Baseline for the systemVolumeSync check at the end of each pass.
            int sysVolume = volumeManager.audioManager.getStreamVolume(volumeManager.getStreamType());
            generatePlayConfig(curState, isRecordingActive());
            if (ignorePlayDevice) {
                curState.type = -1;
            }
            // Before the loop, speakerphone is aligned with the first computed type, but only when
            // the mode is already non-normal.
            if (AudioDeviceManager.this.audioManager.getMode() != AudioManager.MODE_NORMAL
                    && !AudioDeviceManager.this.disabledBySetting) {
                AudioDeviceManager.this.audioManager.setSpeakerphoneOn(curState.type == 0);
            }
            while (!stopRequested) {
                generatePlayConfig(curState, isRecordingActive());
                if (ignorePlayDevice) {
                    curState.type = -1;
                }
                String bluetoothName;
                if (!AudioDeviceManager.this.disabledBySetting) {
                    int oldType = oldState.type;
                    // leaving a headset, bluetooth or usb device for speaker or earpiece
                    if (oldType == 3 || oldType == 2 || oldType == 5 || oldType == 4) {
                        int curType = curState.type;
                        if (curType == 1 || curType == 0) {
                            // The state is recomputed with recorderStarted false, which cannot
                            // choose the Bluetooth headset (4).
                            computePlayConfig(AudioDeviceManager.this, curState, false);
                        }
                    }
                    // Any difference between the computed state and either the last applied state
                    // or the live mode and speakerphone triggers an apply.
                    if (playConfig.settingChanged(oldState, curState)
                            || recordConfig.recordSettingChanged(oldState, curState)
                            || oldState.audioMode != curState.audioMode
                            || curState.audioMode != AudioDeviceManager.this.audioManager.getMode()
                            || (curState.type == 0) != AudioDeviceManager.this.audioManager.isSpeakerphoneOn()) {

                        BluetoothController controller = AudioDeviceManager.this.bluetoothController;
                        // A Bluetooth headset on the new side: SCO is started when it is off, with
                        // one attempt per device name.
                        if (controller != null && (curState.recordDevice == 4 || curState.type == 4)) {
                            boolean bIsUsingSco = AudioDeviceManager.this.audioManager.isBluetoothScoOn();
                            BluetoothController headsetController = AudioDeviceManager.this.bluetoothController;
                            bluetoothName = "";
                            BluetoothProfile headsetProxy;
                            // The name of the last connected device is kept; a null name or an
                            // exception leaves the name empty.
                            if (!headsetController.initFailed && (headsetProxy = headsetController.headsetProfile) != null) {
                                try {
                                    for (BluetoothDevice device : headsetProxy.getConnectedDevices()) {
                                        Log.d("BluetoothController", "headset device:" + device.getName());
                                        bluetoothName = device.getName();
                                    }
                                    if (bluetoothName == null) {
                                        bluetoothName = "";
                                    }
                                } catch (Exception e) {
                                    bluetoothName = "";
                                }
                            }
                            Logger.info(TAG, "bIsUsingSco:" + AudioDeviceManager.this.audioManager.isBluetoothScoOn() + ", devname:" + bluetoothName);
                            // A new device name resets the retry count, so each newly connected
                            // headset gets its own attempt.
                            if (!lastBlueToothName.equals(bluetoothName)) {
                                retry = 0;
                            } else {
                                bluetoothName = lastBlueToothName;
                            }
                            // Example: with SCO off and retry 0, the state is applied and SCO is
                            // started; on failure retry becomes 1 and the state is recomputed
                            // without Bluetooth and applied. Later passes with the same name skip
                            // this block, and oldState stays as it was.
                            if (retry < 1 && !bIsUsingSco) {
                                Logger.debug(TAG, "switching to bluetooth sco");
                                applyAudioSetting(AudioDeviceManager.this, oldState, curState);
                                boolean ret = AudioDeviceManager.this.bluetoothController.startBluetoothSco();
                                // A stop request during the SCO start leaves the loop at once,
                                // skipping the state copy and the sleep, and goes straight to
                                // cleanup.
                                if (this.stopRequested) {
                                    break;
                                }
                                if (!ret) {
                                    AudioDeviceManager.this.bluetoothController.stopBluetoothSco();
                                    retry += 1;
                                    Logger.info(TAG, "Switch to bluetooth sco failed, tried " + retry + "/" + 1);
                                    computePlayConfig(AudioDeviceManager.this, curState, false);
                                    applyAudioSetting(AudioDeviceManager.this, oldState, curState);
                                }
                                oldState.copy(curState);
                            }
                        }
                        else {
                            // Leaving a Bluetooth headset: SCO is stopped before the new routing
                            // is applied.
                            if (controller != null && (oldState.recordDevice == 4 || oldState.type == 4)) {
                                controller.stopBluetoothSco();
                                applyAudioSetting(AudioDeviceManager.this, oldState, curState);
                                oldState.copy(curState);
                            } else {
                                applyAudioSetting(AudioDeviceManager.this, oldState, curState);
                                oldState.copy(curState);
                            }
                            bluetoothName = lastBlueToothName;
                        }
                        Logger.debug(TAG, "" + playConfig.describe()
                                + "\n" + recordConfig.describe()
                                + "\n" + "mode:"
                                + AudioDeviceManager.this.audioManager.getMode());
                    } else {
                        bluetoothName = lastBlueToothName;
                    }
                } else {
                    bluetoothName = lastBlueToothName;
                }
                // The mode is enforced on every pass, even when disabledBySetting skipped
                // everything else.
                if (curState.audioMode != AudioDeviceManager.this.audioManager.getMode()) {
                    Logger.debug(TAG, "not match mode setMode:" + curState.audioMode);
                    AudioDeviceManager.this.audioManager.setMode(curState.audioMode);
                }
                // sleeping is true only around the sleep, which is what changeSpeakerType checks;
                // an interrupt ends the wait early, and the exception is swallowed so the loop
                // simply continues.
                sleeping = true;
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException ex) {
                    // do nothing here
                }
                sleeping = false;
                // Runs only when mFixedRecordBufferSize is 0. Example: a drop from 5 to 1 calls
                // handleLowVolume(0) while lastVolume still holds 5; a rise above 1 clears
                // lowVolumeHandled and records the new volume.
                if (playConfig.mFixedRecordBufferSize == 0) {
                    AudioVolumeController volumeController = volumeManager;
                    int volume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
                    if (volume > 1) {
                        volumeController.lowVolumeHandled = false;
                        volumeController.lastVolume = volume;
                    } else if (volume <= 1 && volumeController.lastVolume > 1) {
                        volumeController.handleLowVolume(0);
                    }
                }
                if (AudioDeviceManager.this.systemVolumeSync) {
                    int volume = volumeManager.audioManager.getStreamVolume(volumeManager.getStreamType());
                    // Only changes are forwarded, together with the stream's maximum; sysVolume
                    // then holds the forwarded value.
                    if (volume != sysVolume) {
                        sysVolume = volume;
                        AudioParams.inst().changeSystemVol(sysVolume, volumeManager.audioManager.getStreamMaxVolume(volumeManager.getStreamType()));
                    }
                }
                // Carries the device name into the next pass; branches that read no name keep the
                // previous one.
                lastBlueToothName = bluetoothName;
            }
            Logger.debug(TAG, "LastDeviceInfo " + playConfig.describe() + "\n" + recordConfig.describe() + "\n" + "mode:"
                    + audioManager.getMode() + " isSpeakerphoneOn " + audioManager.isSpeakerphoneOn());
            Logger.debug(TAG, "LastDeviceInfo mIsOnMic " + AudioDeviceManager.this.isRecording
                    + " isUseCommunicationMode " + isUseCommunicationMode()
                    + " isRecorderLooping " + recordConfig.looping
                    + " isPlayerLooping " + playConfig.looping);
            // Exit cleanup: SCO is stopped if its state is 1, the SCO receiver is unregistered if
            // it is still registered, and the controller is marked closed and dropped, so every
            // Bluetooth branch is skipped until another controller is assigned.
            BluetoothController controller = AudioDeviceManager.this.bluetoothController;
            if (controller != null) {
                if (controller.scoState == 1) {
                    controller.stopBluetoothSco();
                }
                if (!controller.initFailed) {
                    Log.d("BluetoothController", "Unregister bluetooth receiver");
                    Context receiverContext;
                    if (!controller.initFailed && (receiverContext = controller.context) != null
                            && controller.scoReceiverRegistered) {
                        receiverContext.unregisterReceiver(controller.scoReceiver);
                        controller.scoReceiverRegistered = false;
                    }
                }
                controller.closed = true;
            }
            AudioDeviceManager.this.bluetoothController = null;
            this.stopRequested = true;
        }
    }

    private static final String TAG = "AudioDeviceManager";
}
