/*
 * Holds encoder settings shared between the video engine and its service: here, the resolution
 * preset enum, whose numeric values are what the engine receives.
 */
package sg.bigo.opensdk.utils;

/** Encoder settings shared by the video engine and its service. */
public final class VideoEncoderConfiguration {
    private VideoEncoderConfiguration() {
    }

    /**
     * The resolution presets the video engine knows, best first; the value is what the engine
     * receives. Each single-user preset has a portrait form and a landscape form;
     * {@link #Resolution_num} counts the presets and is no preset itself.
     */
    public enum VideoResolutionConfigType {
        Resolution_1User_high(0),
        Resolution_1User_540p(1),
        Resolution_1User_480p(2),
        Resolution_1User_std(3),
        Resolution_1User_fluent(4),
        Resolution_1User_180p(5),
        Resolution_1to2_ratio9to8_360p(6),
        /**
         * Each landscape value is its portrait value plus 7; e.g. 540p is 1 and 540p landscape is
         * 8. The 9:8 preset at 6 has no landscape form.
         */
        Resolution_1User_high_landscape(7),
        Resolution_1User_540p_landscape(8),
        Resolution_1User_480p_landscape(9),
        Resolution_1User_std_landscape(10),
        Resolution_1User_fluent_landscape(11),
        Resolution_1User_180p_landscape(12),
        Resolution_num(13);

        private final int value;

        VideoResolutionConfigType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
