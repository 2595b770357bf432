/*
 * Checks how the app's web screens route links and drive their views. It covers the home WebView,
 * the HTML-mode and PhoneGap-mode screens that main hands over to, the image viewer and dialog,
 * and the video player. Link checks call the WebViewClient's shouldOverrideUrlLoading directly and
 * then wait for the activity it starts; a true result means the app took the link itself. Web mode
 * is set by editing the Home entry of the ApiServer catalogue before main launches.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ApiServer;

public class WebTest extends AppTest {
	/**
	 * API is the server base for pages, jump links and clips. IMG is a picture URL that the image
	 * tests open, download and save.
	 */
	static final String API = "http://api.appserver.example", IMG = "http://img.appvendor.example/images/green.png";

	/**
	 * Polls until a started activity shows up. The one-element array lets the lambda hand out the
	 * intent it took, since getNextStartedActivity removes it from the queue.
	 */
	static Intent next(Activity a) throws Exception {
		Intent[] got = new Intent[1];
		waitUntil("an activity started", () -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		return got[0];
	}

	/**
	 * True when the app handles the URL itself, false when the WebView should load it in place.
	 */
	static boolean link(WebView web, String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** A link the app takes itself (not loaded in place): what it starts. */
	static Intent tap(Activity a, WebView web, String url) throws Exception {
		assertTrue(url, link(web, url));
		return next(a);
	}

	/**
	 * Compares by class name, since the started component is named, not instantiated.
	 */
	static void is(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	/** The home is in web mode: main hands over to the screen it starts, and closes. */
	Intent handedOver(int mode, String uri) throws Exception {
		// Writes webMode into the catalogue's Home object. WebMode 1 hands over to
		// HtmlModeActivity and 2 to PhoneGap, as the two mode tests check.
		ApiServer.cat.getJSONObject("Home").put("webMode",
				new JSONObject().put("WebMode", mode).put("URI", uri).put("ShowToolBar", true));
		main home = launch(main.class, new Intent());
		Intent started = next(home);
		assertTrue(home.isFinishing());
		return started;
	}

	@Test
	public void webLinksOnTheHomeOpenWhatTheyName() throws Exception {
		main home = launch(main.class, new Intent());
		// The footer list turning visible marks the home as loaded, so links are only tried after
		// that.
		waitUntil("home loaded", () -> home.findViewById(R.id.footerList).getVisibility() == View.VISIBLE);
		WebView web = home.findViewById(R.id.contentwebview);
		// An actionitems: link opens whatever that home item is: 3 is a group of three items and 6
		// is a content page.
		Intent i = tap(home, web, "actionitems:3");
		is(ContentActivityGroup.class, i);
		assertEquals(3, ((Model.ZIDInfo) i.getSerializableExtra("zidinfo")).ActionItems.size());
		i = tap(home, web, "actionitems:6");
		is(ContentShowActivity.class, i);
		assertEquals("about", i.getStringExtra("SourceID"));
		// Jump.aspx links are read by their query. Action=1 starts the action with id 21, and
		// ActionGroup=1 starts a list for zone 1.
		is(ActionActivity.class, i = tap(home, web, API + "/Jump.aspx?Action=1"));
		assertEquals(21, i.getIntExtra("ActionID", 0));
		is(CListActivity.class, i = tap(home, web, API + "/Jump.aspx?ActionGroup=1"));
		assertEquals(1, i.getIntExtra("ZID", 0));
		// Share2AIID turns an action item's JSON into a share URL; tapping that URL must lead back
		// to the same content, SourceID rules.
		String shared = Content.Share2AIID(app, "{\"ActionType\":2,\"ActionID\":30,\"ZID\":3,\"SourceID\":\"rules\"}", "版规").URL;
		is(ContentShowActivity.class, i = tap(home, web, shared));
		assertEquals("rules", i.getStringExtra("SourceID"));
		// tel: and mailto: become dial and send-to intents whose data is the unchanged URL.
		i = tap(home, web, "tel:01012345678");
		assertEquals(Intent.ACTION_DIAL + " tel:01012345678", i.getAction() + " " + i.getData());
		i = tap(home, web, "mailto:a@b.example");
		assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.example", i.getAction() + " " + i.getData());
		// A .mp4 link goes to the media player and an image link to the image dialog, each with
		// the URL passed along.
		is(MediaPlayerActivity.class, i = tap(home, web, API + "/v/clip.mp4"));
		assertEquals(API + "/v/clip.mp4", i.getStringExtra("url"));
		is(ImageViewDialogActivity.class, i = tap(home, web, IMG));
		assertEquals(IMG, i.getStringExtra("SourceID"));
		// An ordinary server page loads in place, and idle() then shows that nothing was started
		// in the background either.
		assertFalse(link(web, API + "/web/more.html"));
		idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void htmlModeToolbarBridgeAndQuit() throws Exception {
		String uri = API + "/web/home.html", two = API + "/web/two.html";
		Intent intent = handedOver(1, uri);
		is(HtmlModeActivity.class, intent);
		HtmlModeActivity h = launch(HtmlModeActivity.class, intent);
		WebView web = h.findViewById(R.id.contentwebview);
		ShadowWebView sw = shadowOf(web);
		assertEquals(uri, sw.getLastLoadedUrl());
		// Two history entries let back and forward move between the start page and two.
		sw.pushEntryToHistory(uri);
		sw.pushEntryToHistory(two);
		GridView bar = h.findViewById(R.id.BottomBar);
		// Bottom bar position 1 goes back, 3 goes forward and 4 reloads.
		bar.performItemClick(null, 1, 1);
		assertEquals(uri, web.getOriginalUrl());
		bar.performItemClick(null, 3, 3);
		assertEquals(two, web.getOriginalUrl());
		bar.performItemClick(null, 4, 4);
		assertEquals(1, sw.getReloadInvocations());
		is(ContentActivityGroup.class, tap(h, web, API + "/Jump.aspx?ActionGroup=3"));
		// another site's page gets no bridge; the start page's site has it again
		sw.getWebViewClient().onPageStarted(web, "http://elsewhere.example/page.html", null);
		assertNull(sw.getJavascriptInterface("zhuievent"));
		sw.getWebViewClient().onPageStarted(web, two, null);
		// Bridge events by number: 2 reloads; 7 brings main to the front; 8 restarts main cleared
		// to top with RELOAD; 6 ends the screen with a RELOAD result; 1 confirms quitting.
		event(h, 2);
		assertEquals(2, sw.getReloadInvocations());
		event(h, 7);
		Intent m = shadowOf(h).getNextStartedActivity();
		is(main.class, m);
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, m.getFlags());
		event(h, 8);
		m = shadowOf(h).getNextStartedActivity();
		is(main.class, m);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, m.getFlags());
		assertTrue(m.getBooleanExtra("RELOAD", false));
		event(h, 6);
		assertEquals(ActionHandle.ActionResultType.RELOAD, shadowOf(h).getResultCode());
		assertTrue(h.isFinishing());
		h = launch(HtmlModeActivity.class, intent);
		// Remembers the latest dialog so dialog(before) waits for a new one, the quit
		// confirmation.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您确认要退出程序？", message(dialog(before)));
		event(h, 1);
		assertTrue(h.isFinishing());
	}

	/**
	 * Calls webevent(int) on the object registered as zhuievent, as page script would.
	 * setAccessible lets the call through when the bridge class itself is not public.
	 */
	static void event(HtmlModeActivity h, int action) throws Exception {
		Object bridge = shadowOf((WebView) h.findViewById(R.id.contentwebview)).getJavascriptInterface("zhuievent");
		Method webevent = bridge.getClass().getMethod("webevent", int.class);
		webevent.setAccessible(true);
		webevent.invoke(bridge, action);
	}

	@Test
	public void phoneGapModeLoadsBundledPageAndPluginRoutesLinks() throws Exception {
		// Mode 2 with a relative URI: the intent gets it resolved under the app's bundled www
		// assets.
		Intent intent = handedOver(2, "index.html");
		is(PhoneGap.class, intent);
		String url = "file:///android_asset/www/index.html";
		assertEquals(url, intent.getStringExtra("url"));
		PhoneGap gap = launch(PhoneGap.class, intent);
		// PhoneGap puts its WebView straight into the content view, so it is the first child
		// there.
		WebView web = (WebView) ((ViewGroup) gap.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(Intent.ACTION_DIAL, tap(gap, web, "tel:01012345678").getAction());
		is(CListActivity.class, tap(gap, web, "actionitems:1"));
		assertFalse("a plain link loads in place", link(web, API + "/web/more.html"));
	}

	@Test
	public void imageViewerShowsSavesAndGoesHome() throws Exception {
		Model.ActionItem item = new Model.ActionItem();
		item.ActionType = 11;
		item.SourceID = IMG;
		ImageViewerActivity viewer = launch(ImageViewerActivity.class, ActionHandle.GetIntent(app, item, ""));
		// The viewer loads generated HTML rather than the image URL. The page must point at the
		// server's ImageShow.ashx with ShowOrg=1 and an escaped & before U.
		String page = shadowOf((WebView) viewer.findViewById(R.id.webimagecontent)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("ImageShow.ashx?ShowOrg=1&amp;U=" + IMG));
		GridView bar = viewer.findViewById(R.id.BottomBar);
		// The file name is the MD5 hex of the image URL plus .png. The file and folders are
		// removed in finally so later runs start from nothing.
		File saved = new File("/sdcard/Downlaods/" + Func.EncodeMD5Hex(IMG) + ".png");
		try {
			// Counted before the click so any toast shown at once would be caught; only the
			// completion toast may appear, and only later.
			int shown = ShadowToast.shownToastCount();
			bar.performItemClick(null, 2, 2);
			assertEquals("the screen is not held while the picture downloads", shown, ShadowToast.shownToastCount());
			waitUntil("saved", () -> ("文件已经保存到：" + saved).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(saved.length() > 0);
		} finally {
			saved.delete();
			saved.getParentFile().delete();
			new File("/sdcard").delete();
		}
		// Position 4 brings main back to the front instead of starting a fresh one.
		bar.performItemClick(null, 4, 4);
		Intent home = shadowOf(viewer).getNextStartedActivity();
		is(main.class, home);
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, home.getFlags());
	}

	@Test
	public void imageDialogShowsGreyPlaceholderThenPictureAndOpensViewer() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Holds every AsyncTask runnable instead of running it, so the grey placeholder can be
		// checked before any download happens.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		String url = "http://img.appvendor.example/images/red.png";
		ImageViewDialogActivity d = launch(ImageViewDialogActivity.class,
				new Intent(app, ImageViewDialogActivity.class).putExtra("SourceID", url));
		ImageView image = d.findViewById(R.id.image_dialog);
		Bitmap grey = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// legacy graphics don't render colour filters but record them: the icon drawn greyed
		assertTrue(shadowOf(grey).getDescription().endsWith("drawable/icon with ColorMatrixColorFilter"));
		// Runs the held tasks on real threads; the download then replaces the grey bitmap.
		for (Runnable r : held)
			new Thread(r).start();
		waitUntil("picture", () -> ((BitmapDrawable) image.getDrawable()).getBitmap() != grey);
		// stubs/server/images/red.png as the server sends it
		assertEquals(0xffd04040, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(48, 48));
		// Enter opens the full viewer for the same URL and closes the dialog.
		d.findViewById(R.id.enter).performClick();
		Intent viewer = shadowOf(d).getNextStartedActivity();
		is(ImageViewerActivity.class, viewer);
		assertEquals(url, viewer.getStringExtra("SourceID"));
		assertTrue(d.isFinishing());
	}

	@Test
	public void mediaPlayerPlaysPausesSeeksAndGoesBack() throws Exception {
		String url = API + "/v/clip.mp4";
		ActivityController<MediaPlayerActivity> screen = Robolectric.buildActivity(MediaPlayerActivity.class,
				new Intent(app, MediaPlayerActivity.class).putExtra("url", url)).setup();
		MediaPlayerActivity m = screen.get();
		VideoView video = m.findViewById(R.id.videoView);
		assertEquals(url, shadowOf(video).getVideoURIString());
		// A duration of 200000 ms on both the VideoView and any MediaPlayer source, so time text
		// is based on a 3:20 clip.
		shadowOf(video).setDuration(200000);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		// A prepared player handed to the VideoView's listener, as the platform does once the clip
		// loads.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(url);
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		ImageView play = m.findViewById(R.id.playButton);
		play.performClick();
		assertTrue(video.isPlaying());
		assertEquals(R.drawable.video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		SeekBar seek = m.findViewById(R.id.videoSeekBar);
		// Progress is read as a percent of the duration: 25 of 200000 ms is 50000 ms, shown as
		// 00:00:50 / 00:03:20.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 25, true);
		TextView time = m.findViewById(R.id.timeText);
		waitUntil("time shown", () -> time.getText().toString().equals("00:00:50 / 00:03:20"));
		play.performClick();
		assertFalse(video.isPlaying());
		assertEquals(R.drawable.video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		View controls = m.findViewById(R.id.mediaControllerLayout1);
		// A tap toggles both control bars: the first hides them and the second shows them again.
		touch(m);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.mediaControllerLayout2).getVisibility());
		touch(m);
		assertEquals(View.VISIBLE, controls.getVisibility());
		m.findViewById(R.id.videoBack).performClick();
		assertTrue(m.isFinishing());
		// the timer's pool ends with the screen
		Field timer = MediaPlayerActivity.class.getDeclaredField("scheduledExecutorService");
		timer.setAccessible(true);
		// Full teardown must shut the timer's executor down; awaitTermination returns false if it
		// still runs after 2 s.
		screen.pause().stop().destroy();
		assertTrue(((ExecutorService) timer.get(m)).awaitTermination(2, TimeUnit.SECONDS));
	}

	/**
	 * A down and an up 50 ms apart at the same point, which the activity's onTouchEvent sees as
	 * one tap.
	 */
	static void touch(Activity a) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}
}
