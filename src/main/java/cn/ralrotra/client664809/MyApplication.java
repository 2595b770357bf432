/*
 * Application object that stores itself in a static field and then, depending on string resources,
 * starts the map manager and the analytics library. Activities register through addActivity, so
 * exit can finish each of them, release analytics and end the process.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.nd.analytics.NdAnalytics;
import com.nd.analytics.NdAnalyticsSettings;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Set in onCreate; the static listener class uses it to reach the application context and the
	 * key flag.
	 */
	public static MyApplication mApp;

	BMapManager mBMapMan = null;

	// 授权Key
	String mStrKey = "YOUR_BMAP_KEY";
	boolean m_bKeyRight = true; // 授权Key正确，验证通过

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is " + iError);
			Toast.makeText(MyApplication.mApp.getApplicationContext(),
					"您的网络出错啦！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "
					+ iError);
			// Code 300 shows a toast and clears m_bKeyRight; other codes are only logged.
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(
						MyApplication.mApp.getApplicationContext(),
						"请在BMapApiDemoApp.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				MyApplication.mApp.m_bKeyRight = false;
			}
		}
	}

	/**
	 * Holds activities in registration order; this class never removes entries.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {

		Log.v("BMapApiDemoApp", "onCreate");

		this.mApp = this;

		// Only a value of exactly "1" enables a feature; otherwise mBMapMan stays null, which
		// onTerminate checks.
		if (getString(R.string.showMap).equals("1")) {
			mBMapMan = new BMapManager(this);
			mBMapMan.init(this.mStrKey, new MyGeneralListener());
			mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		}

		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalyticsSettings settings = new NdAnalyticsSettings();
			// AppID must parse as an int, or Integer.parseInt throws NumberFormatException out of
			// onCreate.
			settings.setAppId(Integer.parseInt(getString(R.string.AppID)));
			settings.setAppKey(getString(R.string.AppKey));
			settings.setReportOnlyWifi(false);
			NdAnalytics.initialize(this, settings);
			NdAnalytics.setContinuousSessionMillis(10000);
		}
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onTerminate();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalytics.release();
		}
		// Ends the process once the registered activities are finished and analytics is released.
		System.exit(0);
	}
}
