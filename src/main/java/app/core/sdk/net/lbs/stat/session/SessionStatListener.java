/*
 * Receives each closed session as a flat string map tagged with its type.
 */
package app.core.sdk.net.lbs.stat.session;

import java.util.HashMap;

/** Takes one finished session stat as string pairs; type "1" is an LBS session, "2" proto stats. */
public interface SessionStatListener {
    void onSessionStat(String type, HashMap<String, String> data);
}
