/*
 * printDebugInfo gives the engine's state as one String, while getDebugInfo gives it as a map
 * keyed by name.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.utils.Log;

/**
 * Debug switches, the logger, and the engine's state for debugging.
 */
public interface IDebuggerEx {

    void enableDebug(boolean enable);

    void reInitTobLogIfNeed();

    void setLogger(Log.ILog iLog);

    Log.ILog getLoger();

    String printDebugInfo();

    Map<String, Object> getDebugInfo();

    IDeveloperMock getDeveloperMock();
}
