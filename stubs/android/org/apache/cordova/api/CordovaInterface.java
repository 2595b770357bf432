// Stand-in for Apache Cordova's host interface (org.apache.cordova.api.CordovaInterface): what a plugin sees of its activity.
package org.apache.cordova.api;

import android.content.Context;

public interface CordovaInterface {

	Context getContext();
}
