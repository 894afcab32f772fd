package sg.bigo.opensdk.api;

import java.util.Map;

/**
 * The video manager as the engine's own modules see it.
 */
public interface IVideoManagerEx extends IVideoManager {

    /**
     * The servers' video mute state of the channel sid, by uid.
     */
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> mutedStatus);
}
