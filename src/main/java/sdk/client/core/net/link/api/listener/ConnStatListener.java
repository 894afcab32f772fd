/*
 * A single callback carries every link state change as one int.
 */
package sdk.client.core.net.link.api.listener;

/** Told when the link service connects (0) or disconnects (1). */
public interface ConnStatListener {
    void onConnStat(int state);
}
