/*
 * Reports test environment and mode switches, a test LBS address and port, and an environment
 * code.
 */
package sg.bigo.opensdk.rtm;

import sg.aestron.common.annotation.Keep;

@Keep
public interface TestEnv {

    boolean isTestEnv();

    boolean isTestMode();

    String getTestLbsIp();

    int getTestLbsPort();

    int getLbsEnv();
}
