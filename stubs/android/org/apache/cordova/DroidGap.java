// Stand-in for Apache Cordova's DroidGap activity (org.apache.cordova.DroidGap, 1.9-era API): an
// Activity whose appView WebView loads the page, asking the registered plugins first about each link.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {

	protected CordovaWebView appView;

	public Context getContext() {
		return this;
	}

	/** Creates appView and makes it the content view. */
	public void init() {
		appView = new CordovaWebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return appView.pluginManager.onOverrideUrlLoading(url);
			}
		});
		setContentView(appView);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}
}
