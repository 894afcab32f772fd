package sg.bigo.opensdk.api;

import java.util.Map;

/**
 * The audio manager as the engine's own modules see it.
 */
public interface IAudioManagerEx extends IAudioManager {

    /**
     * The servers' audio mute state of the channel sid, by uid.
     */
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus);
}
