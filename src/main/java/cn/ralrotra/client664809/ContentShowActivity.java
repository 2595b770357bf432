/*
 * load fetches a page through Content.Show on a background thread and posts either show or
 * showError to the UI thread. show takes CurrentPage from the server's reply, renders the HTML,
 * and rebuilds the page bar and the action buttons. Links in the WebView go through
 * WebActionHandle, and only ordinary URLs load in place. onActivityResult turns the result codes
 * of opened actions into close, reload or return-to-main steps.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;

/**
 * A content page (Content.Show): its HTML, page navigation, its actions and a share button.
 */
public class ContentShowActivity extends Activity {
	Model.ActionItem ai;
	/**
	 * Set only from the server's reply in show, so prev and next always step from the page last
	 * shown.
	 */
	int CurrentPage = 1;
	/**
	 * Empty until the first page is shown; onResume uses that to know whether there is a title to
	 * restore.
	 */
	String OrgTitle = "";
	boolean innerGroup = false;
	String innerBasicTitle = "";
	WebView webView;
	Handler updateHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.contentshow);
		ai = (Model.ActionItem)getIntent().getSerializableExtra("ActionItem");
		innerGroup = getIntent().getBooleanExtra("innerGroup", false);
		innerBasicTitle = getIntent().getStringExtra("innerBasicTitle");
		webView = (WebView)findViewById(R.id.cs_webview);
		webView.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading a link that WebActionHandle has
			// handled or taken over.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebActionHandle.WebActionInfo info = WebActionHandle.WebLinkAction(ContentShowActivity.this, url);
				if (info.IsOrgURL)
					return false;
				if (info.webActionType == WebActionHandle.WebActionType.ACTIONGROUP)
					WebActionHandle.WebLinkAction(ContentShowActivity.this, "actionitems:" + info.PlusParam);
				return true;
			}
		});
		findViewById(R.id.cs_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show disables prev on page 1 and next on the last page, which keeps requests
				// within 1 to total.
				load(CurrentPage - 1, false);
			}
		});
		findViewById(R.id.cs_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load(CurrentPage + 1, false);
			}
		});
		load(1, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//在分组中时，恢复上层的标题
		if (innerGroup && !OrgTitle.equals(""))
			showTitle();
	}

	void showTitle() {
		if (innerGroup) {
			try {
				// A failure while setting the parent's title is swallowed.
				getParent().setTitle(Html.fromHtml(innerBasicTitle + "-" + OrgTitle));
			} catch (Exception e) {
			}
		} else
			setTitle(Html.fromHtml(OrgTitle));
	}

	//在后台线程读取第page页，完成后在界面线程显示
	void load(final int page, final boolean bReload) {
		new Thread() {
			public void run() {
				try {
					final Model.HtmlPageInfo info = Content.Show(ContentShowActivity.this, ai.ZID, ai.ActionID,
							ai.SourceID, ai.ActionParam, page, 0, "", "",
							Func.GetScreenWidth(ContentShowActivity.this), ai, bReload);
					updateHandler.post(new Runnable() {
						public void run() {
							// A failed status uses ReturnCode as the error text and keeps page and
							// bReload for the retry.
							if (info.Status.Status)
								show(info);
							else
								showError(info.Status.ReturnCode, page, bReload);
						}
					});
				} catch (final Exception e) {
					updateHandler.post(new Runnable() {
						public void run() {
							showError(e.getMessage(), page, bReload);
						}
					});
				}
			}
		}.start();
	}

	void show(Model.HtmlPageInfo info) {
		// The page comes from the reply, not from the requested number.
		CurrentPage = info.CurrentPageInfo.CurrentPage;
		int total = info.CurrentPageInfo.TotalPages;
		OrgTitle = info.Title;
		showTitle();
		// The API base URL is the base, so relative links and images in the HTML resolve against
		// the server.
		webView.loadDataWithBaseURL(URLParam.APIURL(this, ""), info.HTML, "text/html", "UTF-8", null);
		// The bar is hidden for a single page; with 3 pages on page 1 it shows 第 1/3 页, with prev
		// disabled and next enabled.
		findViewById(R.id.cs_pagebar).setVisibility(total > 1 ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.cs_pageinfo)).setText("第 " + CurrentPage + "/" + total + " 页");
		findViewById(R.id.cs_prev).setEnabled(CurrentPage > 1);
		findViewById(R.id.cs_next).setEnabled(CurrentPage < total);

		LinearLayout actions = (LinearLayout)findViewById(R.id.cs_actions);
		// Cleared on every load, so buttons do not pile up across pages.
		actions.removeAllViews();
		for (int i = 0; i < info.ActionItems.size(); i++) {
			final Model.ActionItem item = info.ActionItems.get(i);
			ImgTxtButton button = new ImgTxtButton(this);
			button.setText(item.ActionName);
			button.setImgByResource(ActionICON.GetICONRes(item.ActionType, item.ActionID, item.ActionName));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActionHandle.GetOpenIntent(ContentShowActivity.this, item);
				}
			});
			actions.addView(button);
		}
		// The share button is always added last, after the page's own actions.
		ImgTxtButton share = new ImgTxtButton(this);
		share.setText("分享");
		share.setImgByResource(R.drawable.button_icon_fenxiang);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActionHandle.GetShareDialog(ContentShowActivity.this, OrgTitle, ai);
			}
		});
		actions.addView(share);
	}

	void showError(String message, final int page, final boolean bReload) {
		try {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage(message)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry repeats the same page with the same reload flag.
							load(page, bReload);
						}
					})
					.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from actions opened under ActionHandle's request code are handled.
		if (requestCode != ActionHandle.ACTIVITY_RETURNCODE)
			return;
		if (resultCode == ActionHandle.ActionResultType.BACK) {
			finish();
		} else if (resultCode == ActionHandle.ActionResultType.RELOAD) {
			// RELOAD fetches the current page again with bReload set.
			load(CurrentPage, true);
		} else if (resultCode == ActionHandle.ActionResultType.BACKRELOAD) {
			// BACKRELOAD passes a RELOAD result to this screen's own caller and closes.
			setResult(ActionHandle.ActionResultType.RELOAD);
			finish();
		} else if (resultCode == ActionHandle.ActionResultType.BACKMAIN
				|| resultCode == ActionHandle.ActionResultType.BACKMAINRELOAD) {
			Intent intent = new Intent(this, main.class);
			// BACKMAIN brings an existing main to the front; BACKMAINRELOAD clears the activities
			// above main and adds the RELOAD extra.
			intent.setFlags(resultCode == ActionHandle.ActionResultType.BACKMAIN
					? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (resultCode == ActionHandle.ActionResultType.BACKMAINRELOAD)
				intent.putExtra("RELOAD", true);
			startActivity(intent);
		}
	}
}
