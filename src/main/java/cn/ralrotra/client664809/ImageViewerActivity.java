/*
 * Full image viewer: it builds a small HTML page holding one img tag for the URL from the SourceID
 * extra and shows it in a WebView with built-in zoom controls, plus a bottom toolbar to go back,
 * save the image or go to the main screen. The toolbar grid has five cells, two of them hidden
 * once laid out, and clicks are handled by position. Saving runs on a new thread that downloads
 * the image through WebIF.DownloadImageToFile into a storage-card file. It reports progress
 * through toast, which posts to the UI thread via loadHandler. The page's body font size follows
 * the txtSize preference.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.WebIF;

import com.nd.analytics.NdAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageViewerActivity extends Activity {
	private WebView webimgcontent;
    private Bitmap bitmapOrg;// 原图
    private float scaleWidth = 1;// 原图缩放宽度比例
    private float scaleHeight = 1;// 原图缩放高度比例
    private String imgUrl;
    private int displayWidth = 0;//最大显示宽度
    private int displayHeight = 0;//最大显示高度
    private LinearLayout layout1;//布局1
    private int id = 0;

	GridView gridview;//底部工具栏：返回、保存、主页
    //底部工具栏项
	ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created on the UI thread, so Runnables posted by toast run there; handleMessage adds nothing
	 * beyond the default.
	 */
	Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.imageview);//加载页面，在activity(imageviewer)中
    	setTitle("图片显示");
    
		Bundle bundle = this.getIntent().getExtras();
		imgUrl = bundle.getString("SourceID");
		//WebView
		webimgcontent = (WebView)this.findViewById(R.id.webimagecontent);
		//GridView
		gridview = (GridView) findViewById(R.id.BottomBar);
		// Five columns, one per item; items are added in position order: 0 back to the previous
		// screen, 1 browser back, 2 save, 3 browser forward, 4 home.
		gridview.setNumColumns(5);
		gridview.setColumnWidth(40);
		//添加GridView项
		btnImageItem.clear();
        HashMap<String, Object> map0 = new HashMap<String, Object>();
        btnImageItem.add(map0);
        BitmapDrawable _btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_back);
        map0.put("ItemImage", _btnDrawable.getBitmap());
        map0.put("ItemText", "");
        
        HashMap<String, Object> map=new HashMap<String, Object>();
        btnImageItem.add(map);
        _btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserback);
        map.put("ItemImage", _btnDrawable.getBitmap());
        map.put("ItemText", "");
    
        HashMap<String, Object> map2=new HashMap<String, Object>();
        btnImageItem.add(map2);
        _btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_save);
        map2.put("ItemImage", _btnDrawable.getBitmap());
        map2.put("ItemText", "");
        
        HashMap<String, Object> map3=new HashMap<String, Object>();
        btnImageItem.add(map3);
        _btnDrawable =(BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_browserforward);
        map3.put("ItemImage", _btnDrawable.getBitmap());
        map3.put("ItemText", "");
    
        HashMap<String, Object> map4=new HashMap<String, Object>();
        btnImageItem.add(map4);
        _btnDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.button_icon_home);
        map4.put("ItemImage", _btnDrawable.getBitmap());
        map4.put("ItemText", "");
		SimpleAdapter saImageItems = new SimpleAdapter(this, btnImageItem,
				R.layout.bottom_griditem_img, new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage,
						R.id.ItemText });
		gridview.setAdapter(saImageItems);
		gridview.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			//GridView子项全部添加后隐藏第1、3项
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Runs on every child add, so the hiding happens when the fifth cell arrives;
				// until then all five cells show.
				if (gridview.getChildCount() == 5){
					gridview.getChildAt(1).setVisibility(View.GONE);
					gridview.getChildAt(3).setVisibility(View.GONE);
				}
			}
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//GridView的点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						//返回上一页面
						ImageViewerActivity.this.finish();
						break;
					case 1:
						// 返回操作：这里不起作用，第1,3项不可见
						break;
					case 2:
						// 保存图片到手机存储卡，下载在后台线程中进行，不阻塞界面
						new Thread() {
							public void run() {
						try {
							//检查文件目录并创建
							String path="/sdcard/Downlaods/"+Func.EncodeMD5Hex(imgUrl);
							File downloadDir = new File("/sdcard/Downlaods/");
							if(downloadDir.exists() || downloadDir.mkdirs()){
								//目录已存在或已创建
							}
							//下载
							toast("准备保存");
							// The same image address that getHtml builds, but left unescaped
							// because here it goes to the downloader, not into HTML; the returned
							// path is what the next toast shows.
							String filepath=WebIF.DownloadImageToFile("http://img.appvendor.example/utility/ImageShow.ashx?ShowOrg=1&U="+imgUrl+URLParam.Param(ImageViewerActivity.this), path);
							toast("文件已经保存到："+filepath);
						} catch (Exception e) {
							// Any failure is shown as the exception's message; toast is used
							// because this runs off the UI thread.
							toast(e.getMessage());
						}
							}
						}.start();
						break;
					case 3:
						// 前进操作：
						break;
					case 4:
						// 返回首页：
						Intent intent = new Intent(ImageViewerActivity.this, main.class);
						// REORDER_TO_FRONT brings an existing main screen forward without
						// finishing this viewer.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						break;
				}
			}
		});
		//获取屏幕的宽度和高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		// For example, an 800-pixel-high display gives 700.
		displayHeight = dm.heightPixels-100;//留出空隙使布局友好，不留空显示
		//为webView设置网页事件
		webimgcontent.setWebChromeClient(new WebChromeClient(){
			//读取网页加载进度
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				//设置进度条比例，为显示百分比的100倍
				ImageViewerActivity.this.setProgress(newProgress * 100);
			}//end function
		});
		//为webView设置WebViewClient,处理加载方式
		webimgcontent.setWebViewClient(new WebViewClient(){
			// Shown directly, since WebViewClient callbacks run on the UI thread.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(ImageViewerActivity.this, "出错了: "+description, Toast.LENGTH_LONG).show();
			}
			// Hides the listHeader view once the image page finishes.
			public void onPageFinished(WebView view, String url) {
				ImageViewerActivity.this.findViewById(R.id.listHeader).setVisibility(View.GONE);
			}
        });//end
		//WebView设置
        webimgcontent.getSettings().setLoadsImagesAutomatically(true);
        webimgcontent.getSettings().setJavaScriptEnabled(true);
        webimgcontent.getSettings().setBuiltInZoomControls(true);
        
	    // The base URL is empty and the page holds only the img tag, whose absolute src is the one
	    // network request.
	    webimgcontent.loadDataWithBaseURL("", getHtml(imgUrl), "text/html", "utf-8", ""); 
	}//end onCreate
	//提示交给loadHandler在界面线程中显示
	void toast(final String text) {
		// Can be called from the save thread: the Toast is built inside a Runnable posted to
		// loadHandler's UI-thread queue.
		loadHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ImageViewerActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	protected void onResume(){
		super.onResume();
		if(this.getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStartSession(this);
	}
	protected void onPause(){
		super.onPause();
		if(this.getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStopSession(this);
	}

	/**
	 * 根据设置的字体大小生成显示图片的Html
	 * @param url
	 * @return
	 */
	private String getHtml(String url) {
		String htmlSize = "medium";
		// Maps the stored TextAppearance style ID to a CSS size: Large to x-large, Medium to
		// large, Small to medium; a missing key counts as Small, and any other value keeps medium.
		switch (getSharedPreferences("htmlshow", MODE_PRIVATE).getInt("txtSize", android.R.style.TextAppearance_Small)) {
		case android.R.style.TextAppearance_Large:
			htmlSize = "x-large";
	        break;
		case android.R.style.TextAppearance_Medium:
			htmlSize = "large";
	        break;
		case android.R.style.TextAppearance_Small:
			htmlSize = "medium";
	        break;
		}
		StringBuilder buffer = new StringBuilder();
	    buffer.append("<html><head>");
	    buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
	    buffer.append("</head>");
	    buffer.append("<body style=\"font-size:" + htmlSize + "\">");
	    // 地址转义后放入属性，防止注入Html
	    buffer.append("<img src=\""+ TextUtils.htmlEncode("http://img.appvendor.example/utility/ImageShow.ashx?ShowOrg=1&U="+url+URLParam.Param(ImageViewerActivity.this)) + "\" />");
	    buffer.append("</body></html>");
		return buffer.toString();
	}

	/**
	 * 缩小
	 */
	private void small() {
		this.webimgcontent.zoomOut();
	}

	/**
	 * 放大
	 */
	private void big() {
		this.webimgcontent.zoomIn();
	}

}
