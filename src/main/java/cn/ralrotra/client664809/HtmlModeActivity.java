/*
 * Shows a web page described by a Model.WebModeInfo passed in the launching Intent, in a WebView
 * with optional full-screen mode, a fixed orientation and a bottom toolbar of back, forward and
 * reload buttons. onCreate does all the setup: it sets window flags before setContentView, builds
 * the toolbar grid, configures the WebView, exposes a JavaScript object named zhuievent that lets
 * the page close this screen, reload, or jump to the main screen, and then loads the start URL.
 * The WebViewClient gives that object only to pages on the start URL's host. It also records
 * visited URLs in historyback, updates the title and cookies after each load, and passes each
 * clicked link to WebActionHandle. The Back key walks the WebView history and, once that history
 * is used up, asks whether to quit the whole app.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.component.quickaction.QuickAction;

import com.nd.analytics.NdAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class HtmlModeActivity extends Activity {
	String NavID = "";
	String Refresh = "";
	/**
	 * Last page title seen in window mode; onResume builds the parent's title from it, so it stays
	 * empty until the first page finishes loading.
	 */
	String OrgTitle = "";
	WebView webView;
	AlertDialog dialog;
	Model.WebModeInfo webmodeInfo;
	String url;
	String webUrl;
	/**
	 * Created on the UI thread during field setup, so Runnables posted to it run there;
	 * onReceivedError uses it to show its toast.
	 */
	Handler mHandler = new Handler();
	int CurrentPage = 1;
	boolean loading=false;
	/**
	 * Only doUpdateVisitedHistory pushes onto this stack in this class.
	 */
	Stack<BrowserHistoryItem> historyback = new Stack<BrowserHistoryItem>();		//返回堆栈
	Stack<BrowserHistoryItem> historyforward = new Stack<BrowserHistoryItem>();	//前进堆栈
	GridView gridview;
	LinearLayout footerList;
	QuickAction quickAction;
	//列表标题动作项
    ArrayList<Model.ActionItem> WActionItems = new ArrayList<Model.ActionItem>();
    //底部工具栏项
    ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>();

	StringBuilder webcontent=new StringBuilder();
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The Intent must carry this extra; every later step reads webmodeInfo, so a missing extra
		// fails right here with a NullPointerException.
		webmodeInfo = (Model.WebModeInfo)this.getIntent().getSerializableExtra("WebModeInfo");//接收属性参数
		// Window features must be requested before setContentView further down, which is why the
		// full-screen setup comes first.
		if(webmodeInfo.FullScreen){
			//设置全屏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
	        		WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}else{
			// In window mode the title bar stays, so a placeholder title shows until
			// onPageFinished replaces it with the page title.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			setTitle("载入内容");
		}
		//设置横屏或竖屏锁定
		if(webmodeInfo.FixLanscape){
			//	设置横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(webmodeInfo.FixPortrait){
			//	设置竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		MyApplication.mApp.addActivity(this);
		NavID = "";
		super.setContentView(R.layout.htmlshow);	//加载页面
		url = webmodeInfo.URI;					//WebModeInfo包含了URI属性

		gridview = (GridView) findViewById(R.id.BottomBar);
		footerList = (LinearLayout)findViewById(R.id.footerList);
		//底部工具栏初始化
		if(webmodeInfo.ShowToolBar){
			footerList.setVisibility(View.VISIBLE);
			// 底部工具栏初始化;
			gridview.setNumColumns(5);
			gridview.setColumnWidth(40);
			quickAction = new QuickAction(this);
			SimpleAdapter saImageItems = new SimpleAdapter(this, btnImageItem,
				R.layout.bottom_griditem_img, new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage,
					R.id.ItemText });
			gridview.setAdapter(saImageItems);
			// Runs on every child add, so the middle cell is hidden when the fifth cell arrives;
			// until then all cells show.
			gridview.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

				@Override
				public void onChildViewAdded(View parent, View child) {
					if (gridview.getChildCount() == 5)
						gridview.getChildAt(2).setVisibility(View.GONE);
				}
	
				@Override
				public void onChildViewRemoved(View parent, View child) {
				}
			});//end listener
			// Positions 0 and 2 match no case and do nothing.
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 1:
							// 返回操作：
							webView.goBack();
								break;
						case 3:
							// 前进操作：
							webView.goForward();
							break;
						case 4:
							// 刷新操作：
							webView.reload();
							break;
					}
				}
			});
			// Insertion order fixes each grid position: 0 blank, 1 back, 2 blank, 3 forward, 4
			// reload, matching the click switch above.
			btnImageItem.clear();
			HashMap<String, Object> map0 = new HashMap<String, Object>();
			btnImageItem.add(map0);
			map0.put("ItemText", "");
			
			HashMap<String, Object> map=new HashMap<String, Object>();
			btnImageItem.add(map);
			BitmapDrawable _btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserback);
			map.put("ItemImage", _btnDrawable.getBitmap());
			map.put("ItemText", "");
	
			HashMap<String, Object> map2=new HashMap<String, Object>();
			btnImageItem.add(map2);
			map2.put("ItemText", "");
			
			HashMap<String, Object> map3=new HashMap<String, Object>();
			btnImageItem.add(map3);
			_btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserforward);
			map3.put("ItemImage", _btnDrawable.getBitmap());
			map3.put("ItemText", "");
	
			HashMap<String, Object> map4=new HashMap<String, Object>();
			btnImageItem.add(map4);
			_btnDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_refresh);
			map4.put("ItemImage", _btnDrawable.getBitmap());
			map4.put("ItemText", "");
		}else{
			//不显示工具栏
			footerList.setVisibility(View.GONE);
		}

		//初始化网页控件
		webView = (WebView)findViewById(R.id.contentwebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSupportZoom(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus(View.FOCUS_DOWN);
		// Returning false leaves every touch to the WebView itself; the listener only makes sure a
		// tap down or up gives the WebView focus, so key input reaches the page.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
				return false;
			}
		});

		//设置下载监听器，下载文件到手机
		webView.setDownloadListener(new DownloadListener() {
			//下载开始时的弹出框
			public void onDownloadStart(final String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// The download is not fetched here; on confirm the URL goes to whatever app
				// handles ACTION_VIEW for it, and cancelling just closes the dialog.
				new AlertDialog.Builder(HtmlModeActivity.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开手机浏览器下载目标文件？")
						.setPositiveButton("确认",	//确认事件，打开网页让手机内置浏览器下载资源
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								}
							})
						.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
			}//end OnDownloadStart
		});//end Listener

		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//设置j接口
		final Object zhuievent = new Object(){
			@SuppressWarnings("unused")
			public void webevent(int action){
				switch(action){
					case 1:
						//关闭本次webview页面
						HtmlModeActivity.this.finish();break;
					case 2:
						//重新加载当前网页
						HtmlModeActivity.this.webView.reload();break;
					case 6:
						//刷新列表
						HtmlModeActivity.this.setResult(ActionHandle.ActionResultType.RELOAD);
						HtmlModeActivity.this.finish();
						break;
					case 7:
						//返回到首页
						Intent intent;
                    	intent = new Intent(HtmlModeActivity.this, main.class);
                    	// REORDER_TO_FRONT reuses an existing main screen if there is one and
                    	// leaves this screen underneath it.
                    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						HtmlModeActivity.this.startActivity(intent);
						break;
					case 8:
						//返回到首页并刷新
                    	intent = new Intent(HtmlModeActivity.this, main.class);
                    	// CLEAR_TOP finishes the activities stacked above an existing main screen,
                    	// this one included.
                    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    	intent.putExtra("RELOAD", true);
                    	HtmlModeActivity.this.startActivity(intent);
						break;
				}
			}
		};
		// Registered once before any page loads; on Honeycomb and later, onPageStarted then adds
		// or removes it for each page.
		this.webView.addJavascriptInterface(zhuievent, "zhuievent");//zhuievent为向浏览页注入的对象名

		//设置WebView的WebViewClient,用于主导处理网页载入事件
		webView.setWebViewClient(new WebViewClient(){
			//接口zhuievent只提供给起始网页所在站点的网页，其他网站的网页不注入
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// removeJavascriptInterface exists only from API 11, so on older systems the
				// object stays on every page whatever its host.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// String.valueOf turns a null start host into the text "null", so this never
					// throws; a page URL with no host compares as unequal and loses the object.
					if (String.valueOf(Uri.parse(HtmlModeActivity.this.url).getHost()).equalsIgnoreCase(Uri.parse(url).getHost()))
						view.addJavascriptInterface(zhuievent, "zhuievent");
					else
						view.removeJavascriptInterface("zhuievent");
				}
				super.onPageStarted(view, url, favicon);
			}
			//接收到网页载入错误报告
			public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
				// The toast is posted through mHandler so it is shown from the UI thread's queue.
				mHandler.post(new Runnable(){
					public void run(){
						Toast.makeText(HtmlModeActivity.this, "出错了: "+description, Toast.LENGTH_LONG).show();
					}
				});
			}
			//处理自动更新历史记录
			public void doUpdateVisitedHistory(WebView view,String url, boolean isReload){
				//API地址下的Jump.aspx跳转链接是内置的跳转Action，不记入历史记录
				if(url.indexOf("Jump.aspx?")<=-1 || !url.startsWith(URLParam.APIURL(view.getContext(),""))){
					historyback.push(new BrowserHistoryItem(url, false, true));
				}
			}
			//接收到网页完全载入时的事件
			public void onPageFinished(WebView view, String url) {
				// Lifts the image block set just before loadUrl; it stays lifted for every later
				// page.
				view.getSettings().setBlockNetworkImage(false);
				// Hides the listHeader view after every finished page.
				HtmlModeActivity.this.findViewById(R.id.listHeader).setVisibility(View.GONE);
				//读取网页标题，设置到上方。
				//检测是否全屏或窗口模式
				if(!webmodeInfo.FullScreen){
					if(view.getTitle()!=null)
						HtmlModeActivity.this.setTitle(Html.fromHtml(view.getTitle()));
					else
						setTitle(R.string.app_name);
					OrgTitle=view.getTitle();//用于：在获取焦点时
				}
				//接收网页时同步cookie状态
				CookieSyncManager.getInstance().sync();
				//加载完毕后，上报用户访问信息
				new Func.SendNetCallBack(HtmlModeActivity.this, url, 0).execute();
				super.onPageFinished(view, url);
			}

			// An ordinary URL (IsOrgURL) returns false and the WebView loads it itself; every
			// other parsed action returns true, so the WebView does not navigate for it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//使用解析器解析URL的参数，然后根据Action值进行相应操作
				WebActionHandle.WebActionInfo _webactioninfo=WebActionHandle.WebLinkAction(HtmlModeActivity.this,url);
				if(_webactioninfo.IsOrgURL){
					super.shouldOverrideUrlLoading(view, url);
					return false;
				}else{
					if(_webactioninfo.webActionType==WebActionHandle.WebActionType.ACTIONGROUP){
						//如果是显示标题菜单,这里相当于是添加了一个标题菜单动作
						int GroupID=Integer.parseInt(_webactioninfo.PlusParam);
						WebActionHandle.WebLinkAction(HtmlModeActivity.this,"actionitems:"+GroupID);
						return true;
					}else{
						//执行了其他操作
						return true;
					}
				}
			}
        });
		// Set before loadUrl so the first page starts with network images blocked until
		// onPageFinished.
		webView.getSettings().setBlockNetworkImage(true);
		webView.loadUrl(url);				//装载网页
	}//end function onCreate

	protected void onPause(){
		super.onPause();
		// Analytics sessions are started and stopped only when the AnalyticsType string resource
		// is "1"; onResume opens the matching session.
		if(this.getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStopSession(this);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
	    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        //land
	    } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        //port
	    }
	}
		
	protected void onResume() {
		super.onResume();
		// Any exception from the analytics call or the title update is caught and dropped, so
		// resuming goes on.
		try {
			if(this.getString(R.string.AnalyticsType).equals("1"))
				NdAnalytics.onStartSession(this);
				// Runs whatever the analytics check decides; only the NdAnalytics call belongs to
				// that if.
				if(!webmodeInfo.FullScreen){
					// Title is app name, a dash, then the last page title, decoded as HTML; before
					// any page finishes OrgTitle is empty, so it reads as the app name followed by
					// a dash.
					getParent().setTitle(Html.fromHtml(this.getString(R.string.app_name)+"-"+OrgTitle));
				}else{
					requestWindowFeature(Window.FEATURE_NO_TITLE);
			        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
		} catch (Exception e) {
		}
	}//end function

	//捕获返回键时，wbeView后退一步还是询问退出程序
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean returnvalue=false;
    	// Back first steps through the WebView's own history; only when none is left does it show
    	// the quit dialog. Keys other than Back go to the superclass.
    	if (keyCode==KeyEvent.KEYCODE_BACK){
    		if(this.webView.canGoBack()){
    			this.webView.goBack();
    			returnvalue=true;
    		}else{
            	new AlertDialog.Builder(HtmlModeActivity.this)
	        	.setIcon(R.drawable.icon32x32)
	        	.setTitle("提示")
	        	.setMessage("您确认要退出程序？")
	        	.setPositiveButton("确认",
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// System.exit(0) ends the whole process right after mApp.exit(), so
	        				// nothing placed after it in this handler would run.
	        				setResult(RESULT_OK);
	        	            MyApplication.mApp.exit();
	        				System.exit(0);
	        			}
	        		})
	          	.setNegativeButton("取消",
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				setResult(RESULT_CANCELED);
	        			}
	        		}).show();
    		}
    	}else
    		returnvalue = super.onKeyDown(keyCode, event);
    	return returnvalue;
    }// end funciton

}
