/*
 * Turns system broadcasts about volume, headset plugging and audio becoming noisy into calls on
 * one VolumeChangeListener. registerReceiver must run before any events arrive, and the registered
 * flag makes repeated register or unregister calls return early. The receiver holds the observer
 * only through a weak reference, so events are dropped once the observer is collected.
 * getAudioPlayType maps the current AudioManager route to a byte code, used on demand and when
 * audio becomes noisy.
 */
package sg.bigo.opensdk.stat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import java.lang.ref.WeakReference

/**
 * Audio volume change observer
 */
class AudioManagerObserver constructor(context: Context) {
    /**
     * context is kept as passed and used for both register and unregister, while audioManager
     * comes from the application context.
     */
    private var context: Context = context
    private var audioManager: AudioManager = context.applicationContext
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var volumeReceiver: VolumeBroadcastReceiver? = null
    private var volumeChangeListener: VolumeChangeListener? = null
    private var registered = false

    fun setVolumeChangeListener(volumeChangeListener: VolumeChangeListener) {
        this.volumeChangeListener = volumeChangeListener
    }

    fun registerReceiver() {
        if (registered) return
        val receiver = VolumeBroadcastReceiver(this)
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // These three actions are the only ones onReceive handles; the receiver and flag are
        // stored after this call, so if it throws, registered stays false.
        context.registerReceiver(receiver, filter)
        volumeReceiver = receiver
        registered = true
    }

    fun unregisterReceiver() {
        if (!registered) return
        volumeReceiver?.let { context.unregisterReceiver(it) }
        volumeReceiver = null
        registered = false
    }

    /**
     * Does nothing when no listener has been set.
     */
    fun notifyAudioPlayTypeChanged() {
        val listener = volumeChangeListener
        if (listener != null) {
            listener.onAudioPlayTypeChanged(getAudioPlayType())
        }
    }

    // 1 扬声器 2 有线耳机 3 蓝牙 A2DP，否则 0
    fun getAudioPlayType(): Byte {
        // The order of checks settles overlaps: with speakerphone on and a wired headset plugged
        // in, the result is 1, not 2.
        return when {
            audioManager.isSpeakerphoneOn -> 1
            audioManager.isWiredHeadsetOn -> 2
            audioManager.isBluetoothA2dpOn -> 3
            else -> 0
        }
    }

    class VolumeBroadcastReceiver constructor(volumeChangeObserver: AudioManagerObserver) :
        BroadcastReceiver() {
        private val observerRef = WeakReference<AudioManagerObserver>(volumeChangeObserver)

        override fun onReceive(context: Context, intent: Intent) {
            // 监听音量变化
            if ("android.media.VOLUME_CHANGED_ACTION" == intent.action && intent.hasExtra(
                    "android.media.EXTRA_VOLUME_STREAM_VALUE"
                )
            ) {
                val observer = observerRef.get()
                val listener = observer?.volumeChangeListener
                if (observer != null && listener != null) {
                    val streamType =
                        intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    val streamValue =
                        intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                    listener.onVolumeChanged(
                        streamType,
                        streamValue,
                        observer.audioManager.getStreamMaxVolume(streamType)
                    )
                }
            } else if (Intent.ACTION_HEADSET_PLUG == intent.action && intent.hasExtra("state")) {
                // 监听耳机状态
                val observer = observerRef.get()
                val listener = observer?.volumeChangeListener
                if (observer != null && listener != null) {
                    // A state extra of 1 means connected; any other value, including the default
                    // 0, reports disconnected.
                    val status = intent.getIntExtra("state", 0) == 1
                    listener.onHeadSetConnected(status)
                }
            }
            // 音频输出即将切回外放
            val observer = observerRef.get()
            val listener = observer?.volumeChangeListener
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action && observer != null && listener != null) {
                listener.onAudioPlayTypeChanged(observer.getAudioPlayType())
            }
        }
    }

    interface VolumeChangeListener {
        fun onVolumeChanged(streamType: Int, newLevel: Int, maxVolume: Int)
        fun onHeadSetConnected(connected: Boolean)
        fun onAudioPlayTypeChanged(type: Byte)
    }
}
