/*
 * Robolectric tests for the content page, the form and the web screens. Each test gets action
 * items from the ApiServer catalog through Content.ZIDActionItems, or builds one by hand.
 * ActionHandle.GetIntent turns the item into an intent, and the test launches whichever activity
 * class that intent names. The tests then click views and read the shadows of WebView, Activity
 * and AlertDialog. Results show up only after the looper runs, so every check after a click polls
 * with waitUntil; started and answer wrap that polling for started intents and dialogs.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class ContentTest extends AppTest {
	/**
	 * Base URL the tests expect in two places: as the WebView's base URL for loaded page data, and
	 * as the prefix of shared Jump.aspx links.
	 */
	static final String API = "http://api.appserver.example";

	/** Starts the screen ActionHandle picks for the item, with the intent it builds. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Model.ActionItem it) throws Exception {
		// The class named in the intent's component decides what launch starts. The unchecked cast
		// to T therefore fails only at the caller's assignment, with a ClassCastException, if the
		// item leads to another screen.
		Intent i = ActionHandle.GetIntent(app, it, "");
		return launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	Model.ActionItem item(int zid, int n) throws Exception {
		// Takes the n-th action of channel zid, with the two flags fixed at false and true; an n
		// past the end throws IndexOutOfBoundsException.
		return Content.ZIDActionItems(app, zid, false, true).ActionItems.get(n);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	Intent started(Activity a) throws Exception {
		// Peeking leaves the queued intent in place while polling. getNextStartedActivity then
		// removes it, so the next call sees the activity started after it.
		waitUntil("an activity started", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits for the dialog whose message starts so. */
	static AlertDialog answer(String start) throws Exception {
		// Matches on the message prefix only, so callers that expect several dialogs with the same
		// opening must pass a prefix long enough to tell them apart.
		waitUntil(start, () -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(start));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void contentPageShowsPagesOpensActionsAndShares() throws Exception {
		ContentShowActivity c = open(item(6, 0));
		WebView web = c.findViewById(R.id.cs_webview);
		// Page data goes through loadDataWithBaseURL, so the test waits for that call and then
		// checks the first page's heading and its base URL.
		waitUntil("page 1", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>关于我们</h3>"));
		assertEquals(API, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// Title and page indicator are joined into one string: two pages in all, showing the
		// first.
		assertEquals("关于我们 第 1/2 页", c.getTitle() + " " + text(c.findViewById(R.id.cs_pageinfo)));
		c.findViewById(R.id.cs_next).performClick();
		waitUntil("page 2", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>联系我们</h3>"));
		// On the last of two pages the next button is disabled.
		assertEquals("第 2/2 页 false", text(c.findViewById(R.id.cs_pageinfo)) + " " + c.findViewById(R.id.cs_next).isEnabled());

		ViewGroup actions = c.findViewById(R.id.cs_actions);
		String labels = "";
		for (int i = 0; i < actions.getChildCount(); i++)
			labels += text(actions.getChildAt(i).findViewWithTag("mText")) + " ";
		assertEquals("留言 最新 分享 ", labels);
		actions.getChildAt(0).performClick();
		Intent form = started(c);
		// The first action starts ActionActivity for a result, with ActionID 20 and the request
		// code ActionHandle.ACTIVITY_RETURNCODE.
		assertEquals(".ActionActivity 20 " + ActionHandle.ACTIVITY_RETURNCODE, form.getComponent().getShortClassName() + " " + form.getIntExtra("ActionID", 0) + " "
				+ shadowOf(c).getNextStartedActivityForResult().requestCode);
		actions.getChildAt(2).performClick();
		// Sharing starts a chooser, and the text to share sits on the intent wrapped in its
		// EXTRA_INTENT.
		Intent share = started(c).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("与您分享：关于我们 " + API + "/Jump.aspx?AIID=1", share.getStringExtra(Intent.EXTRA_TEXT));
		// The AIID in the shared link maps back through Content.Share2ActionItem to the item whose
		// SourceID is "about".
		assertEquals("about", Content.Share2ActionItem(app, "1").ActionItem.SourceID);
	}

	@Test
	public void formSubmitsFieldsWithoutAndWithAFile() throws Exception {
		ActionActivity f = open(item(3, 1));
		ViewGroup fields = f.findViewById(R.id.af_fields);
		// Six children in three label and input pairs: labels at 0, 2 and 4, inputs at 1, 3 and 5.
		waitUntil("the form", () -> fields.getChildCount() == 6);
		assertEquals("发帖 标题 版块 图片 发表", f.getTitle() + " " + text(fields.getChildAt(0)) + " " + text(fields.getChildAt(2)) + " "
				+ text(fields.getChildAt(4)) + " " + text(f.findViewById(R.id.af_submit)));
		Spinner board = (Spinner) fields.getChildAt(3);
		// The board spinner has three entries, and "综合讨论" is selected by default.
		assertEquals("3 综合讨论", board.getCount() + " " + board.getSelectedItem());
		((EditText) fields.getChildAt(1)).setText("你好");
		// Index 2 picks the third board, "灌水", which the confirmation then lists.
		board.setSelection(2);
		f.findViewById(R.id.af_submit).performClick();
		assertEquals("发表成功\n标题：你好\n版块：灌水", message(answer("发表成功")));

		// Child 5 is the picture input, and clicking it asks for a file with ACTION_GET_CONTENT
		// for a result.
		fields.getChildAt(5).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File file = File.createTempFile("pic", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "hello".getBytes());
		// Returns a file Uri for a five-byte file, so the next summary shows the file name and
		// "5字节".
		shadowOf(f).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		f.findViewById(R.id.af_submit).performClick();
		// The first confirmation may still be the latest dialog, so the longer prefix ending in
		// "图片" waits for the second one.
		assertEquals("发表成功\n标题：你好\n版块：灌水\n图片：" + file.getName() + "（5字节）", message(answer("发表成功\n标题：你好\n版块：灌水\n图片")));
	}

	@Test
	public void webPageNavigatesAndRoutesLinks() throws Exception {
		Model.ActionItem it = new Model.ActionItem();
		// ActionType 10 with UIBack set leads GetIntent to WebActivity, which the assignment from
		// open relies on.
		it.ActionType = 10;
		it.UIBack = true;
		it.SourceID = API + "/web/more.html";
		WebActivity w = open(it);
		WebView web = w.findViewById(R.id.wb_webview);
		ShadowWebView s = shadowOf(web);
		assertEquals(it.SourceID, s.getLastLoadedUrl());
		WebViewClient client = s.getWebViewClient();
		String link = "http://www.example.com/news/1.html";
		// Returning true means the activity loads the link in its own WebView and not elsewhere,
		// as the next assertion shows.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, s.getLastLoadedUrl());
		GridView bar = w.findViewById(R.id.wb_bar);
		String seen = "";
		// Cells 0, 1 and 2 give back, forward and reload. Trace: back shows SourceID, forward
		// shows link, reload leaves link and counts one reload, giving the expected string.
		for (int n : new int[] { 0, 1, 2 }) {
			bar.performItemClick(bar.getChildAt(n), n, n);
			seen += s.getLastLoadedUrl() + " ";
		}
		assertEquals(it.SourceID + " " + link + " " + link + " 1", seen + s.getReloadInvocations());
		// actionitems: opens the channel's one action (the map list) and loads nothing
		assertTrue(client.shouldOverrideUrlLoading(web, "actionitems:4"));
		assertEquals(".CListMapActivity", started(w).getComponent().getShortClassName());
		// The page already loaded stays as it was after the actionitems link.
		assertEquals(link, s.getLastLoadedUrl());
		bar.performItemClick(bar.getChildAt(3), 3, 3);
		Intent home = started(w);
		// Cell 3 goes home with exactly the FLAG_ACTIVITY_REORDER_TO_FRONT flag, since the whole
		// flags value is compared.
		assertEquals(".main " + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, home.getComponent().getShortClassName() + " " + home.getFlags());
		// The first back still has history to return to; the second has none and finishes the
		// activity.
		bar.performItemClick(bar.getChildAt(0), 0, 0);
		bar.performItemClick(bar.getChildAt(0), 0, 0);
		assertTrue(w.isFinishing());
	}
}
