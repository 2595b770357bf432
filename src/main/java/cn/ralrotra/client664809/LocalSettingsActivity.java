/*
 * Builds a settings screen in code for background notifications: an on/off switch, vibration, a
 * polling interval and start/end hours. The interval list appears only when the PushType string
 * resource is "http". Initial values come from the private "cn.ralrotra.client664809_preferences"
 * file or from the preference manager's own store. Each change listener updates its summary, and
 * most of them write the new value back to that file with commit. Changing the switch or the
 * interval also starts or stops CheckNewService or TuisongService, depending on PushType.
 */
package cn.ralrotra.client664809;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.ralrotra.push.TuisongService;

public class LocalSettingsActivity extends PreferenceActivity{
	/**
	 * Display labels line up by index with entryValues, which are intervals in milliseconds, e.g.
	 * 1800000 ms = 30 minutes.
	 */
	final String[] entries = { "每5分钟" ,"每30分钟", "每小时", "每2小时" };  
    final String[] entryValues = {"300000", "1800000", "3600000", "7200000" };
	/**
	 * Start hours 0 to 12 serve as both label and stored value. The summary appends a unit suffix
	 * to the raw value.
	 */
	final String[] startHours = {"0","1","2","3","4","5","6","7","8","9","10","11","12"};
	/**
	 * End hours run from 13 to 24, so any pick from these two lists puts the end after the start.
	 */
	final String[] endHours = {"13","14","15","16","17","18","19","20","21","22","23","24"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setPreferenceScreen(createPreferenceHierarchy());
		// A transparent cache color hint keeps the list from drawing the default color while
		// scrolling. The background is then set to contentbg.
		this.getListView().setBackgroundColor(Color.TRANSPARENT);
		this.getListView().setCacheColorHint(Color.TRANSPARENT);
		this.getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
    	   // Root
    	   final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);          
    	   SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences", MODE_PRIVATE);
    	   preferences.getBoolean("vibrate", false);
    	   preferences.getString("lastID", "0");
    	   // Defaults when nothing is stored: interval 7200000 ms (2 hours), start hour 7, end
    	   // hour 20.
    	   String interval = preferences.getString("interval", "7200000");
    	   String startHour = preferences.getString("starttime", "7");
    	   String endHour = preferences.getString("endtime", "20");
    	   
    	   
    	   // The resource string equal to "1" makes background notification on by default.
    	   final Boolean bgNotification = getString(R.string.BackgroundNotification).equals("1");
    	   final CheckBoxPreference bgCheck = new CheckBoxPreference(this);
    	   bgCheck.setTitle("启用后台通知");
    	   bgCheck.setKey("bgnotification");
    	   bgCheck.setDefaultValue(bgNotification);
    	   
    	   // A saved "bgnotification" value wins over the resource default, and the summary is
    	   // chosen to match it.
    	   boolean isBgN = getPreferenceManager().getSharedPreferences().getBoolean("bgnotification", bgNotification);
           bgCheck.setSummary(isBgN ? "已开启" : "已关闭");
           bgCheck.setChecked(isBgN);
           
           
           //----check vibrate ---------------
           final CheckBoxPreference VibrateCK = new CheckBoxPreference(this);
           VibrateCK.setTitle("通知时振动");
           VibrateCK.setKey("vibrate");
           VibrateCK.setDefaultValue(true);
    	   boolean isVibrate = getPreferenceManager().getSharedPreferences().getBoolean("vibrate", true);
           VibrateCK.setSummary(isVibrate ? "已开启" : "已关闭");
           VibrateCK.setChecked(isVibrate);
           
           //获取接口方式
    	   final ListPreference checkNewPref = new ListPreference(this);  
    	   // Only "http" gets the interval list. "socket" has no list here, but it selects
    	   // TuisongService in the switch listener below.
    	   String pushtype = getString(R.string.PushType);
    	   if(pushtype.equals("http")) {
    		   checkNewPref.setTitle("检查新内容");  
    		   checkNewPref.setKey("checknewcontent");
    		   checkNewPref.setEntries(entries);  
	     	   checkNewPref.setEntryValues(entryValues);
	     	   // setValue followed by getEntry yields the label at the matching index. For
	     	   // example, the default "7200000" gives index 3, the last label.
	     	   checkNewPref.setValue(interval);
	     	   checkNewPref.setSummary(checkNewPref.getEntry());
     	   
    		   checkNewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
 			@Override
			public boolean onPreferenceChange(Preference preference,
			                Object newValue) {
				// Finds the index of newValue among the first three values. If none match, i ends
				// at 3, the last label. For example, "1800000" breaks at i=1, while "7200000" runs
				// the loop out and leaves i=3.
				int i = 0;
				for(i=0;i<3;i++) {
					if(entryValues[i].equals(newValue))
			        break;
				}
				checkNewPref.setSummary(entries[i]);
				SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Stored under "interval", the key this screen reads when it opens, not under the
				// list's own key "checknewcontent".
				editor.putString("interval", (String)newValue);
				editor.commit();
					 //先停止后台服务
				 String pushtype = getString(R.string.PushType);
			     if (pushtype.equals("http")) {
			    	 // Stopping first means the start creates a fresh service instance, instead of
			    	 // only delivering a new start request to one that is already running.
			    	 LocalSettingsActivity.this.stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
			    	 LocalSettingsActivity.this.startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
			     }
				return true;
			}
    	   });
       }
    	   
        final ListPreference startPref = new ListPreference(this);  
 	    startPref.setTitle("检测开始时间");  
 	    startPref.setKey("starttime");
	    startPref.setEntries(startHours);  
	    startPref.setEntryValues(startHours);
	    startPref.setValue(startHour);
	    startPref.setSummary(startHour+"点");
	    // Saves the picked hour under "starttime", the key read at the top of this method.
	    startPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	@Override
			public boolean onPreferenceChange(Preference preference,
			                Object newValue) {
				startPref.setSummary(newValue+"点");
				SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("starttime", (String)newValue);
				editor.commit();
				return true;
			}
        });
	    
	    final ListPreference endPref = new ListPreference(this);  
	    endPref.setTitle("检测结束时间");  
	    endPref.setKey("endtime");
	    endPref.setEntries(endHours);  
	    endPref.setEntryValues(endHours);
	    endPref.setValue(endHour);
	    endPref.setSummary(endHour+"点");
	    endPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	@Override
			public boolean onPreferenceChange(Preference preference,
			                Object newValue) {
				endPref.setSummary(newValue+"点");
				SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences",MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("endtime", (String)newValue);
				editor.commit();
				return true;
			}
        });
       	   
       	   // The service depends on PushType: "http" uses CheckNewService and "socket" uses
       	   // TuisongService. Any other value only stores the flag. Both branches set the summary
       	   // and the flag, and a single commit follows.
       	   bgCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
    			@Override
    			public boolean onPreferenceChange(Preference preference,
    			                Object newValue) {
    				 SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences",MODE_PRIVATE);
        			 SharedPreferences.Editor editor = preferences.edit(); 
    				 if((Boolean)newValue)
    				 {
    					 String pushtype = getString(R.string.PushType);
    					 if (pushtype.equals("http")) {
	    					 //启动后台常驻服务
	    					 LocalSettingsActivity.this.startService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
    					 }
	    				 if (pushtype.equals("socket")) {
	    					LocalSettingsActivity.this.startService(new Intent(LocalSettingsActivity.this, TuisongService.class));
	    				 }
    					 bgCheck.setSummary("已启用");
    					 editor.putBoolean("bgnotification", true);
    				 }
    				 else
    				 {
    					 String pushtype = getString(R.string.PushType);
    					 if (pushtype.equals("http")) {
    						 //先停止后台服务
	    					 LocalSettingsActivity.this.stopService(new Intent(LocalSettingsActivity.this, CheckNewService.class));
    					 }
	    				 if (pushtype.equals("socket")) {
	    					LocalSettingsActivity.this.stopService(new Intent(LocalSettingsActivity.this, TuisongService.class));
	    				 }
	    				 
    					 bgCheck.setSummary("已关闭");
    					 editor.putBoolean("bgnotification", false);
    				 }
    				 editor.commit();
    				return true;
		        }
        	});
       	   
       	 // Updates the summary text. Returning true accepts the change, so the checkbox keeps its
       	 // new state.
       	 VibrateCK.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,
			                Object newValue) {
				boolean value = (Boolean)newValue;
				VibrateCK.setSummary(value ? "已开启" : "已关闭");
				SharedPreferences preferences = getSharedPreferences("cn.ralrotra.client664809_preferences", MODE_PRIVATE);
				preferences.edit().putBoolean("vibrate", (Boolean)newValue);
				return true;
	        }
	   	   });
       	   
        
           // Insertion order is display order. The interval list is added under the same "http"
           // test that configured it.
           root.addPreference(bgCheck);
           root.addPreference(VibrateCK);
           if (pushtype.equals("http")) {
        	   root.addPreference(checkNewPref);
           }
           root.addPreference(startPref);
           root.addPreference(endPref);
           return root;
	}
}
