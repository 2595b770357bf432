/*
 * Launcher activity that builds the app's home screen from a channel list fetched from the server.
 * onCreate sets up a WebView and two grids and a list, then either starts the loadContent runnable
 * on a worker thread or rebinds data already held. loadContent settles the login state, starts the
 * push service named by the PushType resource, shows a once-a-day notice, fetches the channel list
 * and acts on any push extra. It then may hand off to an HTML or PhoneGap mode, or download and
 * cache icons, and posts the view binding back to the UI thread. The static loggedin, loaded and
 * TSID flags are shared with the menus, the click listener and onActivityResult, which rebuild
 * menus, start services or rerun the load.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.SPUtil;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.User;
import cn.ralrotra.client664809.api.Utility;
import cn.ralrotra.client664809.api.WebIF;
import cn.ralrotra.push.TuisongService;

import com.google.zxing.client.android.CaptureActivity;
import com.nd.analytics.NdAnalytics;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class main extends Activity {
	/**
	 * Fully qualified class names of the two push services, matching what the class-name checks in
	 * isServiceRunning compare against.
	 */
	public static final String PUSH_SERVICE_HTTP = "cn.ralrotra.client664809.CheckNewService";
	public static final String PUSH_SERVICE_SOCKET = "cn.ralrotra.push.TuisongService";
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult; the
	 * login, registration and account screens all return under REQUEST_LOGIN.
	 */
	static final int REQUEST_LOGIN = 1;
	static final int REQUEST_ZIDMANAGE = 2;

	/**
	 * Static, so the flag lives as long as the process and is shared by every instance;
	 * loadContent, autoReg, onActivityResult and logout write it, and the menu builders read it.
	 */
	public static boolean loggedin = false;
	/**
	 * Becomes true only once the home screen is bound, either at the end of loadContent's UI step
	 * or in onPageFinished; it gates onCreateOptionsMenu and the rebind branch of onCreate.
	 */
	private static boolean loaded = false;

	GridView gridview;
	ListView listview;
	GridView bottomgrid;
	WebView webView;

	/**
	 * Channel list from the last load; null until loadContent has fetched it, and dereferenced by
	 * the click listener, the menus and URL handling.
	 */
	Model.ZIDList zidlist;
	/**
	 * One map per entry of zidlist.ZIDInfos, in the same order, with keys ItemImage, ItemText and
	 * ItemComment, so an adapter position is also an index into ZIDInfos.
	 */
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * One map per zidlist.MenuActionItems entry, plus an optional trailing "more" entry;
	 * ItemClickListener relies on that trailing position being equal to MenuActionItems.size().
	 */
	ArrayList<HashMap<String, Object>> actionItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Kept so setLoggedMenu and setUnLoggedMenu can rebuild the menu after login changes; while it
	 * is null both methods do nothing.
	 */
	private Menu mMenu;
	/**
	 * Built during field initialisation on the UI thread, so runnables posted from worker threads
	 * through it touch views safely.
	 */
	private Handler mHandler = new Handler();

	/**
	 * MD5 hex of the Wi-Fi MAC address joined with the telephony device ID, set in onCreate before
	 * loadContent sends it as the push token.
	 */
	public static String TSID;

	/**
	 * Runs on a worker thread started by onCreate, by a retry or by REQUEST_ZIDMANAGE; every view
	 * change inside it is posted to loadHandler or mHandler.
	 */
	private Runnable loadContent = new Runnable() {
		public void run() {
			try {
				loadHandler.post(new Runnable() {
					public void run() {
						((TextView) findViewById(R.id.launchtxt))
								.setText("正在连接服务器...");
					}
				});

				// The "login" preferences file holds loginstr, username, password, bgnotification
				// and the notice keys NotifyLastID and NotifyLastCheckDate.
				SharedPreferences preferences = getSharedPreferences("login",
						MODE_PRIVATE);

				// Setting URLParam.LoginStr before branching means every later request in this run
				// carries the stored login, or an empty string when none is stored.
				String loginstr = preferences.getString("loginstr", "");
				URLParam.LoginStr = loginstr;

				// Four cases: a stored login on first load marks the user logged in; no login with
				// an empty AutoReg resource asks the user; no login with AutoReg set registers
				// silently; otherwise the stored login is simply kept.
				if (!loginstr.equals("") && !loggedin) {
					loggedin = true;
					URLParam.LoginStr = loginstr;
				} else if (loginstr.equals("")
						&& getString(R.string.AutoReg).equals("")) {
					// The dialog does not block this thread, so loading goes on behind it; the
					// login and registration results come back through onActivityResult under
					// REQUEST_LOGIN.
					loadHandler.post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(main.this)
									.setIcon(R.drawable.icon32x32)
									.setTitle("提示")
									.setMessage(getString(R.string.FirstStr))
									.setPositiveButton(
											"登录",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Intent openLoginActivity = new Intent();
													openLoginActivity
															.setClass(
																	main.this,
																	LoginActivity.class);
													startActivityForResult(
															openLoginActivity,
															REQUEST_LOGIN);
												}
											})
									.setNeutralButton(
											"手动注册",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Intent openregActivity = new Intent();
													openregActivity
															.setClass(
																	main.this,
																	RegActivity.class);
													startActivityForResult(
															openregActivity,
															REQUEST_LOGIN);
												}
											})
									.setNegativeButton(
											"自动注册",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													autoReg();
												}
											}).show();
						}
					});
				} else if (loginstr.equals("")
						&& !getString(R.string.AutoReg).equals("")) {
					// autoReg is posted because it shows dialogs and toasts and rebuilds the menu,
					// all of which must happen on the UI thread.
					loadHandler.post(new Runnable() {
						public void run() {
							autoReg();
						}
					});
				} else {
					URLParam.LoginStr = loginstr;
				}

				// The BackgroundNotification resource value "1" turns on background push; the flag
				// is copied into the "login" preferences each time the load runs.
				Boolean bgnotify = getString(R.string.BackgroundNotification)
						.equals("1");
				Editor ePrefs = preferences.edit();
				ePrefs.putBoolean("bgnotification", bgnotify);
				ePrefs.commit();

				// At most one service is started, chosen by PushType "http" or "socket", and only
				// when it is not already in the running-services list; any other PushType starts
				// none.
				if (loggedin && bgnotify) {
					if (getString(R.string.PushType).equals("http")
							&& !isServiceRunning(main.this,
									CheckNewService.class.getName())) {
						startService(new Intent(main.this,
								CheckNewService.class));
					}
					if (getString(R.string.PushType).equals("socket")
							&& !isServiceRunning(main.this,
									TuisongService.class.getName())) {
						startService(new Intent(main.this,
								TuisongService.class));
					}
				}

				// Holds a copy of the failure message for the retry dialog, since the runnable
				// posted from the catch block needs a final variable.
				final Exception ex;
				try {
				// Dates are compared as yyyy-MM-dd strings, so the notice check runs at most once
				// per calendar day once the date has been stamped below.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currdate = sdf.format(new Date());
				if (!preferences.getString("NotifyLastCheckDate", "").equals(
						currdate)) {
					// Utility.Notify gets the last acknowledged notice ID, and only the first
					// returned item is shown; an empty list shows nothing.
					String lastid = preferences.getString("NotifyLastID", "");
					Model.NotifyInfo noteinfo = Utility
							.Notify(main.this, lastid);

					if (noteinfo.NotifyItems.size() > 0) {
						String negstring;
						final String msg = noteinfo.NotifyItems.get(0).NotifyTxt;
						final String DownURL = noteinfo.NotifyItems.get(0).DownURL;
						final String LastID = String
								.valueOf(noteinfo.NotifyItems.get(0).NotifyID);

						String posstring;
						// An empty DownURL means a plain notice with dismiss and remind-later
						// buttons; a non-empty one turns the dialog into an update prompt.
						if (DownURL.equals("")) {
							posstring = "不再提醒";
							negstring = "下次提醒";
						} else {
							posstring = "更新软件";
							negstring = "下次通知";
						}

						mHandler.post(new Runnable() {
							public void run() {
								new AlertDialog.Builder(main.this)
										.setIcon(R.drawable.icon32x32)
										.setTitle("通知").setMessage(msg)
										.setPositiveButton(posstring,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// Only the positive button advances NotifyLastID, so
														// a notice dismissed with the negative button comes
														// back on the next day's check.
														SharedPreferences preferences = getSharedPreferences(
																"login",
																MODE_PRIVATE);
														Editor ePrefs = preferences
																.edit();
														ePrefs.putString(
																"NotifyLastID",
																LastID);
														ePrefs.putString(
																"NotifyLastCheckDate",
																currdate);
														ePrefs.commit();

														// Hands the download link to whatever app handles a
														// VIEW intent, usually the browser.
														if (!DownURL
																.equals("")) {
															Intent intent = new Intent(
																	"android.intent.action.VIEW",
																	Uri.parse(DownURL));
															startActivity(intent);
														}
													}
												})
										.setNegativeButton(
												negstring,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
													}
												}).show();
							}
						});
					}
				}

				// The date is stamped whether or not a notice was found, but only if Notify
				// returned, because an exception jumps straight to the catch below.
				ePrefs = preferences.edit();
				ePrefs.putString("NotifyLastCheckDate", currdate);
				ePrefs.commit();

					// Fetches the channel list, passing the screen width from Func.GetScreenWidth;
					// everything after this reads zidlist.
					zidlist = Content.ZIDList(main.this, 0,
							Func.GetScreenWidth(main.this), false);

					// A launch from a notification carries a serialised Model.Tuisong under
					// "push"; ZhuiType 1 opens one action item and 2 opens a channel, while any
					// other type is ignored.
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						Model.Tuisong tuisong = (Model.Tuisong) bundle
								.getSerializable("push");
						if (tuisong != null) {
							if (tuisong.ZhuiType == 1) {
								final Model.ActionItem ai = Content.PushID2ActionItem(
										main.this, true, tuisong.ZhuiID).ActionItem;

								if (ai != null) {
									loadHandler.post(new Runnable() {
										public void run() {
											ActionHandle.GetOpenIntent(main.this,
													ai);
										}
									});
								}
							} else if (tuisong.ZhuiType == 2) {
								// Resolves the channel's action items on this worker thread; the
								// activity is started only from the posted runnable on the UI
								// thread.
								final Model.ZIDInfo zidinfo = Content.ZIDActionItems(
										main.this, tuisong.ZhuiID, true, false);

								if (zidinfo != null && zidinfo.ActionItems != null
										&& zidinfo.ActionItems.size() > 0) {
									loadHandler.post(new Runnable() {
										public void run() {
											// Same rule as the home grid: more than one item opens
											// the group screen, exactly one opens that item
											// directly.
											if (zidinfo.ActionItems.size() > 1) {
												Intent intent = new Intent(
														main.this,
														ContentActivityGroup.class);
												// Only the items and the name are copied into a
												// fresh ZIDInfo before it is put in the intent.
												Model.ZIDInfo groupinfo = new Model.ZIDInfo();
												groupinfo.ActionItems = zidinfo.ActionItems;
												groupinfo.ZName = zidinfo.ZName;
												intent.putExtra("zidinfo", groupinfo);
												startActivity(intent);
											} else if (zidinfo.ActionItems.size() == 1) {
												ActionHandle.GetOpenIntent(
														main.this,
														zidinfo.ActionItems.get(0));
											}
										}
									});
								}
							}
						}
					}
					// The "_preferences" file holds the flags hasSend, TSID and quickicon, read
					// through SPUtil.
					SharedPreferences sprefs = getBaseContext()
							.getSharedPreferences(
									"cn.ralrotra.client664809_preferences", MODE_PRIVATE);
					SPUtil sputils = new SPUtil(sprefs);
					try {
						// The token is resent when it was never sent or when TSID changed since
						// the last send, and only for socket push; a failure is caught here so
						// loading still continues, and the flags are set only after SendToken
						// returns.
						if ((!sputils.getBoolean("hasSend") || !sputils.getString(
								"TSID").equals(TSID))
								&& getString(R.string.PushType).equals("socket")) {
							Content.SendToken(main.this, TSID);
							sputils.setString("TSID", TSID);
							sputils.setBoolean("hasSend", true);
						}
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}

					// Like the first start, only for a logged-in user with bgnotify on.
					if (loggedin && bgnotify && getString(R.string.PushType).equals("http")
							&& !isServiceRunning(main.this,
									CheckNewService.class.getName())) {
						startService(new Intent(main.this, CheckNewService.class));
					}
					if (loggedin && bgnotify && getString(R.string.PushType).equals("socket")
							&& !isServiceRunning(main.this,
									TuisongService.class.getName())) {
						startService(new Intent(main.this, TuisongService.class));
					}

					if (zidlist.webMode != null) {
						switch (zidlist.webMode.WebMode) {
						case 1:
							Intent htmlmode = new Intent(main.this,
									HtmlModeActivity.class);
							htmlmode.putExtra("WebModeInfo", zidlist.webMode);
							startActivity(htmlmode);
							finish();
							return;

						case 2:
							Intent phonegap = new Intent(main.this, PhoneGap.class);
							phonegap.putExtra("WebModeInfo", zidlist.webMode);
							phonegap.putExtra("url", "file:///android_asset/www/"
									+ zidlist.webMode.URI);
							startActivity(phonegap);
							finish();
							return;
						}
					}

				// Publishes the channel list through URLParam before the bottom bar and icons are
				// built.
				URLParam.ZIDInfos = zidlist.ZIDInfos;
				// Builds the bottom bar maps on this worker thread, which may include network
				// downloads of icons.
				addActionItems(zidlist);

				int size = zidlist.ZIDInfos.size();

				// Icons are built only for the native grid or list; when OrgHTML is set the
				// WebView shows the home page instead.
				if (zidlist.OrgHTML.equals("")) {
					lstImageItem.clear();

					final DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// Each map is added before it is filled, so lstImageItem index i always
					// matches ZIDInfos index i.
					for (int i = 0; i < size; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						lstImageItem.add(map);

						String title = zidlist.ZIDInfos.get(i).ZName;
						String comment = zidlist.ZIDInfos.get(i).ZComment;

						// A bundled drawable named after the ZID wins, for example ZID 12 looks up
						// icon12_64x64; getIdentifier returns 0 when none exists, which sends the
						// icon down the remote path.
						int rid = getResources().getIdentifier(
								"icon" + zidlist.ZIDInfos.get(i).ZID
										+ "_64x64", "drawable", getPackageName());
						if (rid == 0) {
							// The "{0}" placeholder in the URL is replaced by a size chosen by
							// exact density match, for example density 1.5 gives 96x96, and any
							// unlisted density such as 3.0 falls back to 64x64.
							String imgurl = zidlist.ZIDInfos.get(i).ZIMG;

							// pick the icon size matching the screen density
							if (dm.density == 0.75) {
								imgurl = imgurl.replace("{0}", "48x48");
							} else if (dm.density == 1) {
								imgurl = imgurl.replace("{0}", "64x64");
							} else if (dm.density == 1.5) {
								imgurl = imgurl.replace("{0}", "96x96");
							} else if (dm.density == 2) {
								imgurl = imgurl.replace("{0}", "128x128");
							} else {
								imgurl = imgurl.replace("{0}", "64x64");
							}

							// The cache file name joins ImgVer with the MD5 of the resolved URL,
							// so a new image version or a different density size maps to a
							// different file.
							String iconname = "ZHUI_ICONCACHE_"
									+ zidlist.ZIDInfos.get(i).ImgVer + "_"
									+ Func.EncodeMD5Hex(imgurl) + ".png";

							// Icons already cached in the app's private files directory are
							// decoded from disk instead of being downloaded.
							if (getFileStreamPath(iconname).exists()) {
								map.put("ItemImage",
										BitmapFactory
												.decodeFile(getFileStreamPath(
														iconname)
														.getAbsolutePath()));
								map.put("ItemText", title);
								map.put("ItemComment", comment);
							} else {
								// The splash text names the icon being fetched so the user sees
								// progress during slow downloads.
								loadHandler.post(new Runnable() {
									public void run() {
										((TextView) findViewById(R.id.launchtxt))
												.setText("加载图标\"" + title + "\"...");
									}
								});
								// Downloads the icon and shows it right away, then writes it as
								// PNG for the next launch; PNG is lossless, so the quality value
								// 90 has no effect.
								Bitmap img = WebIF.ImageShow(imgurl);
								map.put("ItemImage", img);
								map.put("ItemText", title);
								map.put("ItemComment", comment);
								FileOutputStream stream = openFileOutput(
										iconname, MODE_PRIVATE);
								// The stream is closed even when compress throws; the exception
								// still reaches the catch below and aborts the load.
								try {
									img.compress(CompressFormat.PNG, 90, stream);
								} finally {
									stream.close();
								}
							}
						} else {
							map.put("ItemImage",
									BitmapFactory.decodeResource(getResources(),
											rid));
							map.put("ItemText", title);
							map.put("ItemComment", comment);
						}
					}
				}
				} catch (Exception e) {
					// Any failure from the notice check through the icon loop shows a dialog:
					// retry reruns loadContent on a new thread, and close finishes the activity.
					// The return skips the view binding.
					e.printStackTrace();
					ex = new Exception(e.getMessage());

					loadHandler.post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(main.this)
									.setIcon(R.drawable.icon32x32)
									.setTitle("提示")
									.setMessage(ex.getMessage())
									.setPositiveButton(
											"重试",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													new Thread(loadContent)
															.start();
												}
											})
									.setNegativeButton(
											"关闭程序",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													finish();
												}
											}).show();
						}
					});

					return;
				}

				// All adapter and visibility work is posted to the UI thread, after the worker has
				// filled lstImageItem and actionItems.
				loadHandler.post(new Runnable() {
					public void run() {
						Boolean loadHTML = false;

						if (!zidlist.OrgHTML.equals("")) {
							loadHandler.post(new Runnable() {
								public void run() {
									((TextView) findViewById(R.id.launchtxt))
											.setText("正在载入动态首页...");
								}
							});

							// The API base URL makes relative links and resources in OrgHTML
							// resolve against the server; the splash is hidden later by
							// onPageFinished, not here.
							webView.loadDataWithBaseURL(
									URLParam.APIURL(main.this, ""),
									zidlist.OrgHTML, "text/html", "utf-8", "");
							loadHTML = true;
						} else if (zidlist.UIControl == 0) {
							// UIControl 0 gives an icon grid with image and text; any other value
							// gives a list that also shows the comment.
							SimpleAdapter saImageItems = new SimpleAdapter(
									main.this, lstImageItem,
									R.layout.griditem,
									new String[] { "ItemImage", "ItemText" },
									new int[] { R.id.ItemImage, R.id.ItemText });

							listview.setVisibility(View.GONE);
							gridview.setVisibility(View.VISIBLE);
							gridview.setAdapter(saImageItems);
							gridview.setOnItemClickListener(new ItemClickListener());
						} else {
							SimpleAdapter saImageItems = new SimpleAdapter(
									main.this, lstImageItem,
									R.layout.mainlistitem, new String[] {
											"ItemImage", "ItemText",
											"ItemComment" }, new int[] {
											R.id.listicon, R.id.title,
											R.id.summary });

							gridview.setVisibility(View.GONE);
							listview.setVisibility(View.VISIBLE);
							listview.setAdapter(saImageItems);
							listview.setOnItemClickListener(new ItemClickListener());
						}

						if (actionItems.size() > 0) {
							// One column per bottom item, so the whole bar is a single row.
							bottomgrid.setNumColumns(actionItems.size());
							int bottomwidth = getWindowManager()
									.getDefaultDisplay().getWidth()
									/ actionItems.size();

							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							int columnwidth = bottomwidth - 20;
							// The width bands decide the final column width: up to 320 px wide
							// gives 60, up to 480 gives (width-40)/4, for example 480 gives 110,
							// and anything wider gives 120.
							if (dm.widthPixels <= 320) {
								columnwidth = 60;
							} else if (dm.widthPixels <= 480) {
								columnwidth = (dm.widthPixels - 40) / 4;
							} else {
								columnwidth = 120;
							}
							bottomgrid.setColumnWidth(columnwidth);

							SimpleAdapter saImageItems = new SimpleAdapter(
									main.this, actionItems,
									R.layout.bottom_griditem_img, new String[] {
											"ItemImage", "ItemText" },
									new int[] { R.id.ItemImage, R.id.ItemText });
							bottomgrid.setAdapter(saImageItems);
							bottomgrid.setOnItemClickListener(new ItemClickListener());
						} else {
							// With no bottom items the bar is hidden entirely.
							bottomgrid.setVisibility(View.GONE);
						}

						// The native home screen is revealed here; in HTML mode the WebViewClient
						// does it once the page finishes.
						if (!loadHTML) {
							findViewById(R.id.mainlayout).setBackgroundResource(
									R.drawable.mainbg);
							findViewById(R.id.splash).setVisibility(View.GONE);
							findViewById(R.id.footerList).setVisibility(
									View.VISIBLE);
							findViewById(R.id.catall).setVisibility(
									View.VISIBLE);
						}

						// From here the options menu can be built.
						loaded = true;
					}
				});
			} catch (Exception e) {
				// Failures outside the inner try, such as preference access, only replace the
				// splash text with the error message, with no retry offered.
				loadHandler.post(new Runnable() {
					public void run() {
						((TextView) findViewById(R.id.launchtxt)).setText(e
								.getMessage());
					}
				});
			}
		}
	};
	/**
	 * Created at field initialisation on the UI thread; it is declared after loadContent, but the
	 * runnable only reads it when run, after construction.
	 */
	private Handler loadHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the application object, whose exit() is called when the user confirms
		// quitting.
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.main);

		// The RELOAD extra forces a fresh loadContent run even when data is already held.
		boolean reload = false, gohome = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			reload = bundle.getBoolean("RELOAD", false);
			gohome = bundle.getBoolean("GOHOME", false);
		}

		// TSID is recomputed on every create, before any loadContent thread can read it for the
		// token step.
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		TSID = Func
				.EncodeMD5Hex(info.getMacAddress() + tm.getDeviceId());

		SharedPreferences sprefs = getBaseContext().getSharedPreferences(
				"cn.ralrotra.client664809_preferences", MODE_PRIVATE);
		SPUtil sputils = new SPUtil(sprefs);

		listview = (ListView) findViewById(R.id.catalist);
		gridview = (GridView) findViewById(R.id.gridview);
		webView = (WebView) findViewById(R.id.contentwebview);

		// JavaScript on, zoom and extra windows off, and saved form data and passwords disabled;
		// LOAD_CACHE_ELSE_NETWORK serves cached pages when present.
		webView.setBackgroundColor(getResources().getColor(R.color.contentbg));
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setInitialScale(100);

		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		// Network images stay blocked until onPageFinished unblocks them, so the page text appears
		// first.
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);

		webView.requestFocusFromTouch();
		webView.requestFocus(View.FOCUS_DOWN);
		// Asking for focus on touch down and up lets form fields inside the page get keyboard
		// input; returning false leaves the event to the WebView.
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

		// Downloads are not handled in the WebView; after confirmation the URL is handed to an
		// external VIEW handler.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				new AlertDialog.Builder(main.this)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开手机浏览器下载目标文件？")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent(
												"android.intent.action.VIEW");
										intent.setData(Uri.parse(url));
										startActivity(intent);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			// On the first finished page this reveals the home screen, unblocks images and marks
			// the load done; it also syncs cookies and reports the URL through
			// Func.SendNetCallBack.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				view.getSettings().setBlockNetworkImage(false);
				view.getSettings().setLoadsImagesAutomatically(true);
				view.setVisibility(View.VISIBLE);

				findViewById(R.id.splash).setVisibility(View.GONE);
				findViewById(R.id.logoview).setVisibility(View.GONE);

				findViewById(R.id.footerList).setVisibility(View.VISIBLE);
				findViewById(R.id.catall).setVisibility(View.VISIBLE);

				loaded = true;

				CookieSyncManager.getInstance().sync();
				new Func.SendNetCallBack(main.this, url, 0).execute();
			}

			// Returning true tells the WebView the URL was handled here and must not be loaded;
			// only a plain link that WebLinkAction flags as IsOrgURL returns false and loads in
			// place.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebActionHandle.WebActionInfo wai = WebActionHandle
						.WebLinkAction(main.this, url);
				// PlusParam is an index into MenuActionItems, for example "2" with three items
				// opens the third; a larger index does nothing, and a non-numeric one makes
				// parseInt throw.
				if (wai.webActionType == WebActionHandle.WebActionType.ACTION) {
					if (zidlist.MenuActionItems.size() > Integer
							.parseInt(wai.PlusParam)) {
						Model.ActionItem ai = zidlist.MenuActionItems
								.get(Integer.parseInt(wai.PlusParam));
						ActionHandle.GetOpenIntent(main.this, ai);
					}
				} else if (wai.webActionType == WebActionHandle.WebActionType.ACTIONGROUP) {
					// For a group link PlusParam is a ZID, matched against every channel in the
					// list.
					int zid = Integer.parseInt(wai.PlusParam);
					boolean matched = false;

					for (int i = 0; i < zidlist.ZIDInfos.size(); i++) {
						if (zidlist.ZIDInfos.get(i).ZID == zid) {
							if (zidlist.ZIDInfos.get(i).ActionItems.size() > 1) {
								Intent intent = new Intent(main.this,
										ContentActivityGroup.class);
								intent.putExtra("zidinfo",
										zidlist.ZIDInfos.get(i));
								startActivity(intent);
								matched = true;
							} else if (zidlist.ZIDInfos.get(i).ActionItems
									.size() == 1) {
								ActionHandle.GetOpenIntent(main.this,
										zidlist.ZIDInfos.get(i).ActionItems
												.get(0));
							}
							// matched is set for any matching ZID, even one with no action items,
							// so the fallback below runs only when no ZID matched at all.
							matched = true;
						}
					}

					// With no matching channel, the ZID is passed back to WebLinkAction as
					// "actionitems:<zid>", for example "actionitems:5"; its result is not used.
					if (!matched) {
						WebActionHandle.WebLinkAction(main.this,
								"actionitems:" + zid);
					}
				} else {
					if (wai.IsOrgURL) {
						super.shouldOverrideUrlLoading(view, url);
						return false;
					}
				}

				return true;
			}
		});

		// Main grid column width by screen width: under 320 px gives 50, exactly 320 gives 70, up
		// to 480 gives (width-40)/4, for example 480 gives 110, and wider gives 120.
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		int gridwidth = display.widthPixels - 40;
		if (gridwidth == 0)
			gridwidth = 280;

		if (display.widthPixels < 320) {
			gridview.setColumnWidth(50);
		} else if (display.widthPixels <= 320) {
			gridview.setColumnWidth(70);
		} else if (display.widthPixels <= 480) {
			gridview.setColumnWidth(gridwidth / 4);
		} else {
			gridview.setColumnWidth(120);
		}

		bottomgrid = (GridView) findViewById(R.id.BottomBar);

		// The home-screen shortcut is requested only once, tracked by the quickicon flag.
		if (!sputils.getBoolean("quickicon")) {
			addShortcut();
			sputils.setBoolean("quickicon", true);
		}

		// A reload, an unfinished load or missing data starts the worker; only when loaded is true
		// and zidlist is already set does the else branch rebind.
		if (reload || !loaded || zidlist == null) {
			loaded = false;
			if (reload) {
				new Thread(loadContent).start();
			} else {
				// Without RELOAD the load is also skipped when the activity is restored from saved
				// state with a non-empty channel list.
				if (savedInstanceState == null || zidlist == null
						|| zidlist.ZIDInfos.size() == 0)
					new Thread(loadContent).start();
			}
		} else {
			// Rebuilds the bottom bar and the home view from the maps already held, with the same
			// width bands and layout choice as loadContent's UI step.
			bottomgrid.setNumColumns(actionItems.size());
			int bottomwidth = getWindowManager().getDefaultDisplay().getWidth()
					/ actionItems.size();
			int columnwidthbottom = bottomwidth - 20;
			if (display.widthPixels <= 320) {
				columnwidthbottom = 60;
			} else if (display.widthPixels <= 480) {
				columnwidthbottom = gridwidth / 4;
			} else {
				columnwidthbottom = 120;
			}
			bottomgrid.setColumnWidth(columnwidthbottom);

			SimpleAdapter saImageItems = new SimpleAdapter(main.this,
					actionItems, R.layout.bottom_griditem_img, new String[] {
							"ItemImage", "ItemText" }, new int[] {
							R.id.ItemImage, R.id.ItemText });
			bottomgrid.setAdapter(saImageItems);
			bottomgrid.setOnItemClickListener(new ItemClickListener());

			Boolean htmlshow = false;

			// Same three-way choice as the loader: HTML page, icon grid for UIControl 0, or list
			// otherwise.
			if (!zidlist.OrgHTML.equals("")) {
				((TextView) findViewById(R.id.launchtxt)).setText("正在载入动态首页...");
				webView.loadDataWithBaseURL(URLParam.APIURL(this, ""),
						zidlist.OrgHTML, "text/html", "utf-8", "");
				htmlshow = true;
			} else if (zidlist.UIControl == 0) {
				SimpleAdapter saImageItems2 = new SimpleAdapter(main.this,
						lstImageItem, R.layout.griditem, new String[] {
								"ItemImage", "ItemText" }, new int[] {
								R.id.ItemImage, R.id.ItemText });
				listview.setVisibility(View.GONE);
				gridview.setVisibility(View.VISIBLE);
				gridview.setAdapter(saImageItems2);
				gridview.setOnItemClickListener(new ItemClickListener());
			} else {
				SimpleAdapter saImageItems2 = new SimpleAdapter(main.this,
						lstImageItem, R.layout.mainlistitem, new String[] {
								"ItemImage", "ItemText", "ItemComment" },
						new int[] { R.id.listicon, R.id.title, R.id.summary });
				gridview.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				listview.setAdapter(saImageItems2);
				listview.setOnItemClickListener(new ItemClickListener());
			}

			if (!htmlshow) {
				findViewById(R.id.mainlayout).setBackgroundResource(
						R.drawable.mainbg);
				findViewById(R.id.splash).setVisibility(View.GONE);
				findViewById(R.id.footerList).setVisibility(View.VISIBLE);
				findViewById(R.id.catall).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One listener serves the bottom bar, the grid and the list, told apart by the parent view.
	 */
	class ItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent == bottomgrid) {
				// The position one past the last menu item is the "more" entry added by
				// addActionItems; for example with four items, position 4 opens MoreURL as
				// ActionType 10 with ZID 0.
				if (position == zidlist.MenuActionItems.size()) {
					Model.ActionItem ai = new Model.ActionItem();
					ai.ZID = 0;
					ai.ActionType = 10;
					ai.UIBack = true;
					ai.SourceID = zidlist.MoreURL;
					ActionHandle.GetOpenIntent(main.this, ai);
				} else {
					ActionHandle.GetOpenIntent(main.this,
							zidlist.MenuActionItems.get(position));
				}
			} else {
				// Grid and list positions index ZIDInfos: a channel with several items opens the
				// group screen, one item opens directly, and none does nothing.
				if (zidlist.ZIDInfos.size() > position) {
					if (zidlist.ZIDInfos.get(position).ActionItems.size() > 1) {
						Intent intent = new Intent(main.this,
								ContentActivityGroup.class);
						intent.putExtra("zidinfo", zidlist.ZIDInfos.get(position));
						startActivity(intent);
					} else if (zidlist.ZIDInfos.get(position).ActionItems.size() == 1) {
						ActionHandle.GetOpenIntent(main.this,
								zidlist.ZIDInfos.get(position).ActionItems.get(0));
					}
				}
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Before loading finishes nothing is added and mMenu stays unset, so later calls to
		// setLoggedMenu or setUnLoggedMenu have nothing to rebuild.
		if (loaded) {
			super.onCreateOptionsMenu(menu);
			mMenu = menu;

			if (loggedin) {
				setLoggedMenu();
			} else {
				setUnLoggedMenu();
			}
		}

		// Always returns true, so the menu is shown even when it is still empty.
		return true;
	}

	@Override
	protected void onResume() {
		// Analytics sessions start here and stop in onPause, only when the AnalyticsType resource
		// is "1".
		super.onResume();

		if (getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStartSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStopSession(this);
	}

	/**
	 * Asks the launcher through a broadcast to add a home-screen shortcut named after the app,
	 * with duplicates disallowed.
	 */
	private void addShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);

		ComponentName comp = new ComponentName(this.getPackageName(), "."
				+ this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
				Intent.ACTION_MAIN).setComponent(comp));

		// The second putExtra uses the same key, so it replaces the first intent, and the shortcut
		// launches this class directly.
		Intent shortcutIntent = new Intent(this, main.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				ShortcutIconResource.fromContext(this, R.drawable.icon));

		sendBroadcast(shortcut);
	}

	/**
	 * Clears group 0 and adds the logged-in items; the channel list's Hide flags decide which
	 * optional items appear.
	 */
	void setLoggedMenu() {
		if (mMenu != null) {
			mMenu.removeGroup(0);

			// The menu "more" item appears only when no bottom bar exists, since the bar otherwise
			// holds its own "more" entry, and only when it is not hidden and MoreURL is set.
			if (!zidlist.HideMore && zidlist.MenuActionItems.size() == 0
					&& !zidlist.MoreURL.equals("")) {
				mMenu.add(0, 7, 0, "更多频道").setIcon(R.drawable.main_icon_more)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem menuItem) {
										Model.ActionItem ai = new Model.ActionItem();
										ai.ZID = 0;
										ai.ActionType = 10;
										ai.SourceID = zidlist.MoreURL;
										ai.UIBack = true;
										ActionHandle.GetOpenIntent(main.this,
												ai);
										return true;
									}
								});
			}

			// The CListActivity entries differ only by ActionID: 0, 400 and 700.
			if (!zidlist.HideNew) {
				mMenu.add(0, 1, 0, getString(R.string.dznewlistname))
						.setIcon(android.R.drawable.ic_menu_more)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem menuItem) {
										Intent intent = new Intent(main.this,
												CListActivity.class);
										Model.ActionItem ai = new Model.ActionItem();
										ai.ZID = 0;
										ai.ActionID = 0;
										intent.putExtra("ActionItem", ai);
										startActivity(intent);
										return true;
									}
								});
			}

			if (!zidlist.HideDZ) {
				mMenu.add(0, 2, 0, getString(R.string.dzmanagename))
						.setIcon(android.R.drawable.ic_menu_manage)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem menuItem) {
										Intent intent = new Intent(main.this,
												CListActivity.class);
										Model.ActionItem ai = new Model.ActionItem();
										ai.ZID = 0;
										ai.ActionID = 400;
										intent.putExtra("ActionItem", ai);
										startActivity(intent);

										// Returning false from a menu click listener lets the
										// normal menu handling go on after the activity is
										// started; the entries that return true stop it.
										return false;
									}
								});
			}

			mMenu.add(0, 9, 0, "条码扫描")
					.setIcon(android.R.drawable.ic_menu_camera)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									Intent openCameraIntent = new Intent(
											main.this, CaptureActivity.class);
									startActivity(openCameraIntent);
									return true;
								}
							});

			if (!zidlist.HideOption) {
				mMenu.add(0, 3, 0, "绑定通知")
						.setIcon(android.R.drawable.ic_menu_preferences)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem menuItem) {
										Intent intent = new Intent(main.this,
												CListActivity.class);
										Model.ActionItem ai = new Model.ActionItem();
										ai.ZID = 0;
										ai.ActionID = 700;
										intent.putExtra("ActionItem", ai);
										startActivity(intent);

										return false;
									}
								});
			}

			mMenu.add(0, 4, 0, "通知设置")
					.setIcon(android.R.drawable.ic_menu_agenda)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									Intent intent = new Intent(main.this,
											LocalSettingsActivity.class);
									startActivity(intent);

									return false;
								}
							});

			if (!zidlist.HideAccount) {
				mMenu.add(0, 5, 0, "追信账户")
						.setIcon(android.R.drawable.ic_menu_info_details)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem menuItem) {
										startActivityForResult(
												new Intent(main.this,
														ManageAccountActivity.class),
												REQUEST_LOGIN);
										return true;
									}
								});
			}

			mMenu.add(0, 6, 0, "软件信息")
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(
										MenuItem menuItem) {
									new AlertDialog.Builder(main.this)
											.setIcon(R.drawable.icon32x32)
											.setTitle("版本信息")
											.setMessage(
													"当前版本："
															+ getString(R.string.softversionshow)
															+ "\n发布时间："
															+ getString(R.string.softupdatetime)
															+ "\n网站地址："
															+ getString(R.string.WebSite)
															+ "\n软件开发："
															+ getString(R.string.DevelopName)
															+ "\n版权所有："
															+ getString(R.string.CopyRight))
											.setNegativeButton(
													"确认",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													})
											.setPositiveButton(
													"分享软件",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															// The share link is built from the SCID string
															// resource and passed with the app name to the share
															// dialog.
															String url = "http://apps.example/m/s"
																	+ getString(R.string.SCID)
																	+ ".aspx";
															String appname = getString(R.string.app_name);

															ActionHandle.GetShareSoftDialog(
																	main.this,
																	appname, url);
														}
													}).show();

									return true;
								}
							});

			mMenu.add(0, 8, 0, "软件更新")
					.setIcon(android.R.drawable.ic_menu_manage)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									// The update check runs on its own thread; its dialog and
									// toasts are posted through mHandler because they touch the
									// UI.
									Runnable checkUpdate = new Runnable() {
										public void run() {
											try {
												final Model.UpdateInfo updateinfo = Utility
														.Update(main.this);

												// A false Status shows ReturnCode as a toast, which
												// covers both the no-update and the error replies.
												if (updateinfo.Status.Status) {
													final String msg = "当前版本："
															+ getString(R.string.softversionshow)
															+ "\n最新版本："
															+ updateinfo.VersionName
															+ "\n更新信息："
															+ updateinfo.Comment;
													final String DownURL = updateinfo.DownURL;

													mHandler.post(new Runnable() {
														public void run() {
															new AlertDialog.Builder(
																	main.this)
																	.setIcon(
																			R.drawable.icon32x32)
																	.setTitle(
																			"软件更新")
																	.setMessage(
																			msg)
																	.setPositiveButton(
																			"确认更新",
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int whichButton) {
																					Intent intent = new Intent(
																							"android.intent.action.VIEW",
																							Uri.parse(DownURL));
																					startActivity(intent);
																				}
																			})
																	.setNegativeButton(
																			"暂不更新",
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int whichButton) {
																				}
																			})
																	.show();
														}
													});
												} else {
													mHandler.post(new Runnable() {
														public void run() {
															Toast.makeText(
																	main.this,
																	updateinfo.Status.ReturnCode,
																	Toast.LENGTH_LONG)
																	.show();

														}
													});
												}
											} catch (Exception ex) {
												mHandler.post(new Runnable() {
													public void run() {
														Toast.makeText(
																main.this,
																ex.getMessage(),
																Toast.LENGTH_LONG)
																.show();

													}
												});
											}
										}
									};
									new Thread(checkUpdate).start();

									return true;
								}
							});
		}
	}

	/**
	 * Rebuilds group 0 with login, register and auto-register; the first two report back through
	 * onActivityResult under REQUEST_LOGIN.
	 */
	void setUnLoggedMenu() {
		if (mMenu != null) {
			mMenu.removeGroup(0);

			mMenu.add(0, 1, 0, "登录")
					.setIcon(android.R.drawable.ic_menu_upload)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									Intent openLoginActivity = new Intent();
									openLoginActivity.setClass(main.this,
											LoginActivity.class);
									startActivityForResult(openLoginActivity,
											REQUEST_LOGIN);
									return true;
								}
							});

			mMenu.add(0, 2, 0, "注册")
					.setIcon(android.R.drawable.ic_menu_edit)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									Intent openregActivity = new Intent();
									openregActivity.setClass(main.this,
											RegActivity.class);
									startActivityForResult(openregActivity,
											REQUEST_LOGIN);
									return true;
								}
							});

			mMenu.add(0, 3, 0, "自动注册")
					.setIcon(android.R.drawable.ic_menu_agenda)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem menuItem) {
									autoReg();
									return true;
								}
							});
		}
	}

	/**
	 * Registers an account through User.UserAutoReg on the calling thread, which is the UI thread
	 * for both the menu call and loadContent's posted call.
	 */
	private void autoReg() {
		try {
			Model.AutoRegStatusInfo autoregstate = User
					.UserAutoReg(main.this);

			String msgstr = autoregstate.Status.ReturnCode;

			if (autoregstate.Status.Status) {
				URLParam.LoginStr = autoregstate.LoginStr;
				String password = autoregstate.PassWord;

				// The credentials dialog appears only when the AutoReg resource is empty, so the
				// silent start-up registration shows no dialog.
				if (getString(R.string.AutoReg).equals(""))
					new AlertDialog.Builder(main.this)
							.setIcon(R.drawable.icon32x32)
							.setTitle(msgstr)
							.setMessage(
									"自动注册：\n\n用户名："
											+ autoregstate.UserName + " 密码："
											+ password
											+ "\n\n您可在菜单-账户管理中修改或切换").show();

				// Saves the new login string and credentials so the next loadContent run finds
				// loginstr and skips registration.
				SharedPreferences preferences = getSharedPreferences("login",
						MODE_PRIVATE);

				Editor ePrefs = preferences.edit();
				ePrefs.putString("loginstr", autoregstate.LoginStr);
				ePrefs.putString("username", autoregstate.UserName);
				ePrefs.putString("password", password);
				ePrefs.commit();

				loggedin = true;
				setLoggedMenu();
			} else {
				Toast.makeText(main.this, msgstr, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Toast.makeText(main.this, ex.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Clears both the in-memory and the stored login string; the stored username and password are
	 * left in place.
	 */
	public void logout() {
		loggedin = false;

		URLParam.LoginStr = "";
		setUnLoggedMenu();

		SharedPreferences preferences = getSharedPreferences("login",
				MODE_PRIVATE);

		Editor ePrefs = preferences.edit();
		ePrefs.putString("loginstr", "");
		ePrefs.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_LOGIN:
			// RESULT_OK means a successful login or registration. RESULT_FIRST_USER is returned by the
			// account screen to signal a logout.
			if (resultCode == RESULT_OK) {
				// After login the push service for the PushType is started, using the
				// bgnotification preference with the resource value as default.
				loggedin = true;
				setLoggedMenu();

				SharedPreferences preferences = getSharedPreferences(
						"cn.ralrotra.client664809_preferences", MODE_PRIVATE);

				Boolean bgnotify = getString(R.string.BackgroundNotification)
						.equals("1");
				if (loggedin
						&& preferences.getBoolean("bgnotification", bgnotify)) {
					if (getString(R.string.PushType).equals("http")
							&& !isServiceRunning(main.this,
									CheckNewService.class.getName())) {
						startService(new Intent(main.this,
								CheckNewService.class));
					}
					if (getString(R.string.PushType).equals("socket")
							&& !isServiceRunning(main.this,
									TuisongService.class.getName())) {
						startService(new Intent(main.this,
								TuisongService.class));
					}
				}
			} else if (resultCode == RESULT_FIRST_USER) {
				logout();
				loggedin = false;
				setUnLoggedMenu();

				SharedPreferences preferences = getSharedPreferences(
						"cn.ralrotra.client664809_preferences", MODE_PRIVATE);

				Boolean bgnotify = getString(R.string.BackgroundNotification)
						.equals("1");
				if (loggedin
						&& preferences.getBoolean("bgnotification", bgnotify)) {
					if (getString(R.string.PushType).equals("http")
							&& !isServiceRunning(main.this,
									CheckNewService.class.getName())) {
						startService(new Intent(main.this,
								CheckNewService.class));
					}
					if (getString(R.string.PushType).equals("socket")
							&& !isServiceRunning(main.this,
									TuisongService.class.getName())) {
						startService(new Intent(main.this,
								TuisongService.class));
					}
				}
			}
			break;
		// A RESULT_OK from the channel manager resets the screen to the splash and reruns
		// loadContent to fetch the changed list.
		case REQUEST_ZIDMANAGE:
			if (resultCode == RESULT_OK) {
				loaded = false;
				findViewById(R.id.splash).setVisibility(View.VISIBLE);
				findViewById(R.id.footerList).setVisibility(View.GONE);
				findViewById(R.id.catall).setVisibility(View.GONE);
				new Thread(loadContent).start();
			}
			break;
		}
	}

	/**
	 * Reports whether a service with exactly this class name appears among at most 15 running
	 * services returned by ActivityManager; an empty list gives false.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = activityManager
				.getRunningServices(15);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps through the WebView's history; only when there is none does it
			// offer to quit.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			new AlertDialog.Builder(main.this)
					.setIcon(R.drawable.icon32x32)
					.setTitle("提示")
					.setMessage("您确认要退出程序？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming closes every registered activity through the
									// application object and then ends the process.
									setResult(RESULT_OK);
									MyApplication.mApp.exit();
									System.exit(0);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									setResult(RESULT_CANCELED);
								}
							}).show();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Returning false after the dialog is shown means the back key is not consumed, but the
		// dialog stays open.
		return false;
	}

	/**
	 * Rebuilds actionItems from MenuActionItems, using the same disk cache as the home icons, but
	 * the cache name comes only from the MD5 of the image URL, with no version part.
	 */
	void addActionItems(Model.ZIDList zidlist) {
		int size = zidlist.MenuActionItems.size();
		actionItems.clear();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The map is added before it is filled, so a failed icon still leaves a slot and
			// positions stay in step with MenuActionItems.
			actionItems.add(map);

			String title = zidlist.MenuActionItems.get(i).ActionName;
			String comment = zidlist.MenuActionItems.get(i).Description;
			String imgurl = zidlist.MenuActionItems.get(i).IMG;

			String iconname;
			iconname = "ZHUI_ICONCACHE_" + Func.EncodeMD5Hex(imgurl) + ".png";

			if (getFileStreamPath(iconname).exists()) {
				try {
					map.put("ItemImage",
							BitmapFactory.decodeFile(getFileStreamPath(iconname)
									.getAbsolutePath()));
					map.put("ItemText", title);
					map.put("ItemComment", comment);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// A failed download or write is caught per item, so one bad icon does not stop the
				// bar from being built.
				try {
					Bitmap img = WebIF.ImageShow(imgurl);
					map.put("ItemImage", img);
					map.put("ItemText", title);
					map.put("ItemComment", comment);
					FileOutputStream stream = openFileOutput(iconname, MODE_PRIVATE);
					try {
						img.compress(CompressFormat.PNG, 90, stream);
					} finally {
						stream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The "more" entry is appended last, and only when items exist and it is not hidden; with
		// no items the footer is hidden instead.
		if (!zidlist.HideMore && zidlist.MenuActionItems.size() > 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			actionItems.add(map);
			map.put("ItemImage",
					((BitmapDrawable) getResources().getDrawable(
							R.drawable.main_icon_more)).getBitmap());
			map.put("ItemText", "更多频道");
			map.put("ItemComment", "");
		} else if (zidlist.MenuActionItems.size() == 0) {
			// called on the loader thread: the view changes on the UI thread
			loadHandler.post(new Runnable() {
				public void run() {
					findViewById(R.id.footerList).setVisibility(View.GONE);
				}
			});
		}
	}
}
