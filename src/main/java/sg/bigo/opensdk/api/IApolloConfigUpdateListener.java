/*
 * The whole settings map arrives in one call, keyed the same way as getConfigByKey.
 */
package sg.bigo.opensdk.api;

import java.util.HashMap;

/**
 * Told of the server config after each pull, by config key.
 */
public interface IApolloConfigUpdateListener {

    void onSettingsUpdate(HashMap<Short, String> settings);
}
