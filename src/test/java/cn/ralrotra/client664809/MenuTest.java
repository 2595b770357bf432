/*
 * Robolectric tests of the home screen's options menu for logged-in and logged-out users. They
 * cover the first-run registration dialog, the items that open other screens, the update check,
 * the software-info share and a reloaded home that has not loaded yet. start must run first: it
 * sets home and menu, which titles and click read. click runs the item with the exact title and
 * idles so its effects are visible. Some checks reuse HomeTest's static helpers.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.User;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

public class MenuTest extends AppTest {
	main home;
	Menu menu;

	// the loaded home with its options menu open; today's notice already asked
	private void start(boolean loggedIn) throws Exception {
		if (loggedIn)
			loginAs("menu", "pw");
		// Marking today as already checked keeps the daily notice away, so dialog(null) finds the
		// dialog under test.
		prefs("login").edit().putString("NotifyLastCheckDate", HomeTest.today()).commit();
		home = HomeTest.loaded(launch(main.class, new Intent()));
		home.openOptionsMenu();
		// The menu is built while the looper runs, so the shadow's options menu is read only after
		// idling.
		idle();
		menu = shadowOf(home).getOptionsMenu();
	}

	private String titles() {
		String s = "";
		for (int i = 0; i < menu.size(); i++)
			s += " " + menu.getItem(i).getTitle();
		// Titles joined by single spaces, in menu order.
		return s.trim();
	}

	private void click(String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				idle();
				return;
			}
		// No item with that exact title fails the test, not a silent no-op.
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void firstRunAutoRegistersAndLogsIn() throws Exception {
		start(false);
		AlertDialog first = dialog(null);
		// A logged-out first start asks how to log in: "登录", "手动注册" or "自动注册".
		assertEquals("登录/手动注册/自动注册", HomeTest.buttons(first));
		press(first, AlertDialog.BUTTON_POSITIVE);
		HomeTest.opened(home, LoginActivity.class);
		// Pressing a button closed the dialog, so it is shown again before pressing the next one.
		first.show();
		press(first, AlertDialog.BUTTON_NEUTRAL);
		HomeTest.opened(home, RegActivity.class);
		first.show();
		press(first, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog shown = dialog(first);
		SharedPreferences p = prefs("login");
		String user = p.getString("username", ""), pw = p.getString("password", ""), login = p.getString("loginstr", "");
		// Auto-registration saves username, password and loginstr, and the dialog it shows lists
		// the username and password.
		assertTrue(message(shown), message(shown).contains("用户名：" + user + " 密码：" + pw + "\n"));
		assertTrue(login.length() > 0);
		// Logging in again with the saved name and password returns the same LoginStr.
		assertEquals(login, User.login(app, user, pw).LoginStr);
		assertTrue(main.loggedin);
	}

	@Test
	public void loggedInMenuOpensWhatItNames() throws Exception {
		start(true);
		assertEquals("最新内容 订阅管理 条码扫描 绑定通知 通知设置 追信账户 软件信息 软件更新", titles());
		// Each row holds a title, the screen it opens and, for list screens only, the ActionID the
		// started item must carry.
		Object[][] opens = { { "最新内容", CListActivity.class, 0 }, { "订阅管理", CListActivity.class, 400 },
				{ "绑定通知", CListActivity.class, 700 }, { "条码扫描", CaptureActivity.class }, { "通知设置", LocalSettingsActivity.class },
				{ "追信账户", ManageAccountActivity.class } };
		for (Object[] o : opens) {
			click((String) o[0]);
			Intent i = HomeTest.opened(home, (Class<?>) o[1]);
			if (o.length > 2)
				assertEquals((String) o[0], o[2], ((Model.ActionItem) i.getSerializableExtra("ActionItem")).ActionID);
		}
	}

	@Test
	public void loggedOutMenuLogsInOrRegisters() throws Exception {
		start(false);
		assertEquals("登录 注册 自动注册", titles());
		click("登录");
		HomeTest.opened(home, LoginActivity.class);
		click("注册");
		HomeTest.opened(home, RegActivity.class);
		click("自动注册");
		// Auto-registering from the menu logs in at once, and the rebuilt menu then starts with
		// the logged-in items.
		assertTrue(prefs("login").getString("loginstr", "").length() > 0);
		assertTrue(titles(), titles().startsWith("最新内容 "));
	}

	@Test
	public void updateOffersDownloadOrShowsServerMessage() throws Exception {
		start(true);
		click("软件更新");
		AlertDialog d = dialog(null);
		// The dialog shows current version 1.0 against latest 1.1, and its positive button opens
		// the APK link.
		assertTrue(message(d), message(d).contains("当前版本：1.0\n最新版本：1.1\n"));
		press(d, AlertDialog.BUTTON_POSITIVE);
		HomeTest.browsed(home, "http://api.appserver.example/download/client664809.apk");
		// Once the server reports version 1, the same item shows a "已是最新版本" toast and no dialog.
		ApiServer.cat.getJSONObject("Version").put("SoftVersion", 1);
		click("软件更新");
		waitUntil("toast", new Condition() {
			public boolean holds() {
				return "已是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void reloadedHomeBuildsNoMenuBeforeItsLoad() throws Exception {
		start(true);
		ApiServer.stop();
		// With the server stopped, the home relaunched with RELOAD cannot load, and its menu must
		// be null or empty.
		main again = launch(main.class, new Intent().putExtra("RELOAD", true));
		again.openOptionsMenu();
		idle();
		Menu none = shadowOf(again).getOptionsMenu();
		assertTrue("no menu items before the load", none == null || none.size() == 0);
	}

	@Test
	public void shareSoftwareSendsDownloadLink() throws Exception {
		start(true);
		click("软件信息");
		AlertDialog d = dialog(null);
		// Two buttons only, so the neutral part is empty.
		assertEquals("分享软件//确认", HomeTest.buttons(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		waitUntil("the chooser", new Condition() {
			public boolean holds() {
				return shadowOf(home).peekNextStartedActivity() != null;
			}
		});
		Intent chooser = shadowOf(home).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps an ACTION_SEND carrying the subject and the text with the download
		// link.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("与您分享星云客户端", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("星云客户端这个软件很不错，分享一下！下载地址：http://apps.example/m/s664809.aspx", send.getStringExtra(Intent.EXTRA_TEXT));
		// a download URL that fills the 140 characters alone leaves no room for the name
		String url = "http://apps.example/m/s" + "6".repeat(120) + ".aspx";
		ActionHandle.GetShareSoftDialog(home, "星云客户端", url);
		waitUntil("the second chooser", () -> shadowOf(home).peekNextStartedActivity() != null);
		send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("这个软件很不错，分享一下！下载地址：" + url, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
