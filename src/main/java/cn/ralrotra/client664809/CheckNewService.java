package cn.ralrotra.client664809;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * "http" push type: while it runs, CheckAlarmReceiver is fired every "interval" ms to poll for
 * new content. LocalSettingsActivity restarts it when the interval changes.
 */
public class CheckNewService extends Service {
	private PendingIntent alarmIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		long interval = Long.parseLong(getSharedPreferences("cn.ralrotra.client664809_preferences", Context.MODE_PRIVATE).getString("interval", "7200000"));
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, CheckAlarmReceiver.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first check comes one interval after the start.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
	}

	@Override
	public void onDestroy() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
