package sg.bigo.opensdk.api.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channel manager. So far it holds the extra data of the channel's users (by uid) that the
 * audio and video services send with a mic request.
 */
public class ChannelManager {
    public static final Map<Long, String> sChannelExtraInfos = new ConcurrentHashMap<>();
}
