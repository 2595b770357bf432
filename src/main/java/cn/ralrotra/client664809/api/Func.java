package cn.ralrotra.client664809.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Shared helpers: MD5 names, screen sizes, placeholder bitmaps and background image loading.
 */
public class Func {

	// 32 lowercase hex characters
	public static String EncodeMD5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
				sb.append(String.format("%02x", digest[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int GetScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(bmpGrayscale).drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Loads the picture in the background (memory cache, then a file in the cache dir, then the
	 * network) and sets it on the UI thread. An empty or failed URL leaves the current image.
	 */
	public static void setViewImage(final Context context, final ImageView view, final String url) {
		if (url == null || url.equals(""))
			return;
		// list rows reuse their views: only the last URL asked for a view may set its image
		view.setTag(url);
		Bitmap cached = BitmapCache.getInstance().getBitmap(url, context);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					File file = new File(context.getCacheDir(), "ZHUI_IMGCACHE_" + EncodeMD5Hex(url));
					if (!file.exists()) {
						FileOutputStream out = new FileOutputStream(file);
						try {
							WebIF.DownloadImageToCacheFile(url, out);
						} catch (Exception e) {
							out.close();
							file.delete();
							return null;
						}
					}
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap == null)
						file.delete();
					return bitmap;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;
				BitmapCache.getInstance().addCacheBitmap(bitmap, url);
				if (url.equals(view.getTag()))
					view.setImageBitmap(bitmap);
			}
		}.execute();
	}

	/**
	 * Reports a visited page to the server; failures are ignored.
	 */
	public static class SendNetCallBack extends AsyncTask<Object, Object, Object> {
		private Context context;
		private String url;
		private int showDes;

		public SendNetCallBack(Context context, String url, int showDes) {
			this.context = context;
			this.url = url;
			this.showDes = showDes;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Utility.NetCallBack(context, URLEncoder.encode(url, "UTF-8"), showDes);
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Downloads a named server image (execute(Context, name, ext)) into the view, scaled to w x h
	 * when both are known.
	 */
	public static class ImageDownTask extends AsyncTask<Object, Object, Bitmap> {
		private ImageView view;
		private int width;
		private int height;

		public ImageDownTask(ImageView view, int width, int height) {
			this.view = view;
			this.width = width;
			this.height = height;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			try {
				return Utility.GetImage((Context) params[0], params[1].toString(), params[2].toString());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null)
				return;
			if (width > 0 && height > 0)
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			view.setImageBitmap(bitmap);
		}
	}
}
