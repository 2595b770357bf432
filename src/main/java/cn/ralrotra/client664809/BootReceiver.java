/*
 * Broadcast receiver with two paths. For the app-specific push action, which is a fixed prefix
 * plus the SoftID string, it posts a notification for the "push" extra. It does so only within the
 * user's hour window and only when background notification is on. For any other broadcast, it
 * copies the saved login string into URLParam and starts the push services. It kills its own
 * process instead when notifications are off or no login is saved. Tapping the notification opens
 * AlarmAlert.
 */
package cn.ralrotra.client664809;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.ralrotra.client664809.api.Model.Tuisong;
import cn.ralrotra.client664809.api.URLParam;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver{
	 /**
	  * Cached on the receiver instance and set only on the push path, before createNotification
	  * uses it.
	  */
	 public NotificationManager nm;
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("android.cn.zhui.push" + context.getString(R.string.SoftID))){	
			//推送消息
			if (nm == null)
				nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			
			SharedPreferences preferences=context.getSharedPreferences("cn.ralrotra.client664809_preferences",Context.MODE_PRIVATE);
			// The hours are stored as strings and default to 7 to 20, inclusive at both ends; a
			// non-numeric value throws NumberFormatException. For example, with 7 to 20, 20:59
			// notifies and 21:00 does not. A start later than the end, such as 22 to 6, never
			// matches.
			int starttime=Integer.parseInt(preferences.getString("starttime", "7"));
			int endtime=Integer.parseInt(preferences.getString("endtime", "20"));
			
			boolean vibrate = preferences.getBoolean("vibrate", true);
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间  
		    int curHour=Integer.parseInt( sdf.format(curDate));
		    
		    if (curHour>=starttime && curHour<=endtime){
		    	// If the user has not set this preference, the default is whether the
		    	// BackgroundNotification resource equals "1".
		    	boolean bgnotification = preferences.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1"));
		    	if (bgnotification){
		    		Tuisong push = (Tuisong) intent.getExtras().getSerializable("push");
		    		
		    		// isDebug is passed as true, so the vibrate preference alone chooses between
		    		// all defaults and sound only.
		    		createNotification(context,push,true,vibrate);
		    	}
		    }
	    	
		}else{
			SharedPreferences preferences = context.getSharedPreferences("cn.ralrotra.client664809_preferences",Context.MODE_PRIVATE);
			SharedPreferences loginStatus = context.getSharedPreferences("login", Context.MODE_PRIVATE);
			
	    	boolean bgnotification = preferences.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1"));
	    	if (bgnotification){
		    	String loginstr = loginStatus.getString("loginstr", "");
		    	if (!"".equals(loginstr)){
		    		// The saved login string is copied into URLParam before any service starts.
		    		URLParam.LoginStr = loginstr;
		    		
		    		if (context.getString(R.string.PushType).equals("http")){
						if (main.isServiceRunning(context,"cn.ralrotra.client664809.CheckNewService")==false){
							context.startService(new Intent("cn.ralrotra.client664809.CheckNewService"));
						}
		    		}
		    		
		    		if (context.getString(R.string.PushType).equals("socket")){
						if (main.isServiceRunning(context,"cn.ralrotra.push.TuisongService")==false){
						}
					}
					// This runs for every PushType whenever a login string is saved, not only for
					// socket.
					context.startService(new Intent("cn.ralrotra.push.TuisongService"));
				}else{
					//杀死进程的情况
					//登陆完成后，再启动服务
					android.os.Process.killProcess(android.os.Process.myPid());
				}
	    	}else{
	    		//取消服务
	    		android.os.Process.killProcess(android.os.Process.myPid());
	    	}
		}
	}
	
	private void createNotification(Context context,Tuisong push,boolean isDebug, boolean vibrate)
	{
	    Notification notification = new Notification(R.drawable.icon, 
	       "您有新的推送消息", System.currentTimeMillis());
	    
	    notification.flags = Notification.FLAG_ONGOING_EVENT;//2
	    
	    
	    if (isDebug==true)
			if (vibrate==true )
				notification.defaults = Notification.DEFAULT_ALL;
			else
				notification.defaults = Notification.DEFAULT_SOUND;
		else
			notification.defaults = Notification.DEFAULT_SOUND;
	    
	    // AUTO_CANCEL is added on top of ONGOING_EVENT, so tapping the notification clears it.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    //FLAG_ACTIVITY_NEW_TASK，新建立一个任务，每次跳转生成新的工作
	    Intent intent = new Intent(context, AlarmAlert.class);
	    
	    Bundle b = new Bundle();
	    b.putSerializable("push", push);
	    intent.putExtras(b); //将Bundle对象assign给Intent
	    
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	 
	    // The app_name resource ID is used both as the request code and as the notification ID.
	    // Each new push therefore updates the same PendingIntent's extras and replaces the
	    // previous notification instead of adding another.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context,R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.setLatestEventInfo(context,context.getString(R.string.app_name), push.NewContent, pendingIntent);
	    nm.notify(R.string.app_name, notification);
	}

}
