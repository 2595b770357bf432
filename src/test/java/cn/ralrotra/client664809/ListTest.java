/*
 * Robolectric tests of CListActivity and its subclasses, driven by data in ApiServer.cat that
 * tests change before opening a list. They cover paging through a trailing "查看更多" row, news, shop
 * and forum row layouts and view recycling, and the per-row action button and chooser. They also
 * cover category drill-down with the bottom-bar up cell, the quick-action popup, failure and retry
 * dialogs, UIControl variants and the map list with its card. rows is the common wait: it returns
 * only when a page has fully loaded into the expected number of rows.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.ApiServer;

public class ListTest extends AppTest {

	Model.ActionItem item(int zid) throws Exception {
		// First action of channel zid; the tests change fields on the returned copy before opening
		// it.
		return Content.ZIDActionItems(app, zid, false, true).ActionItems.get(0);
	}

	/**
	 * Starts the screen ActionHandle picks for the item, with the intent it builds, laid out before the
	 * looper runs (as on a device; setup() may deliver the list to a bottom bar without cells).
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Model.ActionItem it) throws Exception {
		Intent i = ActionHandle.GetIntent(app, it, "");
		// The class named in the returned intent decides which activity starts, so the cast to T
		// fails only at the caller's assignment if the item leads elsewhere.
		return launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	static void size(View v, int height) {
		// Gives the view an exact 480-wide size at the given height and lays it out, so the list
		// can attach visible rows and react to its selection.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, height);
	}

	/** Waits until the list shows n rows of a loaded page. */
	static ListView rows(CListActivity a, int n) throws Exception {
		ListView l = a.findViewById(R.id.catalist);
		// n counts the "查看更多" marker row too. For example, five items plus the marker give six
		// rows.
		waitUntil(n + " rows", () -> !a.loading && !(l.getAdapter() instanceof SimpleAdapter) && l.getAdapter().getCount() == n);
		return l;
	}

	static View row(ListView l, int i) {
		// Asks the adapter for a new view with a null convertView, so it shows what the row
		// renders on its own, without recycling.
		return l.getAdapter().getView(i, null, l);
	}

	static String texts(View v, int... ids) {
		String s = "";
		for (int id : ids)
			s += (s.isEmpty() ? "" : " ") + ((TextView) v.findViewById(id)).getText();
		return s;
	}

	static String title(ListView l, int i) {
		return texts(row(l, i), R.id.title);
	}

	static void cell(Activity a, int n) {
		GridView bar = a.findViewById(R.id.BottomBar);
		// Bottom-bar cells are clicked by position. The view passed in is the on-screen child,
		// which exists only after layout.
		bar.performItemClick(bar.getChildAt(n), n, n);
	}

	Intent started(Activity a) throws Exception {
		waitUntil("an activity started", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static String screen(Intent i) {
		// Keeps only what follows the last dot, so "a.b.CListActivity" gives "CListActivity".
		return i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void newsListPagesAndRowsOpenTheirActions() throws Exception {
		CListActivity a = open(item(1));
		// Five news items per page plus the marker at index 5.
		ListView l = rows(a, 6);
		assertEquals("新闻 每日要闻，每页5条", a.getTitle() + " " + texts(a.getWindow().getDecorView(), R.id.catacomment));
		assertEquals("本市地铁新线开通", title(l, 0));
		assertEquals("查看更多", title(l, 5));
		row(l, 5).performClick();
		// Clicking the marker adds the next page: ten items plus a marker, eleven rows.
		rows(a, 11);
		assertEquals("夜市美食节", title(l, 5));
		assertEquals("查看更多", title(l, 10));
		// scrolling to the marker loads the last page, which has no marker
		l.setSelection(10);
		size(l, 200);
		// The last page adds two items and no marker: ten earlier items plus two gives twelve
		// rows.
		rows(a, 12);
		assertEquals("读书月活动启动", title(l, 11));

		row(l, 0).performClick();
		Intent read = started(a);
		// Row 0 opens ContentShowActivity for a result with SourceID n1.
		assertEquals("ContentShowActivity n1 " + ActionHandle.ACTIVITY_RETURNCODE, screen(read) + " " + read.getStringExtra("SourceID") + " "
				+ shadowOf(a).getNextStartedActivityForResult().requestCode);
		Button comment = row(l, 1).findViewById(R.id.actionbtn);
		// A row with one action shows it on the button, "评论", and clicking it opens the form for
		// n2.
		assertEquals("评论", comment.getText().toString());
		comment.performClick();
		Intent form = started(a);
		assertEquals("ActionActivity n2", screen(form) + " " + form.getStringExtra("SourceID"));
	}

	@Test
	public void shopAndForumRowsAndActionDialog() throws Exception {
		CListActivity a = open(item(2));
		// Shop rows show the promotion price, original price, deal count and status in separate
		// views.
		assertEquals("保温杯 ￥39.00元 ￥59.00 120 热卖", texts(row(rows(a, 5), 0), R.id.title, R.id.PromotionPrice,
				R.id.OriginalPrice, R.id.DealNumber, R.id.Status));
		// the newest items mix forum (f1), news (n1) and shop (s1) rows: a recycled forum row is not reused for a shop row
		Model.ActionItem newest = item(1);
		// ActionID and ZID set to 0 give the newest-items list, which mixes row types: eleven
		// rows.
		newest.ActionID = newest.ZID = 0;
		ListView mixed = rows(open(newest), 11);
		assertEquals("保温杯", texts(mixed.getAdapter().getView(2, row(mixed, 0), mixed), R.id.title));
		// a row of its own layout (no cObject) with three actions besides the default one
		ApiServer.cat.getJSONObject("Lists").getJSONObject("3").getJSONArray("Items").getJSONObject(0).remove("cObject");
		a = open(item(3));
		ListView l = rows(a, 6);
		// A forum row shows creator, time, views and replies.
		assertEquals("推荐几本好书 书虫 2024-05-11 21:00 120 18", texts(row(l, 1), R.id.title, R.id.Creator,
				R.id.CreateTime, R.id.PageView, R.id.ReplyNumber));
		Button choose = row(l, 0).findViewById(R.id.actionbtn);
		// With several actions the button shows ">>" and opens a list dialog. It offers the
		// default "查看", the three actions, then "取消".
		assertEquals(">>", choose.getText().toString());
		choose.performClick();
		AlertDialog d = dialog(null);
		assertEquals("[查看, 回复, 顶, 举报, 取消]", Arrays.toString(shadowOf(d).getItems()));
		// Item 1, "回复", opens the form for f1.
		shadowOf(d).clickOnItem(1);
		Intent reply = started(a);
		assertEquals("ActionActivity f1", screen(reply) + " " + reply.getStringExtra("SourceID"));
		// two actions besides the default one get the chooser too
		ApiServer.cat.getJSONObject("Lists").getJSONObject("3").getJSONArray("ItemActions").remove(3);
		choose = row(rows(open(item(3)), 6), 0).findViewById(R.id.actionbtn);
		assertEquals(View.VISIBLE + " >>", choose.getVisibility() + " " + choose.getText());
	}

	@Test
	public void categoriesDrillDownAndBackCellGoesUp() throws Exception {
		JSONObject list = ApiServer.cat.getJSONObject("Lists").getJSONObject("5");
		// Gives the first top-level category one action, "订阅", of type 4.
		list.getJSONArray("Catalog").getJSONObject(0).put("ActionItems", new JSONArray("[{ActionName:'订阅',ActionType:4}]"));
		CListActivity a = open(item(5));
		ListView l = rows(a, 2);
		GridView bar = a.findViewById(R.id.BottomBar);
		// Two top-level categories. Cell 1 of the bar is View.GONE (8) at the top, where there is
		// no level to go up to.
		assertEquals("国内 国际 8", title(l, 0) + " " + title(l, 1) + " " + bar.getChildAt(1).getVisibility());
		// the one action shows on a row recycled from one without actions
		Button one = l.getAdapter().getView(0, row(l, 1), l).findViewById(R.id.actionbtn);
		assertEquals("订阅 " + View.VISIBLE, one.getText() + " " + one.getVisibility());
		row(l, 0).performClick();
		// Opening "国内" lists its subcategories, shows cell 1 (0, VISIBLE) and titles the screen
		// "分类-国内".
		assertEquals("北京 上海 0 分类-国内", title(rows(a, 2), 0) + " " + title(l, 1) + " " + bar.getChildAt(1).getVisibility() + " " + a.getTitle());
		row(l, 0).performClick();
		rows(a, 2);
		assertEquals("北京：胡同游升温 分类-北京", title(l, 0) + " " + a.getTitle());
		// Items inside the leaf category have no action, so their button is hidden.
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.actionbtn).getVisibility());
		// Each tap on cell 1 goes up one level: first to "国内", then to the top, where the cell is
		// hidden again.
		cell(a, 1);
		assertEquals("北京 分类-国内", title(rows(a, 2), 0) + " " + a.getTitle());
		cell(a, 1);
		assertEquals("国内 8", title(rows(a, 2), 0) + " " + bar.getChildAt(1).getVisibility());
		// and on a row recycled from the "load more" row
		list.put("PageSize", 1);
		// With PageSize 1 the top level shows one category plus the load-more row, giving two
		// rows.
		l = rows(open(item(5)), 2);
		assertEquals(View.VISIBLE, l.getAdapter().getView(0, row(l, 1), l).findViewById(R.id.actionitems).getVisibility());
	}

	@Test
	public void quickActionsRefreshShareAndGoHome() throws Exception {
		CListActivity a = open(item(1));
		ListView l = rows(a, 6);
		// refreshing after 查看更多 starts again from page 1
		row(l, 5).performClick();
		rows(a, 11);
		ApiServer.cat.getJSONObject("Lists").getJSONObject("1").getJSONArray("Items").getJSONObject(0).put("Title", "地铁新线已开通");
		// Quick action 1 refreshes, which reloads page 1 and so picks up the title changed on the
		// server.
		quick(a, 1);
		assertEquals("地铁新线已开通", title(rows(a, 6), 0));
		quick(a, 2);
		Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("与您分享：新闻 http://api.appserver.example/Jump.aspx?AIID=1", share.getStringExtra(Intent.EXTRA_TEXT));
		quick(a, 3);
		Intent home = started(a);
		// Going home starts main with GOHOME set to true.
		assertEquals("main true", screen(home) + " " + home.getBooleanExtra("GOHOME", false));
	}

	// bottom bar cell 4 opens the quick actions: the list's own (搜索) then 刷新, 分享, 返回首页
	void quick(CListActivity a, int n) {
		cell(a, 4);
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(n).performClick();
	}

	@Test
	public void failedStatusOffersItsActionsOrRetry() throws Exception {
		Model.ActionItem gone = item(1);
		// An ActionID the server does not know. The status row shows the server's message, and the
		// dialog offers "查看最新内容" or "关闭".
		gone.ActionID = 99;
		CListActivity a = open(gone);
		AlertDialog d = dialog(null);
		assertEquals("[查看最新内容, 关闭]", Arrays.toString(shadowOf(d).getItems()));
		ListView l = a.findViewById(R.id.catalist);
		assertEquals("列表不存在或已删除", texts(l.getAdapter().getView(0, null, l), R.id.loadingtext));
		shadowOf(d).clickOnItem(0);
		// "查看最新内容" starts a list with ActionID 0.
		assertEquals(0, started(a).getIntExtra("ActionID", -1));

		Model.ActionItem area = item(5);
		area.ActionParam = "&CataID=9";
		a = open(area);
		d = dialog(d);
		// An unknown category offers "重试". Once the category is added to the server, the retry
		// shows its single item.
		assertEquals("[重试, 关闭]", Arrays.toString(shadowOf(d).getItems()));
		ApiServer.cat.getJSONObject("Lists").getJSONObject("5").getJSONArray("Catalog").put(new JSONObject("{CataID:'9',CataName:'新区',"
				+ "Items:[{id:'c9',Title:'新区开放'}]}"));
		shadowOf(d).clickOnItem(0);
		assertEquals("新区开放", title(rows(a, 1), 0));

		// a page that fails while paging: after 重试 the list shows the earlier rows and the new ones
		JSONObject list = ApiServer.cat.getJSONObject("Lists").getJSONObject("5"), domestic = list.getJSONArray("Catalog").getJSONObject(0);
		list.put("PageSize", 1);
		// Subcategory 11's second item is "北京：新机场线提速"; "国内" (id 1) has "上海" as its second child.
		d = pageAfterFailure(domestic.getJSONArray("Catalog").getJSONObject(0), "11", "北京：新机场线提速", d);
		pageAfterFailure(domestic, "1", "上海", d);
	}

	AlertDialog pageAfterFailure(JSONObject category, String id, String second, AlertDialog previous) throws Exception {
		// Opens category id with one item per page, giving one row and a marker. It renames the
		// category on the server so the next page fails, restores it, then retries. After the
		// retry, row 1 must be the second entry, with the first still above it. The dialog is
		// returned so the next call can wait for a newer one.
		Model.ActionItem it = item(5);
		it.ActionParam = "&CataID=" + id;
		CListActivity a = open(it);
		ListView l = rows(a, 2);
		category.put("CataID", "gone");
		row(l, 1).performClick();
		AlertDialog d = dialog(previous);
		category.put("CataID", id);
		shadowOf(d).clickOnItem(0);
		assertEquals(second, title(rows(a, 2), 1));
		return d;
	}

	@Test
	public void networkErrorRetriesWhenServerIsBack() throws Exception {
		Model.ActionItem it = item(1);
		ApiServer.stop();
		CListActivity a = open(it);
		AlertDialog d = dialog(null);
		// The network error dialog has a "关闭" button, and its positive button retries once the
		// server is back.
		assertEquals("网络连接错误，请确认您的网络是否正常。 关闭", message(d) + " " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		ApiServer.start();
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("本市地铁新线开通", title(rows(a, 6), 0));
	}

	@Test
	public void variantsOneToFourShowTheList() throws Exception {
		String[] screens = { "CListGridActivity", "CListGalleryActivity", "CListGridImgTxtActivity", "CListFullActivity" };
		for (int ui = 1; ui <= 4; ui++) {
			Model.ActionItem it = item(1);
			// UIControl 1 to 4 pick the subclasses in screens, in order, and each still shows the
			// same six rows.
			it.UIControl = ui;
			CListActivity a = open(it);
			assertEquals(screens[ui - 1], a.getClass().getSimpleName());
			assertEquals("本市地铁新线开通", title(rows(a, 6), 0));
		}
	}

	@Test
	public void mapListOpensCardThatDialsAndCloses() throws Exception {
		CListMapActivity m = open(item(4));
		// The map view's first child holds one button per marker, labelled "name — address".
		ViewGroup marks = (ViewGroup) ((ViewGroup) m.findViewById(R.id.mapview)).getChildAt(0);
		waitUntil("markers", () -> marks.getChildCount() == 3);
		assertEquals("市图书馆 — 文化路8号", ((Button) marks.getChildAt(1)).getText().toString());
		marks.getChildAt(1).performClick();
		// The card is launched from the intent the marker started.
		MapCardActivity c = launch(MapCardActivity.class, started(m));
		assertEquals("市图书馆 文化路8号 地铁三号线文化路站 010-23456789", texts(c.getWindow().getDecorView(), R.id.title,
				R.id.addressText, R.id.vehicleText, R.id.phonetemptext));
		ImageView picture = c.findViewById(R.id.picture);
		// The picture loads later, so the test waits for a 96-pixel-wide bitmap.
		waitUntil("the picture", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96);
		c.findViewById(R.id.layout_phone).performClick();
		Intent dial = started(c);
		// The phone row dials the number with ACTION_DIAL and a tel: URI.
		assertEquals(Intent.ACTION_DIAL + " tel:010-23456789", dial.getAction() + " " + dial.getDataString());
		cell(c, 0);
		// Bottom-bar cell 0 on the card finishes it.
		assertTrue(c.isFinishing());
	}
}
