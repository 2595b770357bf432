// Stand-in for the Baidu map SDK's engine manager (com.baidu.mapapi.BMapManager). The licence key
// cannot be checked against Baidu here, so init always refuses it (permission state 300).
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	Context context;
	MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context;
	}

	/** Always refuses the key: tells the listener (300) and returns false. */
	public boolean init(String strKey, MKGeneralListener listener) {
		listener.onGetPermissionState(300);
		return false;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null)
			locationManager = new MKLocationManager();
		return locationManager;
	}

	public void destroy() {
		locationManager = null;
	}
}
