package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import standin.ApiServer;

public class HomeTest extends AppTest {

	static String text(GridView grid, int row) {
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(row)).get("ItemText");
	}

	@Test
	public void homeShowsChannelsAndBottomBar() throws Exception {
		prefs("login").edit().putString("loginstr", loginAs("home1", "pw")).commit();
		final main home = launch(main.class, new Intent());
		waitUntil("home loaded", new Condition() {
			public boolean holds() {
				return home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE;
			}
		});
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("新闻", text(grid, 0));
		GridView bar = (GridView) home.findViewById(R.id.BottomBar);
		assertEquals("更多频道", text(bar, bar.getAdapter().getCount() - 1));
	}

	@Test
	public void serverFailureOffersRetry() throws Exception {
		ApiServer.stop();
		final main home = launch(main.class, new Intent());
		AlertDialog failed = dialog(null);
		while (!"重试".equals(String.valueOf(failed.getButton(AlertDialog.BUTTON_POSITIVE).getText())))
			failed = dialog(failed);
		assertTrue(message(failed), message(failed).contains("网络连接错误"));
		assertEquals("关闭程序", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ApiServer.start();
		press(failed, AlertDialog.BUTTON_POSITIVE);
		waitUntil("home loaded after retry", new Condition() {
			public boolean holds() {
				return home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
		assertTrue(((TextView) home.findViewById(R.id.launchtxt)).getText().length() > 0);
	}
}
