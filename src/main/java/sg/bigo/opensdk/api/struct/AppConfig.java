/*
 * Holds mutable app-level settings with their defaults: an empty channel country code, hardware
 * encoding and decoding on, best data channel selection on, and no-delay mode off.
 */
package sg.bigo.opensdk.api.struct;

public class AppConfig {
    @Override
    public String toString() {
        return "AppConfig{"
                + "mChannelCountryCode='" + mChannelCountryCode + '\''
                + ", mSupportHardwareEncoder=" + mSupportHardwareEncoder
                + ", mSupportHardwareDecoder=" + mSupportHardwareDecoder
                + ", mEnablePickBestDataChannelPolicy=" + mEnablePickBestDataChannelPolicy
                + ", mEnablePickBestMediaDataChannelPolicy=" + mEnablePickBestMediaDataChannelPolicy
                + '}';
    }

    public String mChannelCountryCode = "";
    public boolean mSupportHardwareEncoder = true;
    public boolean mSupportHardwareDecoder = true;
    public boolean mEnablePickBestDataChannelPolicy = true;
    /**
     * This field is private and has no accessor here, so it keeps its false default. toString is
     * its only reader shown.
     */
    private boolean mEnablePickBestMediaDataChannelPolicy = false;
    public boolean mEnableNoDelayMode = false;
}
