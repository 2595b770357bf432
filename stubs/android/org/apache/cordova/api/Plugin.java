// Stand-in for Apache Cordova's plugin base class (org.apache.cordova.api.Plugin).
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {

	public CordovaInterface ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** True when the plugin handled the URL itself. */
	public boolean onOverrideUrlLoading(String url) {
		return false;
	}
}
