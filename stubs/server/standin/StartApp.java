package standin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.ralrotra.client664809.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Starts the app on Robolectric as a launcher would: the API and push stand-ins, then the launcher
 * activity the manifest names (Robolectric creates MyApplication first); waits until the home has
 * loaded and prints what the screen shows. Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer.start();
		PushServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		System.out.println("== starting " + launch.getComponent().getClassName() + " (application "
				+ app.getClass().getName() + ")");
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		// the home loads on a worker thread and posts to the main looper
		View footer = home.findViewById(R.id.footerList);
		WebView web = (WebView) home.findViewById(R.id.contentwebview);
		boolean pageFinished = false;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && footer.getVisibility() != View.VISIBLE && !failed()) {
			shadowOf(Looper.getMainLooper()).idle();
			// an HTML home (OrgHTML): Robolectric's WebView records the load but never reports it finished
			if (!pageFinished && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
				shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
				pageFinished = true;
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== screen: " + home.getTitle());
		if (footer.getVisibility() != View.VISIBLE)
			System.out.println("splash: " + ((TextView) home.findViewById(R.id.launchtxt)).getText());
		rows("channels (grid)", (AdapterView<?>) home.findViewById(R.id.gridview));
		rows("channels (list)", (AdapterView<?>) home.findViewById(R.id.catalist));
		if (web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadDataWithBaseURL() != null)
			System.out.println("HTML home: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
		rows("bottom bar", (AdapterView<?>) home.findViewById(R.id.BottomBar));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage()
						+ " | buttons:" + button(alert, AlertDialog.BUTTON_POSITIVE) + button(alert, AlertDialog.BUTTON_NEUTRAL)
						+ button(alert, AlertDialog.BUTTON_NEGATIVE));
			}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		assertTrue("the home did not load", footer.getVisibility() == View.VISIBLE);
	}

	// the start failed when main shows its 重试 / 关闭程序 dialog
	static boolean failed() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && button((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE).equals(" [重试]"))
				return true;
		return false;
	}

	static String button(AlertDialog alert, int which) {
		Button button = alert.getButton(which);
		return button == null || button.getVisibility() != View.VISIBLE ? "" : " [" + button.getText() + "]";
	}

	// the rows of the home's SimpleAdapters: ItemText, ItemComment and the icon's size
	static void rows(String name, AdapterView<?> view) {
		if (view.getVisibility() != View.VISIBLE || view.getAdapter() == null)
			return;
		System.out.println(name + ":");
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
			Bitmap icon = (Bitmap) row.get("ItemImage");
			System.out.println("  " + row.get("ItemText") + (row.get("ItemComment") == null || row.get("ItemComment").equals("") ? "" : " - " + row.get("ItemComment"))
					+ (icon == null ? "  (no icon)" : "  (icon " + icon.getWidth() + "x" + icon.getHeight() + ")"));
		}
	}
}
