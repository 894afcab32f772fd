/*
 * Supplies the LBS addresses for one engine from a TestEnv. Its settings are copied into the
 * shared SdkConfig.testConfig, and a single test address is returned only when the test
 * environment is on and has a non-empty IP.
 */
package app.lbs.link2;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.core.sdk.net.lbs.LbsConfig;
import sdk.device.SdkConfig;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.rtm.TestEnv;

/**
 * The LBS settings of one engine. A test environment (TestEnv) points every link at its server;
 * otherwise the client uses only the addresses it has cached.
 */
public class LbsSetup implements LbsConfig {
    private final TestEnv testEnv;

    public LbsSetup(IAVContext iAVContext, Context context, TestEnv testEnv) {
        this.testEnv = testEnv;
        // Applied at once, so testConfig is set before any link reads it.
        applyTestEnv();
    }

    /** Copies the test environment into SdkConfig.testConfig, which the links read when connecting. */
    private void applyTestEnv() {
        SdkConfig.testConfig.ip = testEnv.getTestLbsIp();
        SdkConfig.testConfig.port = testEnv.getTestLbsPort();
        SdkConfig.testConfig.enabled = testEnv.isTestEnv();
    }

    @Override
    public List<InetSocketAddress> getLbsAddresses() {
        // read again on every connect: LbsLinkManager.setTestEnv may have changed it since
        applyTestEnv();
        List<InetSocketAddress> addresses = new ArrayList<>();
        // With the test environment off, or without an IP, the list is empty, and LinkManager then
        // races the network's saved, default and backup addresses.
        if (SdkConfig.testConfig.enabled && SdkConfig.testConfig.ip != null && !SdkConfig.testConfig.ip.isEmpty()) {
            addresses.add(new InetSocketAddress(SdkConfig.testConfig.ip, SdkConfig.testConfig.port));
        }
        return addresses;
    }
}
