/*
 * Sends the old and new password on a button tap. The server's ReturnCode is shown as a toast
 * whether the change succeeded or not, and only a success closes the screen. NdAnalytics sessions
 * open in onResume and close in onPause when the AnalyticsType resource is "1".
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.User;

import com.nd.analytics.NdAnalytics;

/**
 * Changes the password; the server's message is shown and the screen closes on success.
 */
public class ChangePasswordActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.changepassword);

		final EditText oldpassword = (EditText) findViewById(R.id.cp_oldpassword);
		final EditText newpassword = (EditText) findViewById(R.id.cp_newpassword);
		Button okbtn = (Button) findViewById(R.id.cp_ok);

		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldStr = oldpassword.getText().toString().trim();
				String newStr = newpassword.getText().toString().trim();
				// When either field is blank after trimming, nothing is sent and nothing is shown.
				if (oldStr.equals("") || newStr.equals(""))
					return;
				try {
					// Runs on the UI thread, as LoginActivity does.
					Model.APIStatus status = User.UserPswEdit(ChangePasswordActivity.this, oldStr, newStr);
					// The server's ReturnCode serves as the user-facing message.
					Toast.makeText(ChangePasswordActivity.this, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
					if (status.Status.Status)
						finish();
				} catch (Exception e) {
					// Exceptions such as network failures show their message, and the screen stays
					// open.
					Toast.makeText(ChangePasswordActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the analytics session only when the AnalyticsType resource equals "1"; onPause
		// closes it under the same test.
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
