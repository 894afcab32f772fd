/*
 * Holds one process-wide flag; volatile makes a write on one thread visible to readers on other
 * threads.
 */
package media.sdk.core.hw;

/** Whether a hardware video decoder is in use in this process (only one is held at a time). */
public final class HardwareDecoderState {
    public static volatile boolean occupied;

    private HardwareDecoderState() {
    }
}
