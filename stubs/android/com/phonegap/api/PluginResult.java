// Stand-in for PhoneGap's legacy plugin result (com.phonegap.api.PluginResult), an alias of Cordova's.
package com.phonegap.api;

public class PluginResult extends org.apache.cordova.api.PluginResult {

	public PluginResult(Status status, String message) {
		super(status, message);
	}
}
