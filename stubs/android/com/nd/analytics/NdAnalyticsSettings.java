// Stand-in for the NdAnalytics SDK's settings (com.nd.analytics.NdAnalyticsSettings): holds the values set.
package com.nd.analytics;

public class NdAnalyticsSettings {

	int appId;
	String appKey;
	boolean reportOnlyWifi;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setReportOnlyWifi(boolean reportOnlyWifi) {
		this.reportOnlyWifi = reportOnlyWifi;
	}
}
