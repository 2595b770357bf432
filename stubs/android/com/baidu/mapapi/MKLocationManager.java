// Stand-in for the Baidu map SDK's location manager (com.baidu.mapapi.MKLocationManager): keeps the
// notify intervals; there is no location source here.
package com.baidu.mapapi;

public class MKLocationManager {

	int minTime;
	int maxTime;

	public void setNotifyInternal(int maxTime, int minTime) {
		this.maxTime = maxTime;
		this.minTime = minTime;
	}
}
