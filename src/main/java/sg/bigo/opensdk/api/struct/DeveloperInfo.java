/*
 * Holds the app ID as given at construction plus a separate numeric ID, which stays 0 until
 * setAppid is called.
 */
package sg.bigo.opensdk.api.struct;

public class DeveloperInfo {

	private final String mAppIdStr;
	private int mAppId;

	/**
	 * 设置AppID
	 */
	public DeveloperInfo(String appIdStr) {
		this.mAppIdStr = appIdStr;
	}

	public String getAppIdStr() {
		return mAppIdStr;
	}

	/**
	 * 设置数字AppID
	 */
	public void setAppid(int mAppId) {
		this.mAppId = mAppId;
	}

	/**
	 * 获取数字AppID
	 */
	public int getAppidInt() {
		return mAppId;
	}
}
