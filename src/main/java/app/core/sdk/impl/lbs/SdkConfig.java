package app.core.sdk.impl.lbs;

/** Process-wide LBS settings; testConfig points every LBS link at a test server. */
public final class SdkConfig {
    public static final class TestConfig {
        public volatile boolean enabled;
        public volatile String ip;
        public volatile int port;
    }

    public static final TestConfig testConfig = new TestConfig();

    private SdkConfig() {
    }
}
