/*
 * Drives the login, registration, account-management and user-info screens against ApiServer. It
 * checks what each screen stores in the "login" preferences, in URLParam and in ApiServer's
 * bindings keyed by TSID. Helpers fill two text fields and click a button. sendsNothing shows that
 * a refused click makes no /passport/ request by pointing the HTTP proxy at a throwaway socket.
 * main.TSID is static, so the @After hook clears it.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

public class AccountTest extends AppTest {

	@After
	public void resetTSID() {
		// Tests assign this static field, so clearing it keeps the next test from starting with an
		// old TSID.
		main.TSID = null;
	}

	static void fill(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	// fills the two fields and clicks the button
	static void submit(Activity a, int[] ids, String first, String second) {
		fill(a, ids[0], first);
		fill(a, ids[1], second);
		a.findViewById(ids[2]).performClick();
		// Runs the main looper so the work posted by the click is done before the caller asserts.
		idle();
	}

	boolean logsIn(String user, String password) throws Exception {
		return User.login(app, user, password).Status.Status;
	}

	// the click sends no account request: the HTTP proxy points at a socket that must see none
	static void sendsNothing(Activity a, int[] ids, String first, String second) throws Exception {
		// Saved so the finally block can restore the proxy port for later requests.
		String port = System.getProperty("http.proxyPort");
		// Port 0 lets the system choose a free port for the spy.
		ServerSocket spy = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + spy.getLocalPort());
		try {
			submit(a, ids, first, second);
			// Accepts connections until 100 ms pass with none. The SocketTimeoutException is the
			// normal way out. Any request line that does reach the spy must not name /passport/.
			spy.setSoTimeout(100);
			while (true)
				try (Socket s = spy.accept()) {
					String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					assertFalse(request, request.contains("/passport/"));
				}
		} catch (SocketTimeoutException e) {
		} finally {
			System.setProperty("http.proxyPort", port);
			spy.close();
		}
		// A refused submit leaves the screen open.
		assertFalse(a.isFinishing());
	}

	static final int[] LOGIN = { R.id.username, R.id.password, R.id.login };

	Activity login(String user, String password) {
		Activity a = launch(LoginActivity.class, new Intent());
		submit(a, LOGIN, user, password);
		return a;
	}

	/**
	 * Reads ApiServer's private static bindings map by reflection and gives the login string bound
	 * to that TSID, or null if none is bound.
	 */
	static Object binding(String tsid) throws Exception {
		Field f = ApiServer.class.getDeclaredField("bindings");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(null)).get(tsid);
	}

	@Test
	public void loginStoresLoginAndSendsTokenOncePerTSID() throws Exception {
		// Two accounts are registered so that later logins can be told apart by their login
		// strings.
		String a = User.register(app, "la", "pw", "", "").LoginStr, b = User.register(app, "lb", "pw", "", "").LoginStr;
		String t1 = main.TSID = Func.EncodeMD5Hex("device1");
		Activity screen = login("la", "pw");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(a, prefs("login").getString("loginstr", ""));
		assertEquals("la", prefs("login").getString("username", ""));
		assertEquals(a, URLParam.LoginStr);
		assertEquals(a, binding(t1));
		assertTrue(prefs(PREFS).getBoolean("hasSend", false));
		assertEquals(t1, prefs(PREFS).getString("TSID", ""));
		// A second login on the same TSID replaces the stored login string, but the binding must
		// still hold the first one: the token is sent once per TSID.
		login("lb", "pw");
		assertEquals(b, prefs("login").getString("loginstr", ""));
		assertEquals("not sent again for the same TSID", a, binding(t1));
		// A new TSID has no binding yet, so the next login sends its token again.
		String t2 = main.TSID = Func.EncodeMD5Hex("device2");
		login("lb", "pw");
		assertEquals(b, binding(t2));
		// A request URL containing "=pw&" would carry the password as a query value.
		for (String url : ApiServer.requests.toArray(new String[0]))
			assertFalse("a password in the URL: " + url, url.contains("=pw&"));
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() throws Exception {
		User.register(app, "lc", "pw", "", "");
		Activity screen = launch(LoginActivity.class, new Intent());
		// A blank (single space) password and an empty user name must both be refused before any
		// request is made.
		sendsNothing(screen, LOGIN, "lc", " ");
		sendsNothing(screen, LOGIN, "", "pw");
		submit(screen, LOGIN, "lc", "bad");
		// A wrong password shows the server's error toast, keeps the screen open and stores no
		// login string.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals("", prefs("login").getString("loginstr", ""));
	}

	@Test
	public void registerLogsIn() throws Exception {
		int[] reg = { R.id.regname, R.id.regpassword, R.id.reg };
		Activity screen = launch(RegActivity.class, new Intent());
		sendsNothing(screen, reg, "", "pw");
		sendsNothing(screen, reg, "ra", "");
		submit(screen, reg, "ra", "pw");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The stored string must equal what a fresh login returns for the same account.
		assertEquals(User.login(app, "ra", "pw").LoginStr, prefs("login").getString("loginstr", ""));
		assertEquals("ra", prefs("login").getString("username", ""));
	}

	// clicks a row of the account screen and returns what it started
	static IntentForResult openRow(ListActivity a, int n) {
		ListView list = a.getListView();
		// The row index n is passed as the child view, the position and the id.
		list.performItemClick(list.getChildAt(n), n, n);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void changeUserNameAndPassword() throws Exception {
		loginAs("ca", "pw");
		ManageAccountActivity manage = launch(ManageAccountActivity.class, new Intent());
		TextView label = (TextView) manage.getListAdapter().getView(0, null, manage.getListView());
		// The red channel stands in for darkness here: black text gives 0, which passes, and white
		// gives 255, which fails.
		assertTrue("dark text on the light list", Color.red(label.getCurrentTextColor()) < 128);
		Intent next = openRow(manage, 0).intent;
		assertEquals(ChangeUsernameActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = launch(ChangeUsernameActivity.class, next);
		submit(screen, new int[] { R.id.cu_password, R.id.cu_newname, R.id.cu_ok }, "pw", "cb");
		assertEquals("用户名修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("cb", prefs("login").getString("username", ""));
		// The rename takes effect on the server: the new name logs in and the old one no longer
		// does.
		assertTrue(logsIn("cb", "pw"));
		assertFalse(logsIn("ca", "pw"));
		screen = launch(ChangePasswordActivity.class, openRow(manage, 1).intent);
		submit(screen, new int[] { R.id.cp_oldpassword, R.id.cp_newpassword, R.id.cp_ok }, "pw", "pw2");
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertFalse(logsIn("cb", "pw"));
		assertTrue(logsIn("cb", "pw2"));
	}

	@Test
	public void switchAccountAndLogout() throws Exception {
		loginAs("sa", "pw");
		final main home = launch(main.class, new Intent());
		// The footer list becomes visible once the home screen has loaded.
		waitUntil("home loaded", () -> home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE);
		home.openOptionsMenu();
		Menu menu = shadowOf(home).getOptionsMenu();
		// The menu item with id 5 must start an activity for main.REQUEST_LOGIN, which the test
		// then launches as the account screen.
		menu.performIdentifierAction(5, 0);
		IntentForResult account = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(main.REQUEST_LOGIN, account.requestCode);
		ManageAccountActivity manage = launch(ManageAccountActivity.class, account.intent);
		IntentForResult next = openRow(manage, 2);
		assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(ManageAccountActivity.REQUEST_LOGOUT, next.requestCode);
		// Row 2 starts LoginActivity for REQUEST_LOGOUT. A RESULT_OK from it makes the account
		// screen finish with RESULT_OK too.
		shadowOf(manage).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		assertTrue(manage.isFinishing());

		manage = launch(ManageAccountActivity.class, account.intent);
		next = openRow(manage, 3);
		Activity info = launch(UserInfoActivity.class, next.intent);
		assertEquals("用户名：sa", ((TextView) info.findViewById(R.id.ui_username)).getText().toString());
		info.findViewById(R.id.ui_logout).performClick();
		// Logging out finishes with RESULT_FIRST_USER. This result is passed up through the
		// account screen and then to home.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(info).getResultCode());
		assertTrue(info.isFinishing());
		shadowOf(manage).receiveResult(next.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(manage).getResultCode());
		assertTrue(manage.isFinishing());
		// On this result home clears the login state and rebuilds the menu: items 1 and 3 get
		// their logged-out titles and item 5 is removed.
		shadowOf(home).receiveResult(account.intent, Activity.RESULT_FIRST_USER, null);
		assertFalse(main.loggedin);
		// The default "?" tells a removed key from one stored as "". The assert requires the key
		// to be stored as "".
		assertEquals("", prefs("login").getString("loginstr", "?"));
		assertEquals("登录", menu.findItem(1).getTitle().toString());
		assertEquals("自动注册", menu.findItem(3).getTitle().toString());
		assertEquals(null, menu.findItem(5));
	}
}
