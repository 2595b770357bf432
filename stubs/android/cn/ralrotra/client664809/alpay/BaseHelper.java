// Stand-in for the Alipay demo's UI helpers (alpay.BaseHelper): a progress dialog and a message dialog.
package cn.ralrotra.client664809.alpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(strTitle)
				.setMessage(strText)
				.setPositiveButton("确定", null)
				.show();
	}
}
