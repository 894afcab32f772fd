/*
 * Holds SDK flags and defaults; getInstance returns the static instance, which must be assigned
 * first, or throws IllegalStateException.
 */
package sdk.device;

/**
 * Global config manager
 */
public final class SdkConfig {

	/** Process-wide LBS test settings; when enabled they point every LBS link at a test server. */
	public static final class TestConfig {
		/**
		 * Volatile so a change on one thread is seen by others.
		 */
		public volatile boolean enabled;
		public volatile String ip;
		public volatile int port;
	}

	public static final TestConfig testConfig = new TestConfig();

	public static SdkConfig instance;

	public boolean enabled;
	public int timeout;
	public int mode;
	public boolean reportEnabled;
	public boolean traceEnabled;
	public boolean crashEnabled;

	public static SdkConfig getInstance() {
		if (instance != null){
			return instance;
		}else {
			throw new IllegalStateException("SdkConfig not initialized yet!");
		}
	}

	public SdkConfig() {
		enabled = false;
		reportEnabled = false;
		traceEnabled = false;
		crashEnabled = false;
		resetDefaults();
	}

	/**
	 * Sets timeout to 10 and mode to 1 and clears flags, leaving traceEnabled unchanged.
	 */
	public final void resetDefaults() {
		enabled = false;
		timeout = 10;
		mode = 1;
		reportEnabled = false;
		crashEnabled = false;
	}
}
