/*
 * The URL is tested in a fixed order, and the first match wins: API jump link, actionitems:, tel:,
 * mailto: or sms:, market:, video, image, then anything else as an ordinary link. Prefix tests use
 * the URL as given, while extension tests use path, a lowercased copy with the query cut off.
 * Except for the two jump types, each special link is acted on here; startIntent adds NEW_TASK
 * when the context is not an Activity.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;

/**
 * Decides what a link inside web content does. Jump links to a menu action or an action group
 * are returned to the caller; the other special links are acted on here; any other link comes
 * back with IsOrgURL so the caller's WebView loads it.
 */
public class WebActionHandle {

	public enum WebActionType {
		NONE, ACTION, ACTIONGROUP
	}

	public static class WebActionInfo {
		public WebActionType webActionType = WebActionType.NONE;
		public String PlusParam = "";
		/**
		 * True only for the final branch, meaning the caller's WebView should load the URL itself.
		 */
		public boolean IsOrgURL;
	}

	public static WebActionInfo WebLinkAction(final Context context, String url) {
		WebActionInfo info = new WebActionInfo();
		// Lowercased and cut at the first ?, so a.JPG?w=1 becomes a.jpg and counts as an image.
		String path = url.toLowerCase();
		if (path.indexOf('?') > -1)
			path = path.substring(0, path.indexOf('?'));

		// The Jump.aspx test is case-sensitive on the original URL.
		if (url.startsWith(URLParam.APIURL(context, "")) && url.indexOf("Jump.aspx?") > -1) {
			// built-in jump links: Action=<index in the home menu>, ActionGroup=<ZID>, AIID=<shared item>
			Uri uri = Uri.parse(url);
			// When several parameters are present, Action wins over ActionGroup, and ActionGroup
			// wins over AIID.
			if (uri.getQueryParameter("Action") != null) {
				info.webActionType = WebActionType.ACTION;
				info.PlusParam = uri.getQueryParameter("Action");
			} else if (uri.getQueryParameter("ActionGroup") != null) {
				info.webActionType = WebActionType.ACTIONGROUP;
				info.PlusParam = uri.getQueryParameter("ActionGroup");
			} else if (uri.getQueryParameter("AIID") != null && context instanceof Activity) {
				// The share dialog opens here, and the info stays NONE; a non-numeric AIID throws
				// NumberFormatException out of this method.
				ActionHandle.GetShareActionItemDialog((Activity) context, Long.parseLong(uri.getQueryParameter("AIID")));
			}
		} else if (url.startsWith("actionitems:")) {
			// Everything after the prefix must be an integer ZID, or NumberFormatException leaves
			// this method.
			final int ZID = Integer.parseInt(url.substring("actionitems:".length()));
			// Bound to the main looper, so results reach the UI thread whatever thread called this
			// method.
			final Handler handler = new Handler(Looper.getMainLooper());
			new Thread() {
				@Override
				public void run() {
					try {
						final Model.ZIDInfo zidinfo = Content.ZIDActionItems(context, ZID, false, false);
						handler.post(new Runnable() {
							public void run() {
								// More than one item opens the group screen, exactly one opens
								// that action directly, and none does nothing.
								if (zidinfo.ActionItems.size() > 1) {
									Intent intent = new Intent(context, ContentActivityGroup.class);
									intent.putExtra("zidinfo", zidinfo);
									startIntent(context, intent);
								} else if (zidinfo.ActionItems.size() == 1) {
									// The Activity form is used when possible; otherwise the plain
									// context form.
									if (context instanceof Activity)
										ActionHandle.GetOpenIntent((Activity) context, zidinfo.ActionItems.get(0));
									else
										ActionHandle.GetOpenIntent(context, zidinfo.ActionItems.get(0));
								}
							}
						});
					} catch (final Exception e) {
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}.start();
		} else if (url.startsWith("tel:")) {
			startIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else if (url.startsWith("mailto:") || url.startsWith("sms:")) {
			startIntent(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		} else if (url.startsWith("market:")) {
			startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.startsWith("rtsp:")) {
			Intent intent = new Intent(context, MediaPlayerActivity.class);
			intent.putExtra("url", url);
			startIntent(context, intent);
		} else if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
			Intent intent = new Intent(context, ImageViewDialogActivity.class);
			// The image URL is passed under the SourceID extra.
			intent.putExtra("SourceID", url);
			startIntent(context, intent);
		} else {
			info.IsOrgURL = true;
		}
		return info;
	}

	private static void startIntent(Context context, Intent intent) {
		// Starting an activity from a non-Activity context requires NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
