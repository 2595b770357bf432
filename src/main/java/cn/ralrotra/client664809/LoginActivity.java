/*
 * Login screen that reads a username and password and calls User.login. On success it stores the
 * login string in URLParam.LoginStr and in the "login" preferences, sends the push token when
 * PushType is "socket" and it is new, then finishes with RESULT_OK. A failed login or a thrown
 * exception shows a toast and leaves the screen open. Analytics sessions run between onResume and
 * onPause when AnalyticsType is "1".
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.SPUtil;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.User;

import com.nd.analytics.NdAnalytics;

public class LoginActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.login);
	         
		final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);
		Button loginbtn = (Button) findViewById(R.id.login);
		
		loginbtn.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	String usernameStr = username.getText().toString().trim();
            	String passwordStr = password.getText().toString().trim();
            	// A blank field after trimming returns silently, with no message and no login
            	// attempt.
            	if(usernameStr == null || passwordStr == null || usernameStr.equals("") || passwordStr.equals("")) {
            		return;
            	}
            	try{
            		// Called directly in the click handler, which runs on the main thread. Any
            		// exception from it goes to the catch below and is shown as a toast.
            		Model.LoginStatusInfo loginstatus = User.login(LoginActivity.this, usernameStr, passwordStr);
            		if(loginstatus.Status.Status) {
            			URLParam.LoginStr = loginstatus.LoginStr;
                    	SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
                    	editor.putString("loginstr", loginstatus.LoginStr);
                    	editor.putString("username", usernameStr);
                    	// The password is stored as an empty string, so only the username and the
                    	// login string persist.
                    	editor.putString("password", "");	//目前不记住密码
                    	editor.commit();
                    	//发送一次TSID
                    	SPUtil spu = new SPUtil(LoginActivity.this.getBaseContext().getSharedPreferences("cn.ralrotra.client664809_preferences", MODE_PRIVATE));
                    	Boolean hasSend = spu.getBoolean("hasSend");
                    	// The token is sent only when it was never sent or the stored TSID differs
                    	// from main.TSID. For example, if hasSend is true and the TSID is
                    	// unchanged, nothing is sent.
                    	if(hasSend && spu.getString("TSID").equals(main.TSID)) {
                    		
                    	} else {
                    		String pushtype = getString(R.string.PushType);
        					if (pushtype.equals("socket")) {
                    			Content.SendToken(LoginActivity.this, main.TSID);
        						spu.setString("TSID", main.TSID);
        						spu.setBoolean("hasSend", true);
        					}
        				}
                    	// RESULT_OK is what ManageAccountActivity checks when it opens this screen
                    	// for result.
                    	setResult(RESULT_OK);
                    	finish();
            			
            		} else {
            			Toast.makeText(LoginActivity.this, loginstatus.Status.ReturnCode, Toast.LENGTH_LONG).show();
            		}
            	}
            	catch(Exception e)
    			{
    				Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
    			}
            } 
          }); 
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
		if (getString(R.string.AnalyticsType).equals("1")) {
		    NdAnalytics.onStartSession(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (getString(R.string.AnalyticsType).equals("1")) {
		    NdAnalytics.onStopSession(this);
		}
	}
}
