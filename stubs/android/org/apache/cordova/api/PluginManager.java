// Stand-in for Apache Cordova's plugin manager (org.apache.cordova.api.PluginManager): keeps the
// registered services, creates each plugin from its class name on first use, and offers it the URLs.
package org.apache.cordova.api;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PluginManager {

	final CordovaInterface ctx;
	final LinkedHashMap<String, String> services = new LinkedHashMap<String, String>();
	final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();

	public PluginManager(CordovaInterface ctx) {
		this.ctx = ctx;
	}

	public void addService(String service, String className) {
		services.put(service, className);
	}

	/** True when a plugin handled the URL, so the web view must not load it. */
	public boolean onOverrideUrlLoading(String url) {
		for (String service : services.keySet()) {
			if (getPlugin(service).onOverrideUrlLoading(url))
				return true;
		}
		return false;
	}

	Plugin getPlugin(String service) {
		Plugin plugin = plugins.get(service);
		if (plugin == null) {
			try {
				plugin = (Plugin) Class.forName(services.get(service)).newInstance();
			} catch (Exception e) {
				throw new RuntimeException("plugin " + service + " cannot be created", e);
			}
			plugin.ctx = ctx;
			plugins.put(service, plugin);
		}
		return plugin;
	}
}
