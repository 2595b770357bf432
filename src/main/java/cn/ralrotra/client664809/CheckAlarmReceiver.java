/*
 * Each alarm reads the app's default preferences and stops outside the hour window or when
 * background notifications are off. Otherwise a new thread asks Content.NewCheck for items newer
 * than the stored lastID. When there are new items, ShowCount grows, a notification is posted, and
 * NewLastID is saved, so the next poll counts only items after it.
 */
package cn.ralrotra.client664809;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fired by CheckNewService's alarm: inside the hour window asks the server for content newer than
 * "lastID" and shows a notification for it.
 */
public class CheckAlarmReceiver extends BroadcastReceiver {
	/** New items notified since a list was last opened (CListActivity resets it). */
	public static int ShowCount = 0;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final SharedPreferences preferences = context.getSharedPreferences("cn.ralrotra.client664809_preferences", Context.MODE_PRIVATE);
		// Same inclusive hour window as BootReceiver.
		int starttime = Integer.parseInt(preferences.getString("starttime", "7"));
		int endtime = Integer.parseInt(preferences.getString("endtime", "20"));
		int curHour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(System.currentTimeMillis())));
		if (curHour < starttime || curHour > endtime)
			return;
		// The default for bgnotification comes from the BackgroundNotification resource being "1".
		if (!preferences.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1")))
			return;

		// onReceive runs on the main thread, so the network call goes to a separate thread.
		new Thread() {
			public void run() {
				try {
					Model.NewCheck check = Content.NewCheck(context, preferences.getString("lastID", "0"));
					if (check.Status.Status && check.NewCount > 0) {
						// ShowCount is static and lives only as long as the process.
						ShowCount += check.NewCount;
						createNotification(context, check.NewContent, preferences.getBoolean("vibrate", true));
						// lastID is saved only after a successful check with new items, so a
						// failed poll asks again from the same ID next time.
						preferences.edit().putString("lastID", String.valueOf(check.NewLastID)).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void createNotification(Context context, String content, boolean vibrate) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, "您有新的内容", System.currentTimeMillis());
		// With vibrate off, only the default sound plays.
		notification.defaults = vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, main.class);
		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP brings an
		// existing main to the top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it
		// in place.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// When more than one item is pending, the count is appended; a ShowCount of 3 adds
		// (3条新内容).
		if (ShowCount > 1)
			content += "(" + ShowCount + "条新内容)";
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), content, pendingIntent);
		// The fixed id makes each notification replace the previous one instead of stacking.
		nm.notify(R.string.app_name, notification);
	}
}
