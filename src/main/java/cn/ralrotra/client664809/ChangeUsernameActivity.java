/*
 * Sends the password and new name on a button tap. On success the new login string is stored both
 * in URLParam.LoginStr and in the "login" preferences, together with the new name. Later requests
 * in this process therefore use the new login at once, and UserInfoActivity shows the new name.
 * Analytics sessions follow AnalyticsType as on the other account screens.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.User;

import com.nd.analytics.NdAnalytics;

/**
 * Changes the user name after checking the password; the new login string and name are saved.
 */
public class ChangeUsernameActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.changeusername);

		final EditText password = (EditText) findViewById(R.id.cu_password);
		final EditText newname = (EditText) findViewById(R.id.cu_newname);
		Button okbtn = (Button) findViewById(R.id.cu_ok);

		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String passwordStr = password.getText().toString().trim();
				String newnameStr = newname.getText().toString().trim();
				// Blank input after trimming sends nothing.
				if (passwordStr.equals("") || newnameStr.equals(""))
					return;
				try {
					// Runs on the UI thread, as LoginActivity does.
					Model.LoginStatusInfo status = User.UserNameEdit(ChangeUsernameActivity.this, passwordStr, newnameStr);
					if (status.Status.Status) {
						// Updates the in-memory login string for the running process; the
						// preferences below keep it across restarts.
						URLParam.LoginStr = status.LoginStr;
						SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
						editor.putString("loginstr", status.LoginStr);
						editor.putString("username", newnameStr);
						// commit writes synchronously before the screen closes.
						editor.commit();
						Toast.makeText(ChangeUsernameActivity.this, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
						finish();
					} else {
						// On failure the screen stays open so the user can try again.
						Toast.makeText(ChangeUsernameActivity.this, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(ChangeUsernameActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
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
}
