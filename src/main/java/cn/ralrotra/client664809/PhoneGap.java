/*
 * Hosts a web page in the Cordova DroidGap activity, configured by the WebModeInfo intent extra.
 * onCreate applies full-screen or title-bar window flags and orientation, then calls init to build
 * appView. It registers PhoneGapZhuiPlugin so link loads pass through it, and loads the "url"
 * extra. The back key steps back through web history and, once none is left, asks before closing
 * the whole application.
 */
package cn.ralrotra.client664809;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.ralrotra.client664809.api.Model;

import com.nd.analytics.NdAnalytics;

import org.apache.cordova.DroidGap;

public class PhoneGap extends DroidGap {

	Model.WebModeInfo webmodeInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webmodeInfo=(Model.WebModeInfo) getIntent().getSerializableExtra("WebModeInfo");
		// Full-screen mode requests FEATURE_NO_TITLE here, before init and loadUrl set content,
		// because Android accepts window feature requests only before content exists.
		if(webmodeInfo.FullScreen){
			getWindow().clearFlags(
	                      WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			getWindow().setFlags(   
	                     WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,   
	                     WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			setTitle("正在载入");
		}
		// FixLanscape wins when both flags are set; with neither set, orientation is left
		// unchanged.
		if(webmodeInfo.FixLanscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(webmodeInfo.FixPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.init();
		// Needs appView, which exists only after init.
		appView.pluginManager.addService("PhoneGapZhuiPlugin", "cn.ralrotra.client664809.PhoneGapZhuiPlugin");
		super.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStopSession(this);//session统计结束
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
		if(getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStartSession(this); //session统计开始
		// Reapplies the full-screen flags on each resume; the empty catch keeps any exception from
		// these window calls inside onResume.
		if(webmodeInfo.FullScreen){
			getWindow().clearFlags(
	                      WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		} catch (Exception e) {

		}
	}
	 
    @Override
    public boolean
    onKeyDown(int keyCode, KeyEvent event)
    {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While history remains, back goes to the previous page and the key is consumed.
            if(!appView.canGoBack()){
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon32x32)
					.setTitle("提示")
					.setMessage("您确认要退出程序？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_OK);
									// exit finishes the registered activities and ends the
									// process, so the System.exit that follows runs only if exit
									// returns.
									MyApplication.mApp.exit();
						            System.exit(0);
								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel only sets RESULT_CANCELED; the page stays open.
									setResult(RESULT_CANCELED);
								}
							}).show();
			// Returns false after showing the dialog, without calling super.
			return false;
            }else{
            	appView.goBack();
            	return true;
            }
		}
		return super.onKeyDown(keyCode, event);
    }
}
