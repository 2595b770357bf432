// Stand-in for PhoneGap's legacy plugin base class (com.phonegap.api.Plugin), an alias of Cordova's.
package com.phonegap.api;

public abstract class Plugin extends org.apache.cordova.api.Plugin {
}
