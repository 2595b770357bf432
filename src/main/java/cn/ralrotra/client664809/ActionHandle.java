/*
 * Turns an ActionItem into navigation. GetIntent maps ActionType and UIControl to an Intent for an
 * in-app screen, another package's launcher activity, the dialer or a view URI, and the
 * GetOpenIntent overloads start that Intent. Items of ActionType 4 are handled differently: they
 * are submitted to the server on a worker thread through Action.Result. The returned items then
 * decide whether a choice dialog, a follow-up action or a status message is shown, and all of that
 * UI work is posted through the shared updateHandler. The share helpers run small AsyncTasks that
 * show a progress dialog while they build share text or fetch an item to open.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import cn.ralrotra.client664809.api.Action;
import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.FormFile;
import cn.ralrotra.client664809.api.Model.ActionItem;
import cn.ralrotra.client664809.api.Model.ActionResult;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class ActionHandle {
	/**
	 * Used as the entire flag set of intents that leave the app (IsInAppIntent false). Because
	 * setFlags replaces flags, any flags set earlier on those intents are lost.
	 */
	public static final int IS_OUT_INTENT = 10239;
	/**
	 * Request code passed to startActivityForResult for every non-submit navigation started from
	 * an Activity.
	 */
	public static final int ACTIVITY_RETURNCODE = 0xeb4a;
	/**
	 * Created when the class is first loaded, so it is bound to that thread's looper. The submit
	 * thread posts every dialog and follow-up navigation here rather than touching the UI itself.
	 */
	static Handler updateHandler = new Handler();
	/**
	 * Returns null for ActionType 16, for type 4 and for any type not listed here. It can also
	 * change the caller's item: the DynaID rewrite and the "{0}" substitution both write into it.
	 * The extra ActionParam is appended only in the cloned "ActionItem" extra, while the plain
	 * "ActionParam" extra keeps the item's original value.
	 */
	public static Intent GetIntent(Context context,ActionItem item,String ActionParam){
		Intent intent=null;
		boolean IsInAppIntent = true;
		
		//如果有动态页面跳转
		if(item.DynaID>0){
			// A positive DynaID overwrites the item so that it opens a content page whose SourceID
			// is the DynaID as text. For example, DynaID 57 becomes ActionType 2 with SourceID
			// "57", which ContentShowActivity shows.
			item.ActionType = 2;
			item.ActionID = 10;
			item.UIControl = 0;
			item.SourceID = "" + item.DynaID; 
			item.ZID = 0;
		}
		
		if (item.ActionType == 1) {
			IsInAppIntent = true;
			switch (item.UIControl) {
			case 1:
				intent = new Intent(context, CListGridActivity.class);
				break;
				case 2:
					intent = new Intent(context, CListGalleryActivity.class);
					break;
				case 3:
					intent = new Intent(context, CListGridImgTxtActivity.class);
					break;
				case 4:
					intent = new Intent(context, CListFullActivity.class);
					break;
				case 5:
					intent = new Intent(context, CListActivity.class);
					intent.putExtra("UIControl", item.UIControl);
					intent.putExtra("BIGICON", true);
					break;
				case 6:
					intent = new Intent(context, CListActivity.class);
					break;
				case 10:
					// The map list is used only when the showMap string resource is exactly "1".
					// The map screen also receives the item as a Serializable bundle extra; the
					// plain list receives only UIControl.
					if (context.getString(R.string.showMap).equals("1")){
						intent = new Intent(context, CListMapActivity.class);
						Bundle bundle=new Bundle();
						bundle.putSerializable("ActionItem",item);
					    intent.putExtras(bundle);
					}else{
						intent = new Intent(context, CListActivity.class);
						intent.putExtra("UIControl", item.UIControl);
					}
					
					break;
				default:
					intent = new Intent(context, CListActivity.class);
					intent.putExtra("UIControl", item.UIControl);
					break;
			}
		}else if (item.ActionType == 2) {
			IsInAppIntent = true;
			switch (item.UIControl) {
				case 0:
					intent = new Intent(context, ContentShowActivity.class);
					break;
				default:
					intent = new Intent(context, ContentShowActivity.class);
			}
		}else if (item.ActionType == 3) {
				IsInAppIntent = true;
				intent = new Intent(context, ActionActivity.class);
		}else if (item.ActionType == 15) {
			IsInAppIntent = true;
			intent = new Intent(context, PaylistActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("ActionItem",item);
		    intent.putExtras(bundle);
		}else if (item.ActionType == 16) {
			IsInAppIntent = false;
			intent = null;
		}else if (item.ActionType == 10) {
			IsInAppIntent = true;
			intent = new Intent(context, WebActivity.class);
			
			//path for url
			if (item.SourceID.indexOf("{0}")>=0){
				SharedPreferences loginStatus = context.getSharedPreferences(
						"login", Context.MODE_PRIVATE);
				String username = loginStatus.getString("username", "");
				item.SourceID = item.SourceID.replace("{0}", username);
			}
		}else if (item.ActionType == 14) {
			//检查安装
			IsInAppIntent = false;
			// ActionParam is expected to look like "&PackageID=<package>". Removing that prefix
			// leaves the package name, which is compared with the package of every launcher
			// activity, and the first match gives the class to start.
			String PackageID = item.ActionParam.replace("&PackageID="	,"");
			String ClassName = "";
			
			Intent it=new Intent(Intent.ACTION_MAIN,null);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			List resolves=context.getPackageManager().queryIntentActivities(it,0);
			for (int i = 0; i < resolves.size(); i++) {
				if (((ResolveInfo) resolves.get(i)).activityInfo.packageName.equals(PackageID)){
					ClassName = ((ResolveInfo) resolves.get(i)).activityInfo.name;
					break;		
				}
			}
			
			// If no installed launcher activity matches, an in-app content page is shown instead,
			// and it receives the item extras.
			if (ClassName.equals("")){
				intent = new Intent(context, ContentShowActivity.class);
				IsInAppIntent = true;
			}else{
				intent = new Intent();
				intent.setClassName(PackageID, ClassName);
			}	
		}else if (item.ActionType == 11) {
			IsInAppIntent = true;
			intent = new Intent(context, ImageViewerActivity.class);
		}else if (item.ActionType == 100) {
			IsInAppIntent = false;
			Uri uri=Uri.parse("tel:" + item.SourceID);  
	        intent=new Intent(Intent.ACTION_DIAL,uri);  
		}else if (item.ActionType == 101||item.ActionType == 102) {
			IsInAppIntent = false;
			intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(item.SourceID));
		}else if (item.ActionType == 103) {
			IsInAppIntent = true;
			intent = new Intent(context, CaptureActivity.class);
		}

		// Only in-app intents carry the item and its fields as extras. External intents get
		// IS_OUT_INTENT as their flags.
		if (intent != null && IsInAppIntent) {
			// The combined parameter goes on a clone, so the caller's item keeps its own
			// ActionParam.
			ActionItem tempItem = item.clone();
			tempItem.ActionParam = item.ActionParam + ActionParam;
			intent.putExtra("ActionItem", tempItem);
		    intent.putExtra("ZID",item.ZID);
		    intent.putExtra("ActionID",item.ActionID);
		    intent.putExtra("SourceID",item.SourceID);
		    intent.putExtra("ActionParam",item.ActionParam);
		    // When UIBack is false, NO_HISTORY keeps the opened screen out of the back stack.
		    if (item.UIBack == false)
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    if (item.UIWindows==true){
		    }
		}else if(intent != null){
		    intent.setFlags(IS_OUT_INTENT);
		}
		
		return intent;
	}

	public static int GetOpenIntent(Activity activity,ActionItem item){
		return GetOpenIntent(activity,item,"",null);
	}
	
	/**
	 * The Context overload uses startActivity, so no result comes back. A type 4 item gets no
	 * intent from GetIntent, so nothing starts here.
	 */
	public static int GetOpenIntent(Context context,ActionItem item){
		Intent intent = GetIntent(context,item,"");
		if (intent!=null)
			context.startActivity(intent);
		return ActionResultType.NONE;
	}
	/**
	 * Type 4 is submitted asynchronously; every other type is resolved by GetIntent and started
	 * for result with ACTIVITY_RETURNCODE. The return value is always NONE, because submit
	 * outcomes are handled inside dialogs rather than returned.
	 */
	public static int GetOpenIntent(Activity activity,ActionItem item,final String ActionParam,final FormFile[] files){
		//检查是否是公共跳转，如果不是，则提交到服务器上进行操作
		final Activity activity_=activity;
		Intent intent = null;
		
		if (item.ActionType==4){
			// The modal progress dialog is shown on the calling thread and dismissed from the
			// worker thread once the server call ends, on both the success and exception paths.
			final ProgressDialog progressDialog = ProgressDialog.show(activity,"", "正在提交服务器，请稍后……", true);
			final ActionItem actionItem = item;
			
			new Thread() {
				@Override
				public void run() {
					try {
						ActionResult actionResult;
						// When files are given, the overload that takes FormFile[] is used. In
						// both cases ActionParam is appended to the item's own parameter.
						if (files == null)
							actionResult = Action.Result(activity_,
									actionItem.ZID, actionItem.ActionID,
									actionItem.SourceID, actionItem.ActionParam + ActionParam,
									actionItem, true);
						else
							actionResult = Action.Result(activity_,
									actionItem.ZID, actionItem.ActionID,
									actionItem.SourceID, actionItem.ActionParam + ActionParam,
									files, actionItem);

						progressDialog.dismiss();
					
						// Several returned items mean the user must choose, through
						// GetActionDialog. Exactly one item is opened directly, and none shows the
						// status ReturnCode as a message.
						if (actionResult.ActionItems.size()>1) {
							//设置了二次确认
							final ActionResult result = actionResult;
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									GetActionDialog(activity_,result.ActionItems);
									
								}
							});
							
				        } 
						else if (actionResult.ActionItems.size()==1) {
							ActionItem DefaultAction = actionResult.ActionItems.get(0);
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									// This calls back into the Activity overload, so a returned
									// type 4 item is submitted again on a new thread.
									GetOpenIntent(activity_,DefaultAction);
								}
							});
				        }else{
						
							final ActionResult result = actionResult;
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(
											activity_).setIcon(
											R.drawable.icon32x32).setTitle(
											"提示")
											.setMessage(result.Status.ReturnCode)
											.setNegativeButton(
													"关闭",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// On success the submitting item's UIControl selects
															// the follow-up, using the ActionResultType codes;
															// BACKRELOAD returns RELOAD so the caller can
															// reload.
															if (result.Status.Status){
																switch (actionItem.UIControl) {
																case ActionResultType.BACK:
																	activity_.finish();
																	break;
																case ActionResultType.RELOAD:
																	break;
																case ActionResultType.DELCURRENT:
																	break;
																case ActionResultType.HIDEBUTTON:
																	break;
																case ActionResultType.BACKRELOAD:
																	activity_.setResult(ActionResultType.RELOAD);
																	activity_.finish();
																	break;
																case ActionResultType.RELOADALL:
																	break;
																case ActionResultType.BACKMAIN:
																	// REORDER_TO_FRONT brings an existing main screen
																	// forward instead of stacking a new one.
																	Intent intent = new Intent(activity_, main.class);
															    	intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
															    	activity_.startActivity(intent);
																	break;
																case ActionResultType.BACKMAINRELOAD:
																	Intent intent2 = new Intent(activity_, main.class);
																	// CLEAR_TOP finishes the screens above main, and the
																	// RELOAD extra tells main to refresh.
																	intent2.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
															    	intent2.putExtra("RELOAD", true);
															    	activity_.startActivity(intent2);
																}
															}
														}
													}).show();
								}
							});
				        }
						
					} catch (Exception e) {
						progressDialog.dismiss();
						// Any exception from the call or from reading the result is shown with its
						// message, in a dialog posted on the handler thread.
						updateHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(
										activity_).setIcon(
										R.drawable.icon32x32).setTitle(
										"提示").setMessage(e.getMessage())
										.setNegativeButton(
												"关闭",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).show();
							}
						});
					}
					
					progressDialog.dismiss();
				}
			}.start();
		}else{
			intent = GetIntent(activity,item,ActionParam);
		}
		
		//非提交页面
		if (intent!=null)
			activity.startActivityForResult(intent,ACTIVITY_RETURNCODE);
		return ActionResultType.NONE;
	}

	/**
	 * These codes serve two purposes: as UIControl values that select the follow-up after a
	 * successful submit, and, for RELOAD, as an activity result code.
	 */
	static class ActionResultType{
		public static final int NONE = 0;
		public static final int BACK = 1;
		public static final int RELOAD = 2;
		public static final int RELOADALL = 3;
		public static final int DELCURRENT = 4;
		public static final int HIDEBUTTON = 5;
		public static final int BACKRELOAD = 6;
		public static final int BACKMAIN = 7;
		public static final int BACKMAINRELOAD = 8;
		public static final int BACKMAINRELOADALL = 9;
	}


	/**
	 * Builds one row per item plus a trailing cancel row. Choosing the last index does nothing;
	 * for example, 2 items give 3 rows, and which == 2 is cancel. Any exception while showing the
	 * dialog is swallowed.
	 */
	public static void GetActionDialog(final Activity activity,final ArrayList<ActionItem> actionItems) {
		final CharSequence[] items=new CharSequence[actionItems.size()+1];
		for(int i=0;i<actionItems.size();i++){
			items[i]=actionItems.get(i).ActionName;
		}
		items[items.length-1]="取消";
		
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("选择操作");
        builder.setItems(items,new DialogInterface.OnClickListener()  
        {
            @Override  
            public void onClick(DialogInterface dialog, int which)  
            {  
                if (which<items.length-1) {
                	GetOpenIntent(activity,actionItems.get(which));
				}
                
            }  
        });
        try{
        	builder.create().show();
        }catch(Exception ex){
        	
        }
        
	}
	public static void GetShareDialog(final Activity activity,final String title,final ActionItem item) {
		// The item is encoded and sent with the title so the server can return a share URL.
		new ShareAIIDGetTask(activity).execute(item.Encode(),title);
	}
	
	public static void GetShareActionItemDialog(final Activity activity,final long objectID) {
		// Fetches the shared item for objectID and opens it through the Context overload.
		new ShareActionGetTask(activity).execute(objectID);
	}
	
	public static void GetShareSoftDialog(final Activity activity,final String title,final String downloadUrl) {
		new ShareSoftGetTask(activity).execute(downloadUrl,title);
	}
	
	/**
	 * No server call happens here: the background step only copies the URL and title out of
	 * params. An empty URL, such as one left after an exception, shows nothing. The progress
	 * dialog is shown in the constructor, so the task must be created on the activity's UI thread.
	 */
	private static class ShareSoftGetTask extends AsyncTask<Object, Object, String> {
		ProgressDialog progressDialog = null;
		Activity activity = null;
		String title = "";
		public ShareSoftGetTask(Activity activity) {
			this.activity = activity;
			this.progressDialog = ProgressDialog.show(
					activity, "",
					"正在请求服务器，请稍后……", true);
		}

		@Override
		protected String doInBackground(Object... params) {
			String Url = "";
			try {
				title = params[1].toString();
				Url = params[0].toString();
			} catch (Exception e) {
			}
			return Url;
		}

		@Override
		protected void onPostExecute(String url) {
			this.progressDialog.dismiss();
			if (!url.equals("")){
				Intent intent=new Intent(Intent.ACTION_SEND); 
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "与您分享" + title);
				// Keeps the shared text within 140 characters by cutting the title; a URL that
				// alone fills the budget leaves no room for the title.
				int max = Math.max(0, 140 - ("这个软件很不错，分享一下！下载地址："+url).length());
				// For example, if the fixed sentence plus the URL is 60 characters, max is 80, so
				// a 100-character title keeps only its first 80 characters.
				intent.putExtra(Intent.EXTRA_TEXT, (max < title.length()?title.substring(0,max):title) + "这个软件很不错，分享一下！下载地址："+ url);  
				activity.startActivity(Intent.createChooser(intent, "选择程序发送邮件"));
			}
		}
	}
	
	private static class ShareAIIDGetTask extends AsyncTask<Object, Object, String> {
		ProgressDialog progressDialog = null;
		Activity activity = null;
		String title = "";
		public ShareAIIDGetTask(Activity activity) {
			this.activity = activity;
			this.progressDialog = ProgressDialog.show(
					activity, "",
					"正在请求服务器，请稍后……", true);
		}

		@Override
		protected String doInBackground(Object... params) {
			String Url = "";
			try {
				title = params[1].toString();
				// Any exception, including a missing result object, leaves Url empty, and
				// onPostExecute then shares nothing.
				Url = Content.Share2AIID(activity,params[0].toString(),params[1].toString()).URL;
			} catch (Exception e) {
			}
			return Url;
		}

		@Override
		protected void onPostExecute(String url) {
			this.progressDialog.dismiss();
			if (!url.equals("")){
				
				Intent intent=new Intent(Intent.ACTION_SEND); 
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "与您分享" + title);
				// The budget counts "与您分享： " with a full-width colon and space, while the text
				// uses the colon plus a separate space, so lengths match. A URL that alone fills
				// the budget leaves no room for the title.
				int max = Math.max(0, 140 - ("与您分享： "+url).length());
				intent.putExtra(Intent.EXTRA_TEXT, "与您分享："+ (max < title.length()?title.substring(0,max):title) + " " + url);  
				activity.startActivity(Intent.createChooser(intent, "选择程序发送邮件"));
			}
		}
	}
	
	/**
	 * Returns null on any failure, and in that case nothing is opened.
	 */
	private static class ShareActionGetTask extends AsyncTask<Object, Object, ActionItem> {
		ProgressDialog progressDialog = null;
		Activity activity = null;
		public ShareActionGetTask(Activity activity) {
			this.activity = activity;
			this.progressDialog = ProgressDialog.show(
					activity, "",
					"正在请求服务器，请稍后……", true);
		}

		@Override
		protected ActionItem doInBackground(Object... params) {
			ActionItem actionItem = null;
			try {
				actionItem=Content.Share2ActionItem(activity,params[0].toString()).ActionItem;
			} catch (Exception e) {
			}
			return actionItem;
		}

		@Override
		protected void onPostExecute(ActionItem actionItem) {
			this.progressDialog.dismiss();
			if (actionItem!=null){
				// The Context overload starts the item without a result, so a submit-type item
				// does nothing here.
				GetOpenIntent(activity,actionItem);
			}
		}
	}
}
