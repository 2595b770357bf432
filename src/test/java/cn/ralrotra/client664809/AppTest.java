package cn.ralrotra.client664809;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.PushServer;

/**
 * Runs the app under Robolectric against the server stand-ins, reset before each test, as a device
 * would run it: worker threads post to the main looper, which the test idles until what the user
 * would see is there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PREFS = "cn.ralrotra.client664809_preferences";

	protected Application app;
	static volatile CountDownLatch starting;

	/**
	 * On a device an activity is created, resumed and laid out in one go before anything its worker
	 * threads post can run; Robolectric runs the looper between those steps. So while an activity is
	 * being started, worker-thread requests wait (in the proxy lookup) until it has been laid out.
	 */
	static class StartingProxySelector extends ProxySelector {
		final ProxySelector real;

		StartingProxySelector(ProxySelector real) {
			this.real = real;
		}

		@Override
		public List<Proxy> select(URI uri) {
			CountDownLatch gate = starting;
			if (gate != null && Looper.myLooper() != Looper.getMainLooper()) {
				try {
					gate.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			return real.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
			real.connectFailed(uri, address, e);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void startServers() throws Exception {
		ApiServer.start();
		ApiServer.reset();
		PushServer.start();
		app = RuntimeEnvironment.getApplication();
		// a device's WebView creates the cookie manager; Robolectric's doesn't
		CookieSyncManager.createInstance(app);
		if (!(ProxySelector.getDefault() instanceof StartingProxySelector))
			ProxySelector.setDefault(new StartingProxySelector(ProxySelector.getDefault()));
		main.loggedin = false;
		URLParam.LoginStr = "";
		URLParam.ZIDInfos = null;
	}

	/** Starts an activity as the system would (created, started, resumed, visible and laid out). */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		starting = new CountDownLatch(1);
		try {
			return Robolectric.buildActivity(type, intent).setup().get();
		} finally {
			starting.countDown();
			starting = null;
		}
	}

	protected Intent with(Class<?> type, Model.ActionItem item) {
		return ActionHandle.GetIntent(app, item, "").setClass(app, type);
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	protected static void waitUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a new dialog to be shown and returns it. */
	protected static AlertDialog dialog(final AlertDialog previous) throws Exception {
		waitUntil("a dialog", new Condition() {
			public boolean holds() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != previous && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		CharSequence m = shadowOf(dialog).getMessage();
		return m == null ? "" : m.toString();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Logs in as a new user on the server and stores the login string as the app does. */
	protected String loginAs(String user, String password) throws Exception {
		cn.ralrotra.client664809.api.User.register(app, user, password, "", "");
		String login = cn.ralrotra.client664809.api.User.login(app, user, password).LoginStr;
		prefs("login").edit().putString("loginstr", login).putString("username", user).commit();
		URLParam.LoginStr = login;
		return login;
	}
}
