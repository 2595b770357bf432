/*
 * Shows the name saved under "username" in the "login" preferences. The logout button returns
 * RESULT_FIRST_USER to the caller and closes the screen. Analytics sessions follow the
 * AnalyticsType resource.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nd.analytics.NdAnalytics;

/**
 * Shows the saved user name; the logout button answers RESULT_FIRST_USER, on which main logs out.
 */
public class UserInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.userinfo);

		TextView username = (TextView) findViewById(R.id.ui_username);
		// When no name is saved, only the prefix shows.
		username.setText("用户名：" + getSharedPreferences("login", MODE_PRIVATE).getString("username", ""));
		Button logoutbtn = (Button) findViewById(R.id.ui_logout);

		logoutbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caller sees this code only when it started the screen with
				// startActivityForResult.
				setResult(RESULT_FIRST_USER);
				finish();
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
