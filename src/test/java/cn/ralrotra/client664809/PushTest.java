/*
 * Covers each push path the app has. The settings screen starts and stops TuisongService. A UDP
 * push queued on ApiServer becomes a broadcast, then a notification, then an alert, and finally
 * opens the pushed item. Packets from a foreign host are dropped. The starttime/endtime hour
 * window gates notices, HTTP polling runs from an AlarmManager alarm, and boot handling depends on
 * login. The tests share the preferences named by PREFS, so hours() must be set before any notice
 * is expected.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.push.TuisongService;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import standin.ApiServer;

public class PushTest extends AppTest {
	/**
	 * Action of the broadcast that carries a Model.Tuisong under the "push" extra; BootReceiver
	 * turns such a broadcast into a notification in the hour-window test.
	 */
	static final String PUSH = "android.cn.zhui.push664809";

	/**
	 * Every notification posted so far, as recorded by the Robolectric shadow of the notification
	 * manager.
	 */
	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Hours are saved as strings. hours(0, 24) opens the whole day, and hours(h, h) with h the
	 * current hour still lets a notice through, as the window test shows.
	 */
	void hours(int start, int end) {
		prefs(PREFS).edit().putString("starttime", "" + start).putString("endtime", "" + end).commit();
	}

	@Test
	public void settingsStartAndStopThePushServiceAndSaveChoices() throws Exception {
		LocalSettingsActivity settings = launch(LocalSettingsActivity.class, new Intent());
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertNull("no interval choice for socket push", screen.findPreference("checknewcontent"));
		// The first click turns the option off, which stops the service and saves false; the
		// second click starts the service again.
		click(screen, "bgnotification");
		assertEquals(TuisongService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs(PREFS).getBoolean("bgnotification", true));
		click(screen, "bgnotification");
		assertEquals(TuisongService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("已启用", screen.findPreference("bgnotification").getSummary());
		// Calls the change listener directly with "9", as the list dialog would; the listener must
		// both save the value and rewrite the summary.
		screen.findPreference("starttime").getOnPreferenceChangeListener().onPreferenceChange(screen.findPreference("starttime"), "9");
		assertEquals("9", prefs(PREFS).getString("starttime", ""));
		assertEquals("9点", screen.findPreference("starttime").getSummary());
	}

	/**
	 * Looks the preference up by key in the root adapter and clicks it by position, as a user tap
	 * would. idle() then runs the posted work, so the service start or stop gets recorded.
	 */
	static void click(PreferenceScreen screen, String key) {
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, i);
		idle();
	}

	@Test
	public void socketPushBecomesNotificationAlertAndOpensTheItem() throws Exception {
		hours(0, 24);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Builds a device id as the MD5 hex of the Wi-Fi MAC address followed by the device id,
		// and registers it with Content.SendToken before any service runs.
		String tsid = Func.EncodeMD5Hex(wifi.getConnectionInfo().getMacAddress() + tm.getDeviceId());
		Content.SendToken(app, tsid);
		// A directly created service that the settings toggle then stops. The service built below
		// therefore comes from the intent the settings screen sends when turned back on.
		ServiceController<TuisongService> service = Robolectric.buildService(TuisongService.class).create();
		PreferenceScreen screen = launch(LocalSettingsActivity.class, new Intent()).getPreferenceScreen();
		click(screen, "bgnotification");
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy();
		click(screen, "bgnotification");
		// Queues a message on ApiServer for item 101; the returned id is the NewLastID the
		// broadcast must carry.
		final long id = ApiServer.addPushMessage(1, 101, "新品上架");
		// Built from the intent the settings screen started, so the service gets the same action
		// and extras a device would deliver.
		service = Robolectric.buildService(TuisongService.class, shadowOf(app).getNextStartedService()).create();
		try {
			waitUntil("the push broadcast", new Condition() {
				public boolean holds() {
					// a copy: the service's receive thread adds broadcasts while this looks
					for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
						if (PUSH.equals(i.getAction()) && ((Model.Tuisong) i.getSerializableExtra("push")).NewLastID == id)
							return true;
					return false;
				}
			});
		} finally {
			// Destroyed in finally so the receive thread and socket go away even when the wait
			// times out.
			service.destroy();
		}
		assertTrue("the fetched message no longer waits", TuisongService.message.isEmpty());
		waitUntil("a notification", new Condition() {
			public boolean holds() {
				return !notifications().isEmpty();
			}
		});
		Notification n = notifications().get(0);
		assertEquals("新品上架", shadowOf(n).getContentText().toString());

		// Opens the alert with the intent saved inside the notification's PendingIntent, the one a
		// tap would deliver.
		AlarmAlert alert = launch(AlarmAlert.class, shadowOf(n.contentIntent).getSavedIntent());
		AlertDialog dialog = dialog(null);
		assertEquals("新品上架", message(dialog));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent open = shadowOf(alert).getNextStartedActivity();
		assertEquals(main.class.getName(), open.getComponent().getClassName());

		// Logs in before main starts, then waits for main to start an activity carrying an
		// ActionItem extra.
		loginAs("push1", "pw");
		final main home = launch(main.class, open);
		waitUntil("the pushed item opens", new Condition() {
			public boolean holds() {
				Intent i = shadowOf(home).peekNextStartedActivity();
				return i != null && i.getSerializableExtra("ActionItem") != null;
			}
		});
		Model.ActionItem item = (Model.ActionItem) shadowOf(home).getNextStartedActivity().getSerializableExtra("ActionItem");
		// The opened item must be the catalogue's PushItems entry 101, the item id given to
		// addPushMessage.
		assertEquals(ApiServer.cat.getJSONObject("PushItems").getJSONObject("101").getString("ActionName"), item.ActionName);
	}

	// a push packet as TuisongMessage reads it: header, then the command's data
	static byte[] packet(int cmd, ByteBuffer data) {
		// Header layout is byte 2, short 1, short cmd, short 0, 32 zero bytes, int 0 and a short
		// data length, which adds up to 1+2+2+2+32+4+2 = 45 bytes. Only data.position() bytes
		// follow, so 6 written bytes give a 51-byte packet.
		return ByteBuffer.allocate(45 + data.position()).put((byte) 2).putShort((short) 1).putShort((short) cmd)
				.putShort((short) 0).put(new byte[32]).putInt(0).putShort((short) data.position()).put(data.array(), 0, data.position()).array();
	}

	@Test
	public void packetsFromAnotherHostAreIgnored() throws Exception {
		ServiceController<TuisongService> service = Robolectric.buildService(TuisongService.class).create();
		// Reads the service's private socket to learn its port, so packets can be aimed at it on
		// 127.0.0.1.
		Field ds = TuisongService.class.getDeclaredField("ds");
		ds.setAccessible(true);
		InetSocketAddress to = new InetSocketAddress("127.0.0.1", ((DatagramSocket) ds.get(service.get())).getLocalPort());
		byte[] local = InetAddress.getByName("127.0.0.1").getAddress();
		// A second loopback socket on an ephemeral port plays the other host; the 1500 ms timeout
		// bounds the wait for a reply that must not come.
		DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		other.setSoTimeout(1500);
		try {
			// a redirect to this socket, then a keepalive naming a waiting message: a service that took
			// the redirect asks this socket for the message
			ByteBuffer touch = ByteBuffer.allocate(64).put((byte) 0).put(local).putShort((short) 0).put((byte) 1).put(local)
					.putShort((short) other.getLocalPort());
			// The length is the header plus the written data, matching the array packet() builds.
			other.send(new DatagramPacket(packet(TuisongService.MSG_SYS_TOUCH, touch), 45 + touch.position(), to));
			ByteBuffer keepalive = ByteBuffer.allocate(64).put((byte) 0).put(local).putShort((short) 0).put((byte) 1).putLong(4242);
			other.send(new DatagramPacket(packet(TuisongService.MSG_SYS_KEEPALIVE, keepalive), 45 + keepalive.position(), to));
			// Only a SocketTimeoutException counts as a pass; any packet arriving here means the
			// redirect was followed.
			other.receive(new DatagramPacket(new byte[2048], 2048));
			fail("the service followed another host's redirect");
		} catch (SocketTimeoutException expected) {
		} finally {
			other.close();
			service.destroy();
		}
	}

	@Test
	public void pushNoticesOnlyInsideTheHourWindow() throws Exception {
		// Uses the current local hour so the window can be placed around now. The window
		// hour+1..hour+1 excludes now, and hour..hour includes it, so the first receive posts
		// nothing and the second posts one.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Intent push = new Intent(PUSH).putExtra("push", new Model.Tuisong(new cn.ralrotra.client664809.json.JSONObject("{\"NewContent\":\"a\"}")));
		hours(hour + 1, hour + 1);
		new BootReceiver().onReceive(app, push);
		assertTrue(notifications().isEmpty());
		hours(hour, hour);
		new BootReceiver().onReceive(app, push);
		assertEquals(1, notifications().size());
		assertEquals("vibrates when nothing is saved", Notification.DEFAULT_ALL, notifications().get(0).defaults);
	}

	@Test
	public void httpPollingNotifiesNewContentAndStoresLastID() throws Exception {
		hours(0, 24);
		// ShowCount is static, so it is reset to keep counts from earlier tests out.
		CheckAlarmReceiver.ShowCount = 0;
		// An interval of 300000 ms must come back as the alarm's repeat interval. lastID 0 makes
		// everything on the server count as new.
		prefs(PREFS).edit().putString("interval", "300000").putString("lastID", "0").commit();
		Robolectric.buildService(CheckNewService.class).create();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(300000, alarm.interval);
		// Asks the server directly with the same lastID, to learn what the polling should find and
		// store.
		final Model.NewCheck expected = Content.NewCheck(app, "0");
		assertTrue(expected.NewCount > 0);
		// Fires the alarm's PendingIntent as the AlarmManager would when the interval elapses.
		alarm.operation.send();
		waitUntil("lastID stored", new Condition() {
			public boolean holds() {
				return prefs(PREFS).getString("lastID", "0").equals("" + expected.NewLastID);
			}
		});
		assertEquals(expected.NewCount, CheckAlarmReceiver.ShowCount);
		assertTrue(shadowOf(notifications().get(0)).getContentText().toString().startsWith(expected.NewContent));
	}

	@Test
	public void bootStartsServicesOnlyForALoggedInUser() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Clears the record of killed processes so wasKilled below reflects only this receive.
		ShadowProcess.clearKilledProcesses();
		new BootReceiver().onReceive(app, boot);
		// With no loginstr saved, the boot broadcast kills the app's own process and starts no
		// service.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(app).getNextStartedService());
		// Once a loginstr is saved in the login prefs, the same broadcast starts the push service,
		// named by action rather than by class.
		prefs("login").edit().putString("loginstr", "x").commit();
		new BootReceiver().onReceive(app, boot);
		assertEquals("cn.ralrotra.push.TuisongService", shadowOf(app).getNextStartedService().getAction());
	}
}
