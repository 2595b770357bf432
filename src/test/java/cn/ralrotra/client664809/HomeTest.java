/*
 * Robolectric tests of the home screen, main. They cover loading the channel grid and bottom bar,
 * retry dialogs when the server or a channel icon fails, and the daily notice and update prompt
 * kept in the "login" preferences. They also cover channel taps that open a list or a
 * ContentActivityGroup, WebView download and back-key handling, and the one-time shortcut
 * broadcast. The static helpers loaded, today, buttons, opened and browsed are shared with
 * MenuTest. asked stores the launched home in the home field, which later steps in the same test
 * read.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;

import standin.ApiServer;

public class HomeTest extends AppTest {

	static String text(GridView grid, int row) {
		// Grid adapters hold one map per cell, and the label is under "ItemText". An adapter with
		// items of another type throws ClassCastException.
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(row)).get("ItemText");
	}

	@Test
	public void homeShowsChannelsAndBottomBar() throws Exception {
		// A stored loginstr makes the home start as logged in.
		prefs("login").edit().putString("loginstr", loginAs("home1", "pw")).commit();
		final main home = launch(main.class, new Intent());
		waitUntil("home loaded", new Condition() {
			public boolean holds() {
				// The home counts as loaded once footerList becomes visible; loaded uses the same
				// test.
				return home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE;
			}
		});
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Five channels, with "新闻" first; the last bottom-bar cell is "更多频道".
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("新闻", text(grid, 0));
		GridView bar = (GridView) home.findViewById(R.id.BottomBar);
		assertEquals("更多频道", text(bar, bar.getAdapter().getCount() - 1));
	}

	static AlertDialog retryOffered(AlertDialog previous) throws Exception {
		AlertDialog failed = dialog(previous);
		// Skips past dialogs whose positive button is not "重试". It stops at the first one offering
		// a retry, then checks its network-error message and its "关闭程序" button.
		while (!"重试".equals(String.valueOf(failed.getButton(AlertDialog.BUTTON_POSITIVE).getText())))
			failed = dialog(failed);
		assertTrue(message(failed), message(failed).contains("网络连接错误"));
		assertEquals("关闭程序", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		return failed;
	}

	@Test
	public void serverFailureOffersRetry() throws Exception {
		// With the server stopped before launch, the first load fails and the retry dialog
		// appears.
		ApiServer.stop();
		main home = launch(main.class, new Intent());
		AlertDialog failed = retryOffered(null);
		// Starting the server before pressing "重试" lets the retried load finish: the splash goes
		// away and the launch text is filled in.
		ApiServer.start();
		press(failed, AlertDialog.BUTTON_POSITIVE);
		loaded(home);
		assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
		assertTrue(((TextView) home.findViewById(R.id.launchtxt)).getText().length() > 0);

		// a channel icon that can't be fetched offers the same retry
		JSONObject news = ApiServer.cat.getJSONArray("Channels").getJSONObject(0);
		String icon = news.getString("ZIMG");
		// Changing the first channel's ZIMG so its icon can't be fetched makes loading fail the
		// same way. The original value is put back before the retry.
		news.put("ZIMG", icon.replace("red", "none"));
		home = launch(main.class, new Intent());
		// Passing the previous failed dialog keeps retryOffered from returning that old dialog
		// again.
		failed = retryOffered(failed);
		news.put("ZIMG", icon);
		press(failed, AlertDialog.BUTTON_POSITIVE);
		assertEquals("新闻", text((GridView) loaded(home).findViewById(R.id.gridview), 0));
	}

	static main loaded(final main home) throws Exception {
		waitUntil("home loaded", new Condition() {
			public boolean holds() {
				return home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE;
			}
		});
		return home;
	}

	static String today() {
		// Uses the default time zone and the same yyyy-MM-dd form as the stored
		// NotifyLastCheckDate.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	static String buttons(AlertDialog d) {
		// Joins positive, neutral and negative labels with "/". A dialog without a neutral button
		// gives an empty middle part, as in "a//b".
		return d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "/" + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText()
				+ "/" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
	}

	static Intent opened(Activity from, Class<?> type) {
		// Takes the next started intent off the queue. If nothing was started, the getComponent
		// call throws NullPointerException.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	static void browsed(Activity from, String url) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	private main home;

	// starts the home; the notice it asked, if any
	private AlertDialog asked(AlertDialog previous) throws Exception {
		home = loaded(launch(main.class, new Intent()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Compared by identity: if the latest dialog is still the previous one, this launch asked
		// nothing and the result is null.
		return d == previous ? null : d;
	}

	@Test
	public void dailyNoticeAskedOnceADay() throws Exception {
		loginAs("notice", "pw");
		AlertDialog d = asked(null);
		assertEquals("欢迎使用星云客户端！", message(d));
		assertEquals("不再提醒//下次提醒", buttons(d));
		// "下次提醒" leaves NotifyLastID empty, so the same notice comes back on a later check.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", prefs("login").getString("NotifyLastID", ""));
		// The date of the check is still recorded, so a second launch on the same day asks
		// nothing.
		assertNull("asked twice the same day", asked(d));
		// Moving the last check date back forces a new check on the next launch.
		prefs("login").edit().putString("NotifyLastCheckDate", "2000-01-01").commit();
		d = asked(d);
		assertEquals("欢迎使用星云客户端！", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		// "不再提醒" records notice 1 as seen and today as the last check date.
		assertEquals("1", prefs("login").getString("NotifyLastID", ""));
		assertEquals(today(), prefs("login").getString("NotifyLastCheckDate", ""));
		prefs("login").edit().putString("NotifyLastCheckDate", "2000-01-01").commit();
		d = asked(d);
		// With notice 1 seen, the next check offers version 1.1. "更新软件" then opens the APK link in
		// the browser.
		assertTrue(message(d), message(d).contains("新版本1.1"));
		assertEquals("更新软件//下次通知", buttons(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		browsed(home, "http://api.appserver.example/download/client664809.apk");
	}

	@Test
	public void channelOpensItsActionOrGroup() throws Exception {
		asked(null);
		GridView grid = home.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		// The first channel opens CListActivity directly, carrying the item with ActionID 1.
		assertEquals(1, ((Model.ActionItem) opened(home, CListActivity.class).getSerializableExtra("ActionItem")).ActionID);
		grid.performItemClick(null, 2, 2);
		// The third channel opens a group, which is launched from the recorded intent to look
		// inside it.
		final ContentActivityGroup group = launch(ContentActivityGroup.class, opened(home, ContentActivityGroup.class));
		LinearLayout buttons = group.findViewById(R.id.cg_buttons);
		assertEquals(3, buttons.getChildCount());
		final Activity list = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(CListActivity.class, list.getClass());
		// The first embedded screen is a CListActivity started with innerGroup set to true.
		assertTrue(list.getIntent().getBooleanExtra("innerGroup", false));
		waitUntil("the embedded list loads", new Condition() {
			public boolean holds() {
				// The list counts as loaded once its adapter is a CItemAdapter.
				return ((CListActivity) list).listView.getAdapter() instanceof CListActivity.CItemAdapter;
			}
		});
		assertEquals("版规", ((TextView) buttons.getChildAt(2)).getText().toString());
		buttons.getChildAt(2).performClick();
		Activity child = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(ContentShowActivity.class, child.getClass());
		assertEquals("rules", child.getIntent().getStringExtra("SourceID"));
		// The embedded activity's decor view is the first child of cg_container.
		assertSame(child.getWindow().getDecorView(), ((FrameLayout) group.findViewById(R.id.cg_container)).getChildAt(0));
		waitUntil("版规 embedded", new Condition() {
			public boolean holds() {
				// The group title becomes "论坛-" followed by the selected child's title.
				return "论坛-版规".equals(group.getTitle().toString());
			}
		});
		buttons.getChildAt(1).performClick();
		waitUntil("发帖 embedded", new Condition() {
			public boolean holds() {
				return "论坛-发帖".equals(group.getTitle().toString());
			}
		});
		// switching back to a form restores its title
		buttons.getChildAt(2).performClick();
		// No wait here: the two children are already loaded, and switching between them sets the
		// title at once.
		assertEquals("论坛-版规", group.getTitle().toString());
		buttons.getChildAt(1).performClick();
		assertEquals("论坛-发帖", group.getTitle().toString());
	}

	@Test
	public void webDownloadAsksThenBrowserAndBackAsksToQuit() throws Exception {
		asked(null);
		WebView web = home.findViewById(R.id.contentwebview);
		String url = "http://api.appserver.example/download/client664809.apk";
		// Calls the WebView's download listener directly with an APK type. The app only asks first
		// and starts nothing until the dialog is confirmed.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("即将打开手机浏览器下载目标文件？", message(d));
		assertNull(shadowOf(home).getNextStartedActivity());
		press(d, AlertDialog.BUTTON_POSITIVE);
		browsed(home, url);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(web).setCanGoBack(true);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// While the page has history, back calls goBack once and shows no new dialog.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(web).setCanGoBack(false);
		// Without history, back asks whether to quit, and the home does not finish before that is
		// confirmed.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认要退出程序？", message(d));
		assertEquals("确认//取消", buttons(d));
		assertFalse(home.isFinishing());
	}

	@Test
	public void shortcutRequestedOnce() throws Exception {
		asked(null);
		// Two launches, but the loop fails if INSTALL_SHORTCUT was broadcast more than once. If it
		// was never sent, shortcut stays null and the next line throws.
		asked(null);
		Intent shortcut = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				assertNull("asked twice", shortcut);
				shortcut = i;
			}
		assertEquals("星云客户端", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut launches main, under the app's name.
		assertEquals(main.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}
}
