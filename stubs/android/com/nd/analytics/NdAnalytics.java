// Stand-in for the NdAnalytics SDK (com.nd.analytics.NdAnalytics): records nothing, sends nothing.
package com.nd.analytics;

import android.content.Context;

public class NdAnalytics {

	public static void initialize(Context context, NdAnalyticsSettings settings) {
	}

	public static void setContinuousSessionMillis(long millis) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onStopSession(Context context) {
	}

	public static void release() {
	}
}
