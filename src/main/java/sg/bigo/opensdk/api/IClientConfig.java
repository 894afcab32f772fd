/*
 * A setter and getter for the AppConfig, plus the country code that services read.
 */
package sg.bigo.opensdk.api;

import sg.bigo.opensdk.api.struct.AppConfig;

/**
 * The app's configuration (setAppConfig) as the services read it.
 */
public interface IClientConfig {

    String getCountryCode();

    void setAppConfig(AppConfig appConfig);

    AppConfig getAppConfig();
}
