/*
 * Shows web pages in a WebView but keeps its own back and forward history in two stacks instead of
 * the WebView's. Every page the user opens, from the intent's "SourceID" extra or a followed link,
 * goes through load, which records it. goBack and goForward move entries between the stacks and
 * then show the new top of the back stack through open, which records nothing. Links go first to
 * WebActionHandle, which either lets the page load here or turns the link into an app action. The
 * four-button bottom bar and the hardware back key call the same methods.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * In-app browser (ActionType 10, the "SourceID" extra is the URL) with back, forward, refresh and
 * home on the bottom bar. The history is kept here: the top of historyback is the current page.
 */
public class WebActivity extends Activity {
	WebView webView;
	Stack<BrowserHistoryItem> historyback = new Stack<BrowserHistoryItem>();		//返回堆栈
	Stack<BrowserHistoryItem> historyforward = new Stack<BrowserHistoryItem>();	//前进堆栈
	/**
	 * One map per bottom-bar button, in the order back, forward, refresh, home; a row's position
	 * in the grid is the case number the click listener switches on.
	 */
	ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.webbrowser);
		webView = (WebView)findViewById(R.id.wb_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Always returns true, so the WebView never follows a link by itself. Original URLs go
			// through load so they enter the history, and an action group is passed back to the
			// handler under the "actionitems:" prefix.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebActionHandle.WebActionInfo info = WebActionHandle.WebLinkAction(WebActivity.this, url);
				if (info.IsOrgURL)
					load(url);
				else if (info.webActionType == WebActionHandle.WebActionType.ACTIONGROUP)
					WebActionHandle.WebLinkAction(WebActivity.this, "actionitems:" + info.PlusParam);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				if (view.getTitle() != null && !view.getTitle().equals(""))
					setTitle(view.getTitle());
				super.onPageFinished(view, url);
			}
		});

		int[] icons = { R.drawable.button_icon_browserback, R.drawable.button_icon_browserforward,
				R.drawable.button_icon_refresh, R.drawable.button_icon_home };
		for (int i = 0; i < icons.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", ((BitmapDrawable)getResources().getDrawable(icons[i])).getBitmap());
			map.put("ItemText", "");
			btnImageItem.add(map);
		}
		GridView gridview = (GridView)findViewById(R.id.wb_bar);
		gridview.setAdapter(new SimpleAdapter(this, btnImageItem, R.layout.bottom_griditem_img,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText }));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					goBack();
					break;
				case 1:
					goForward();
					break;
				case 2:
					webView.reload();
					break;
				case 3:
					Intent intent = new Intent(WebActivity.this, main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					break;
				}
			}
		});
		load(getIntent().getStringExtra("SourceID"));
	}

	//打开新页面：记入返回堆栈，清空前进堆栈
	void load(String url) {
		// The second argument is true only for the first entry of the history.
		historyback.push(new BrowserHistoryItem(url, historyback.empty(), true));
		historyforward.clear();
		open(url);
	}

	void open(String url) {
		setTitle(url);
		webView.loadUrl(url);
	}

	//没有可返回的页面时关闭浏览器
	void goBack() {
		// Example: back [A, B] turns into forward [B] and back [A], and A is shown; a second press
		// finds one entry left and closes the activity.
		if (historyback.size() <= 1) {
			finish();
			return;
		}
		historyforward.push(historyback.pop());
		open(historyback.peek().Url);
	}

	void goForward() {
		if (historyforward.empty())
			return;
		historyback.push(historyforward.pop());
		open(historyback.peek().Url);
	}

	/**
	 * The back key is always consumed here, so it steps through this history instead of leaving
	 * the activity at once.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
