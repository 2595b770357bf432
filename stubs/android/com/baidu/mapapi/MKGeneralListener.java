// Stand-in for the Baidu map SDK's general listener (com.baidu.mapapi.MKGeneralListener).
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	/** 300: the licence key was refused. */
	void onGetPermissionState(int iError);
}
