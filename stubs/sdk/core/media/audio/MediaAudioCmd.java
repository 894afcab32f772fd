package sdk.core.media.audio;

import com.ralbevan.mobile.mediasdk.YYMedia;

/**
 * Stand-in for the native engine's audio command channel. The commands are the engine's own and
 * none is known here, so every command is answered "-1" (not handled).
 */
public final class MediaAudioCmd {
    private MediaAudioCmd() {
    }

    public static String post(YYMedia media, int cmd, int arg, boolean sync) {
        return "-1";
    }
}
