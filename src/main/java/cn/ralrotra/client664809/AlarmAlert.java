/*
 * Shows an incoming push message, a Tuisong taken from the "push" extra, in a dialog. Choosing to
 * view forwards the same object to main in a new task; both buttons finish this screen. Analytics
 * sessions start on resume and stop on pause only when the AnalyticsType string resource is "1".
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.ralrotra.client664809.api.Model.Tuisong;

import com.nd.analytics.NdAnalytics;

public class AlarmAlert extends Activity {
	public static int PushID = 0;
	public static String msg;
	public static int PushType = 0;
	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The launching intent must carry a Serializable "push" extra; the notification built in
		// BootReceiver supplies it.
		final Tuisong tuisong = (Tuisong)this.getIntent().getExtras().getSerializable("push");
		new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32).setTitle("消息").setMessage(tuisong.NewContent)
				.setPositiveButton("查看", new DialogInterface.OnClickListener() {

					@Override

					public void onClick(DialogInterface dialog, int which) {

						// main receives the same push object so that it can act on the message.
						Intent intent = new Intent(AlarmAlert.this, main.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle b = new Bundle();
						b.putSerializable("push",tuisong);			
						intent.putExtras(b); //将Bundle对象assign给Intent
						startActivity(intent);

						AlarmAlert.this.finish();

					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override

					public void onClick(DialogInterface dialog, int which) {

						AlarmAlert.this.finish();

					}

				}).show();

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
