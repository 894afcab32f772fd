/*
 * Holds one process-wide static int that starts at 0.
 */
package app;

/**
 * Process-wide video defaults. Reading {@link #value} makes the class initialise before the engine
 * and the API classes use video; 0 means no default has been changed.
 */
public final class VideoDefaults {
    public static int value;

    private VideoDefaults() {
    }
}
