// Stand-in for Apache Cordova's web view (org.apache.cordova.CordovaWebView): a WebView with its plugin manager.
package org.apache.cordova;

import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

public class CordovaWebView extends WebView {

	public PluginManager pluginManager;

	public CordovaWebView(CordovaInterface ctx) {
		super(ctx.getContext());
		pluginManager = new PluginManager(ctx);
	}
}
