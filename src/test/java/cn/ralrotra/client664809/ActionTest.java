/*
 * Checks ActionHandle: how GetIntent maps an ActionItem's ActionType and UIControl to a screen or
 * an outside intent, and which extras and flags it sets. It checks how GetOpenIntent submits forms
 * and follows the server's answer with a dialog, a back result or a restart of main. It also
 * checks that sharing builds a send chooser whose link opens the item again. item() fixes ZID 1
 * and UIBack true. started() waits for the activity a worker thread starts and checks its request
 * code.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ralrotra.client664809.api.Model.ActionItem;

import com.google.zxing.client.android.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActionTest extends AppTest {
	/**
	 * The message the server returns after a comment is submitted; each test appends the content
	 * it sent.
	 */
	static final String COMMENTED = "评论已提交：「本市地铁新线开通」\n内容：";

	static ActionItem item(int type, int ui, int id, String source) {
		ActionItem i = new ActionItem();
		i.ActionType = type;
		i.UIControl = ui;
		i.ActionID = id;
		i.ZID = 1;
		i.SourceID = source;
		// With UIBack true the intent gets no flags; with false it gets FLAG_ACTIVITY_NO_HISTORY.
		i.UIBack = true;
		return i;
	}

	Intent intent(ActionItem item) {
		return ActionHandle.GetIntent(app, item, "");
	}

	static String screen(Intent i) {
		return i.getComponent().getClassName();
	}

	static IntentForResult started(final Activity host) throws Exception {
		waitUntil("an activity started", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
		IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		// Every screen opened through ActionHandle is started for ACTIVITY_RETURNCODE.
		assertEquals(ActionHandle.ACTIVITY_RETURNCODE, r.requestCode);
		return r;
	}

	@Test
	public void dispatchOpensWhatEachActionTypeNames() throws Exception {
		// Each row is {ActionType, UIControl, expected screen}. For example {1, 2} must open
		// CListGalleryActivity, and {1, 5} reuses CListActivity and adds the BIGICON extra.
		Object[][] screens = { { 1, 0, CListActivity.class }, { 1, 1, CListGridActivity.class }, { 1, 2, CListGalleryActivity.class },
				{ 1, 3, CListGridImgTxtActivity.class }, { 1, 4, CListFullActivity.class }, { 1, 5, CListActivity.class },
				{ 1, 10, CListMapActivity.class }, { 2, 0, ContentShowActivity.class }, { 3, 0, ActionActivity.class },
				{ 10, 0, WebActivity.class }, { 11, 0, ImageViewerActivity.class }, { 14, 0, ContentShowActivity.class },
				{ 15, 0, PaylistActivity.class }, { 103, 0, CaptureActivity.class } };
		for (Object[] s : screens)
			assertEquals(s[0] + "/" + s[1], ((Class<?>) s[2]).getName(), screen(intent(item((Integer) s[0], (Integer) s[1], 1, "s"))));
		assertTrue(intent(item(1, 5, 1, "")).getBooleanExtra("BIGICON", false));
		// Type 16 yields no intent, and GetOpenIntent then starts nothing.
		assertNull(intent(item(16, 0, 1, "")));

		// Type 100 turns SourceID into a tel: dial intent, flagged IS_OUT_INTENT and without the
		// ActionItem extra.
		Intent dial = intent(item(100, 0, 0, "01012345678"));
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01012345678", dial.getDataString());
		assertEquals(ActionHandle.IS_OUT_INTENT, dial.getFlags());
		assertFalse(dial.hasExtra("ActionItem"));
		for (int type : new int[] { 101, 102 }) {
			Intent view = intent(item(type, 0, 0, "http://web.example/a"));
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://web.example/a", view.getDataString());
		}
		// A launcher activity from another package is registered so that type 14 with a PackageID
		// parameter resolves to it and not to ContentShowActivity.
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.other";
		other.activityInfo.name = "com.other.Start";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), other);
		ActionItem installed = item(14, 0, 0, "");
		installed.ActionParam = "&PackageID=com.other";
		Intent external = intent(installed);
		assertEquals("com.other.Start", screen(external));
		assertEquals(ActionHandle.IS_OUT_INTENT, external.getFlags());

		Activity host = launch(Activity.class, new Intent());
		ActionHandle.GetOpenIntent(host, item(16, 0, 0, ""));
		assertNull(shadowOf(host).getNextStartedActivity());
		ActionHandle.GetOpenIntent(host, item(2, 0, 30, "about"));
		assertEquals(ContentShowActivity.class.getName(), screen(started(host).intent));
	}

	@Test
	public void dispatchPassesTheItemAndAppliesItsRules() throws Exception {
		ActionItem it = item(2, 0, 30, "rules");
		it.ZID = 3;
		it.ActionParam = "&a=1";
		it.UIBack = false;
		// The extra parameter "&b=2" is appended to the item's own ActionParam in the serialized
		// ActionItem. The ActionParam extra keeps only "&a=1".
		Intent i = ActionHandle.GetIntent(app, it, "&b=2");
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, i.getFlags());
		assertEquals("&a=1&b=2", ((ActionItem) i.getSerializableExtra("ActionItem")).ActionParam);
		assertEquals("&a=1", i.getStringExtra("ActionParam"));
		assertEquals(3, i.getIntExtra("ZID", 0));
		assertEquals(30, i.getIntExtra("ActionID", 0));
		assertEquals("rules", i.getStringExtra("SourceID"));
		assertEquals(0, intent(item(2, 0, 30, "rules")).getFlags());

		// A list item with a DynaID opens ContentShowActivity instead. With DynaID 77 this gives
		// ActionID 10, SourceID "77" and ZID 0.
		it = item(1, 0, 1, "");
		it.DynaID = 77;
		i = intent(it);
		assertEquals(ContentShowActivity.class.getName(), screen(i));
		assertEquals(10, i.getIntExtra("ActionID", 0));
		assertEquals("77", i.getStringExtra("SourceID"));
		assertEquals(0, i.getIntExtra("ZID", -1));

		prefs("login").edit().putString("username", "bob").commit();
		// {0} in a web SourceID is replaced by the stored user name, so "bob" gives .../u/bob/x.
		assertEquals("http://web.example/u/bob/x", intent(item(10, 0, 0, "http://web.example/u/{0}/x")).getStringExtra("SourceID"));
	}

	@Test
	public void submitShowsTheResultAndGoesBack() throws Exception {
		ActionActivity form = launch(ActionActivity.class, with(ActionActivity.class, item(3, 0, 22, "n1")));
		final LinearLayout fields = (LinearLayout) form.findViewById(R.id.af_fields);
		// The form is ready when it has two children; child 1 is the text field.
		waitUntil("the form", () -> fields.getChildCount() == 2);
		((EditText) fields.getChildAt(1)).setText("很好");
		form.findViewById(R.id.af_submit).performClick();
		AlertDialog result = dialog(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog shows the prefix plus the typed text. The form stays open until the negative
		// button is pressed.
		assertEquals(COMMENTED + "很好", message(result));
		assertFalse(form.isFinishing());
		press(result, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());
	}

	// submits a comment from a new screen, checks the message, closes it and returns the screen
	Activity closed(int ui, String param, String expected) throws Exception {
		Activity host = launch(Activity.class, new Intent());
		// UIControl carries the result type that decides what happens after the dialog closes;
		// param supplies the Content value.
		ActionHandle.GetOpenIntent(host, item(4, ui, 22, "n1"), param, null);
		AlertDialog d = dialog(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(expected, message(d));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		return host;
	}

	@Test
	public void submitFollowUpsAndFailure() throws Exception {
		// BACKRELOAD makes the host finish with the RELOAD result code.
		Activity host = closed(ActionHandle.ActionResultType.BACKRELOAD, "&Content=x", COMMENTED + "x");
		assertEquals(ActionHandle.ActionResultType.RELOAD, shadowOf(host).getResultCode());
		assertTrue(host.isFinishing());
		// BACKMAIN restarts main with REORDER_TO_FRONT. BACKMAINRELOAD uses CLEAR_TOP instead and
		// adds the RELOAD extra.
		Intent home = shadowOf(closed(ActionHandle.ActionResultType.BACKMAIN, "&Content=x", COMMENTED + "x")).getNextStartedActivity();
		assertEquals(main.class.getName(), screen(home));
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, home.getFlags());
		home = shadowOf(closed(ActionHandle.ActionResultType.BACKMAINRELOAD, "&Content=x", COMMENTED + "x")).getNextStartedActivity();
		assertEquals(main.class.getName(), screen(home));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		assertTrue(home.getBooleanExtra("RELOAD", false));
		// With no Content the server's refusal message is shown, and BACK leaves the host open
		// with nothing started.
		host = closed(ActionHandle.ActionResultType.BACK, "", "请填写内容");
		assertFalse(host.isFinishing());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	void search(Activity host, String key) throws Exception {
		// The key is URL-encoded because it is not ASCII.
		ActionHandle.GetOpenIntent(host, item(4, 0, 21, ""), "&Key=" + URLEncoder.encode(key, "UTF-8"), null);
	}

	@Test
	public void submitOpensTheReturnedItemOrOffersAChoice() throws Exception {
		Activity host = launch(Activity.class, new Intent());
		// A key matching one category opens its list at once.
		search(host, "马拉松");
		Intent list = started(host).intent;
		assertEquals(CListActivity.class.getName(), screen(list));
		assertEquals(1, list.getIntExtra("ActionID", 0));
		search(host, "公园");
		// A key matching several categories shows a choice instead: here two category rows plus
		// the cancel row last.
		AlertDialog choice = dialog(ShadowAlertDialog.getLatestAlertDialog());
		List<String> names = new ArrayList<String>();
		for (CharSequence c : shadowOf(choice).getItems())
			names.add(c.toString());
		assertEquals(3, names.size());
		assertTrue(names.toString(), names.contains("新闻（1条）"));
		assertEquals("取消", names.get(2));
		// Picking the 周边 row opens the map list.
		shadowOf(choice).clickOnItem(names.indexOf("周边（1条）"));
		assertEquals(CListMapActivity.class.getName(), screen(started(host).intent));
	}

	@Test
	public void shareAnItemThenOpenTheSharedItem() throws Exception {
		Activity host = launch(Activity.class, new Intent());
		ActionHandle.GetShareDialog(host, "版规", item(2, 0, 30, "rules"));
		waitUntil("the chooser", () -> shadowOf(host).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text ends with a Jump.aspx link carrying the item's AIID.
		assertEquals("与您分享：版规 http://api.appserver.example/Jump.aspx?AIID=1", text);
		// Takes the number after "AIID=" (5 characters) and opens the shared item by that id.
		ActionHandle.GetShareActionItemDialog(host, Long.parseLong(text.substring(text.indexOf("AIID=") + 5)));
		Intent opened = started(host).intent;
		assertEquals(ContentShowActivity.class.getName(), screen(opened));
		assertEquals("rules", opened.getStringExtra("SourceID"));
	}
}
