/*
 * Registration screen: the button reads four fields and calls User.register. On success it stores
 * the login string in URLParam and in the "login" preferences, then finishes with RESULT_OK. On
 * failure the screen stays open.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.User;

import com.nd.analytics.NdAnalytics;

public class RegActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreg);

		final EditText username = (EditText) findViewById(R.id.regname);
		final EditText password = (EditText) findViewById(R.id.regpassword);
		final EditText phone = (EditText) findViewById(R.id.regphone);
		final EditText email = (EditText) findViewById(R.id.regmail);
		Button regok = (Button) findViewById(R.id.reg);

		regok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usernameStr = username.getText().toString().trim();
				String passwordStr = password.getText().toString().trim();
				String phoneStr = phone.getText().toString().trim();
				String emailStr = email.getText().toString().trim();

				// An empty username or password after trimming ends the click with no feedback;
				// phone and email may be empty.
				if (usernameStr == null || passwordStr == null
						|| usernameStr.equals("") || passwordStr.equals(""))
					return;
				try {
					// Runs inside the click handler on the main thread; exceptions are printed and
					// the screen stays open.
					Model.LoginStatusInfo loginStatusInfo = User.register(
							RegActivity.this, usernameStr, passwordStr,
							phoneStr, emailStr);
					if (loginStatusInfo.Status.Status) {
						// The login string goes both to the static URLParam field for this process
						// and to preferences for later launches.
						URLParam.LoginStr = loginStatusInfo.LoginStr;
						SharedPreferences.Editor editor = getSharedPreferences(
								"login", MODE_PRIVATE).edit();
						editor.putString("loginstr", loginStatusInfo.LoginStr);
						editor.putString("username", usernameStr);
						// The username and login string are kept, but the password entry is
						// written as an empty string.
						editor.putString("password", ""); 
						editor.commit();
						setResult(RESULT_OK);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStartSession(this); //session统计开始
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(getString(R.string.AnalyticsType).equals("1"))
			NdAnalytics.onStopSession(this);//session统计结束
	}
}
