// Stand-in for Apache Cordova's plugin result (org.apache.cordova.api.PluginResult): a status and a message.
package org.apache.cordova.api;

public class PluginResult {

	public enum Status { OK }

	final Status status;
	final String message;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}
}
