/*
 * Sends HTTP requests for JSON documents, images and multipart uploads, and turns each response
 * into a JSONObject, a saved file, bytes in a caller's stream or a Bitmap. Each method that opens
 * a connection runs the same loop: connect directly or through the HTTP proxy at proxyip port 80,
 * retry up to three more times on plain I/O failures, and throw an Exception carrying a
 * user-facing message when every attempt fails. The static flags proxy and currentproxy are shared
 * by all these methods: each call clears proxy, failures may flip it, and a successful response
 * copies it into currentproxy so the next call starts in the mode that last worked. The JSON path
 * adds a file cache on external storage that is read before the request, written after a
 * successful one, and read again as a fallback when the request fails.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.ralrotra.client664809.json.JSONException;
import cn.ralrotra.client664809.json.JSONObject;
import cn.ralrotra.client664809.json.JSONTokener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

//api请求接口类,用于请求不同的json接口返回内容,
public class WebIF {
	/**
	 * Used as both the connect and the read timeout, in milliseconds, by every method except
	 * PostFile, which sets its own 120 seconds.
	 */
	private static int timeout = 10000;// 定义超时时间为10秒钟
	/**
	 * Proxy mode of the attempt in progress: each request method clears it at entry, the
	 * IOException handler may flip it between attempts, and it is copied to currentproxy once a
	 * response succeeds.
	 */
	private static boolean proxy = false; // 请求web服务时，是否使用代理方式
	
	/**
	 * Written only after a successful response, so it carries the working mode into later calls;
	 * when true, even the first attempt of a call goes through the proxy.
	 */
	private static boolean currentproxy =false;//当前网络是否是cmwap网络

	// cmwap网络代理的ip地址
	public static String proxyip = "10.0.0.172";

	/**
	 * 获取服务器返回的JSONObject对象，缓存未过期时直接返回缓存内容
	 * 
	 * @param url
	 *            JSON对象的服务地址
	 */
	public static JSONObject GetJSONObject(Context context, String url, int currentCacheSec, boolean useCache, boolean getLatest)throws Exception {
		String cacheFileName = "";
		JSONObject cache = null;

		// The cache is read first only when caching is enabled (currentCacheSec > 0), fallback is
		// allowed (useCache) and the caller did not ask for fresh data.
		if (currentCacheSec > 0) {
			if (useCache && !getLatest){
				// The name is derived from the URL alone, while the writer in the five-argument
				// overload derives it from url plus "?" plus post; for a URL split below into base
				// and query, that rebuilds the original string, so both refer to the same file.
				cacheFileName = "ZHUI_JSONCACHE_"	+ Func.EncodeMD5Hex(url) + ".json";
				// When external storage is not mounted the cache is skipped and the request goes
				// to the network.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					String cachePath = Environment.getExternalStorageDirectory().getPath() 
							+ File.separatorChar+ "Android/data/" + context.getPackageName()+ "/files/" + cacheFileName;
					File cacheFile = new File(cachePath);

					if (cacheFile.exists()) {
						// Age in whole seconds since the file was last written; for example a file
						// written 90,000 ms ago is 90 s old, fresh for currentCacheSec 120 and
						// stale for 60.
						long cacheAgeSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()- cacheFile.lastModified());
						if (cacheAgeSec < currentCacheSec) {
							FileInputStream fis = new FileInputStream(cacheFile);
							try {
							// Parse errors here are not caught, so a corrupt cache file makes this
							// method throw instead of going to the network.
							JSONTokener jsonParser = new JSONTokener(new InputStreamReader(fis, "UTF-8"));
							cache = new JSONObject(jsonParser);
							} finally {
								fis.close();
							}
							return cache;
						}
					}
				}
			}
		}
		// 网址过长时，将参数部分改为POST方式提交
		if (url.indexOf("?") > 0 && url.length() > 1000) {
			cache = GetJSONObject(context, url.substring(0, url.indexOf("?")),
					url.substring(url.indexOf("?") + 1), currentCacheSec,useCache);
		} else {

			// URLs without a '?' or of 1000 characters or fewer go out as GET, signalled to the
			// overload by an empty post string.
			cache = GetJSONObject(context, url, "", currentCacheSec,useCache);
			
		}
		return cache;
	}

	/**
	 * 获取服务器返回的JSONObject对象
	 * 
	 * @param url
	 *            JSON对象的服务地址
	 */
	public static JSONObject GetJSONObject(Context context, final String url,
			String post, int currentCacheSec, boolean useCache) throws Exception {
		int retry = 1;// 是否继续请求，1代表继续请求，0代表停止
		int failCount = 0;////未找到服务的次数

		String exMsg = "";// 异常返回的错误内容，根据exMsg提示界面报错内容
		JSONObject jsonObj;// 用于接收JSON返回内容对象

		// 禁用keepAlive

		proxy = false;
		// This sets a JVM-wide system property, so it affects every HttpURLConnection opened in
		// the process afterwards, not only these requests.
		System.setProperty("http.keepAlive", "false");		
		
		while (retry != 0) {// 在允许重试的次数内，进行请求
			// The loop runs again only if a catch block sets retry back to 1. A non-200 status,
			// a timeout, a bad URL or a parse error ends the loop after one attempt.
			retry = 0;// 将标志置位为0，如果在请求过程中出现网络异常可再次重试
			// 链接的初始化，请求结束或出错时在finally中释放
			HttpURLConnection conn = null;
			try {
				// 实例化url
				URL jsonurl = new URL(url);

				
				// proxy was just cleared, so on the first pass this depends only on currentproxy;
				// on later passes it reflects the flip made by the IOException handler.
				if (proxy || currentproxy) {
					// 是cmwap使用代理方式
					proxy = true;// 采用代理方式
					conn = (HttpURLConnection) jsonurl
							.openConnection(new Proxy(Proxy.Type.HTTP, 
									new InetSocketAddress(proxyip, 80)));
					
				} else {
					conn = (HttpURLConnection) jsonurl.openConnection();
				}
							
				// 链接和获取数据的超时时间设置，这里设置为10秒钟
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				// 使用GET or POST方式
				if (post.equals("") == false) {
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod("POST");// 提交模式
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				} else {
					conn.setRequestMethod("GET");
				}

				// 不使用缓冲
				conn.setUseCaches(false);
				// 设置接收数据的字符编码，避免出现乱码
				conn.setRequestProperty("Charset", "UTF-8");

				// 允许服务器使用gzip压缩
				conn.setRequestProperty("Accept-Encoding", "gzip");

				if (post.equals("") == false) {
					// POST提交方式
					DataOutputStream dos = new DataOutputStream(conn
							.getOutputStream());
					
					// writeBytes keeps only the low eight bits of each char, so post must already
					// be percent-encoded ASCII.
					dos.writeBytes(post);
					dos.flush();
					dos.close();
				}

				// POST GET 方法区别结束


				// 真正连接
				conn.connect();

				// 获取返回状态
				int responsestate = conn.getResponseCode();

				// Only 200 counts as success; any other status, including other 2xx codes, is
				// recorded in exMsg and ends the loop without a retry.
				if (responsestate == HttpURLConnection.HTTP_OK) {
					currentproxy = proxy; //使用原有网络连接方式
					
					// 响应成功，则执行
					// 接收数据
					InputStream is = conn.getInputStream();

					String encoding = conn.getContentEncoding();

					if (encoding != null
							&& encoding.equalsIgnoreCase("gzip")) {// 判断返回内容是否采用gzip压缩
						
						is = new GZIPInputStream(is);// 创建gzip压缩流
					}

					// 对接收到的JSON字符串转换成utf-8格式
					JSONTokener jsonParser = new JSONTokener(
							new InputStreamReader(is, "UTF-8"));
					// 将json字符串转换成jsonObject
					jsonObj = new JSONObject(jsonParser);//

					// 将返回的JSON信息记录至缓存文件中
					if (currentCacheSec > 0 && jsonObj.has("StatusInfo") && jsonObj.getJSONObject("StatusInfo").getString("Status").equals("1")) {
						// 缓存以完整网址（含POST提交的参数）命名，与读取缓存时一致
						String cacheFileName = "ZHUI_JSONCACHE_"	+ Func.EncodeMD5Hex(post.equals("") ? url : url + "?" + post) + ".json";
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							String cachePath = Environment.getExternalStorageDirectory().getPath() 
									+ File.separatorChar+ "Android/data/" + context.getPackageName()+ "/files/" + cacheFileName;
							try {
								// 创建缓存文件

								File cacheFile = new File(cachePath);

								// Parent directories are created only when the file is missing; an
								// existing file is simply overwritten below.
								if (!cacheFile.exists()) {
									cacheFile.getParentFile().mkdirs();

									cacheFile.createNewFile();// 创建文件
								}

								// Opening with append false truncates the old content, and the
								// rewrite updates lastModified, so the cached entry's age restarts
								// at zero.
								FileOutputStream outputStream = new FileOutputStream(cacheFile, false);

								outputStream.write(jsonObj.toString().getBytes("UTF-8"));

								outputStream.close();
							} catch (Exception ex) {
								// A failed cache write is only logged; the parsed response is
								// still returned to the caller.
								ex.printStackTrace();
							}
						}
					}

					// 操作结束后关闭连接
					is.close();
					if (conn != null) {
						conn.disconnect();
					}

					// 将jsonObj内容返回
					return jsonObj;
				} else {
					// 响应不成功时，记录错误信息；
					exMsg = "服务器端返回错误状态：" + responsestate;
					if (conn != null) {
						conn.disconnect();
					}
				}

			} catch (MalformedURLException e) {
				// A malformed URL cannot succeed on retry, so retry stays 0 and the loop ends.
				exMsg = "网址格式错误,请确认：" + url;

			} catch (SocketTimeoutException e) {
				// 链接或读取数据超时
				exMsg = "连接服务器超时，请重试";

			} catch (IOException e) {
				// Only IOException (other than a timeout) triggers a retry. After the fourth such
				// failure retry stays 0, the loop ends and exMsg holds the network error text.
				failCount++;
				if (failCount <= 3) {
					// 在前三次网络连接失败后，允许重新连接。
					retry = 1;

				} else {
					// 网络连接错误
					exMsg = "网络连接错误，请确认您的网络是否正常。";// 网络连接错误
				}

				// String.valueOf turns a null message into "null", so this test cannot throw.
				// Trace: a direct attempt fails with "Network is unreachable", proxy becomes true
				// and the next pass uses the proxy; if that pass fails with any IOException, proxy
				// flips back to false, so attempts alternate between modes.
				if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
						|| String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
					// 是cmwap使用代理方式,采用代理方式
					proxy = true;
				} else if (proxy) {
					// 使用普通方式
					proxy = false;
				}
			} catch (JSONException ex) {
				// 解析JSON字符串过程中出现异常
				exMsg = "数据解析错误：" + ex.getMessage();
			} catch (Exception ex) {
				// 在解析过程中出现其他异常
				exMsg = "出现错误：" + ex.getMessage();
			} finally {
				// Runs on every pass, including after a return or before a retry, so disconnect
				// may be called again on a connection already closed above.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		// 获取数据失败时，如果存在未过期的缓存文件，返回缓存数据，否则抛出异常
		if (useCache) {

			// Same key as the cache write above, so a POST request falls back to the file stored
			// for its full url?post string.
			String cacheFileName = "ZHUI_JSONCACHE_"+ Func.EncodeMD5Hex(post.equals("") ? url : url + "?" + post) + ".json";

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				String cachePath = Environment.getExternalStorageDirectory().getPath() 
						+ File.separatorChar+ "Android/data/" + context.getPackageName()+ "/files/" + cacheFileName;
				File cacheFile = new File(cachePath);
				// The same freshness window as the first read; with currentCacheSec 0 no file
				// qualifies unless its timestamp lies in the future.
				if (cacheFile.exists()
						&& TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - cacheFile.lastModified()) < currentCacheSec) {// 存在缓存文件；

					FileInputStream fis = new FileInputStream(cacheFile);
					try {
					JSONTokener jsonParser = new JSONTokener(
							new InputStreamReader(fis, "UTF-8"));
					// 将json字符串转换成jsonObject
					jsonObj = new JSONObject(jsonParser);//
					} finally {
						fis.close();
					}

					return jsonObj;
				}
			}
		}

		// exMsg holds the message of the last failed attempt, set by whichever handler or status
		// branch ended the loop.
		throw new Exception(exMsg);// 无缓存文件同时抛出异常；
	}

	/**
	 * 下载图片并保存到本地文件
	 * 
	 * @param url
	 *            图片地址的服务地址
	 * @param localfile
	 *            图片保存到本地的地址及文件名称（不含扩展名）
	 * @return 返回图片保存到本地后的文件路径及名称
	 */
	public static String DownloadImageToFile(final String url,
			final String localfile) throws Exception {
		// The path starts without an extension; one is appended below from the response's
		// Content-Type.
		String imgfile = localfile;
		int retry = 1;// 是否继续请求，1代表继续请求，0代表停止
		int failCount =0;//未找到服务的次数

		String exMsg = "";// 异常返回的错误内容，根据exMsg提示界面报错内容
		// 禁用keepAlive
		proxy = false;
		System.setProperty("http.keepAlive", "false");		

		while (retry != 0) {// 在允许重试的次数内，进行请求
			retry = 0;// 将标志置位为0，如果在请求过程中出现网络异常可再次重试
			try {
				// 实例化url
				URL imageUrl = new URL(url);

				// 链接的初始化
				HttpURLConnection conn;
				if (proxy || currentproxy) {

					// 是cmwap使用代理方式
					proxy = true;// 采用代理方式
					conn = (HttpURLConnection) imageUrl
							.openConnection(new Proxy(Proxy.Type.HTTP, 
									new InetSocketAddress(proxyip, 80)));
				} else {
					conn = (HttpURLConnection) imageUrl.openConnection();
				}

				// 链接和获取数据的超时时间设置，这里设置为10秒钟
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				// 使用GET方式

				conn.setRequestMethod("GET");

				// 不使用缓冲
				conn.setUseCaches(false);
				// 设置接收数据的字符编码，避免出现乱码
				conn.setRequestProperty("Charset", "UTF-8");

				// 允许服务器使用gzip压缩
				conn.setRequestProperty("Accept-Encoding", "gzip");

				// 真正连接
				conn.connect();

				// 获取返回状态
				int responsestate = conn.getResponseCode();
				// Read before the status check; if the server sends no Content-Type, the
				// toLowerCase calls below throw NullPointerException, which the generic handler
				// records without a retry.
				String imgtype = conn.getContentType();// 获取http返回的文件类型
				if (responsestate == HttpURLConnection.HTTP_OK) {
					currentproxy = proxy;
					// 响应成功，则执行
					// 接收数据
					InputStream is = conn.getInputStream();

					String encoding = conn.getContentEncoding();

					if (encoding != null
							&& encoding.equalsIgnoreCase("gzip")) {// 判断返回内容是否采用gzip压缩

						is = new GZIPInputStream(is);// 创建gzip压缩流
					}
					// 根据返回的文件类型确定扩展名
					if (imgtype.toLowerCase().endsWith("png")) {

						// For example Content-Type image/png gives localfile + ".png"; a type
						// matching none of the five suffixes leaves the path without an extension.
						imgfile = imgfile + ".png";

					} else if (imgtype.toLowerCase().endsWith("jpg")) {

						imgfile = imgfile + ".jpg";

					} else if (imgtype.toLowerCase().endsWith("jpeg")) {

						imgfile = imgfile + ".jpeg";

					} else if (imgtype.toLowerCase().endsWith("bmp")) {

						imgfile = imgfile + ".bmp";

					} else if (imgtype.toLowerCase().endsWith("gif")) {

						imgfile = imgfile + ".gif";

					}

					FileOutputStream fos = null;

					File fp = new File(imgfile);

					{
						// Creates the file or truncates an existing one at the final path, so a
						// failed copy must remove it.
						fos = new FileOutputStream(fp);

						// Copies in 5000-byte chunks; each read may return fewer bytes, and only
						// leng bytes are written.
						byte[] buffer = new byte[5000];

						int leng = 0;

						try {
						while ((leng = is.read(buffer)) != -1) {

							fos.write(buffer, 0, leng);

						}
						} catch (IOException e) {
							// 读取中断时释放流和连接，并删除不完整的文件
							fos.close();
							is.close();
							conn.disconnect();
							// Deleting the partial file keeps a truncated image from being left
							// behind; the rethrown exception reaches the outer handlers, so a
							// plain IOException may retry while a read timeout ends the loop.
							fp.delete();
							throw e;
						}

						fos.flush();

						fos.close();

						is.close();

						if (conn != null) {
							conn.disconnect();
						}

					}

					// The returned path includes the extension chosen above, which may differ from
					// localfile.
					return imgfile;
				} else {
					// 响应不成功时，记录错误信息；
					exMsg = "服务器端返回错误状态：" + responsestate;
					if (conn != null) {
						conn.disconnect();
					}

				}

			} catch (MalformedURLException e) {
				exMsg = "网址格式错误,请确认：" + url;
			} catch (SocketTimeoutException e) {
				// 网络连接超时
				exMsg = "连接服务器超时，请重试";

			} catch (IOException e) {
				failCount++;
				if (failCount <= 3) {
					// 在前三次网络连接失败后，允许重新连接。
					retry = 1;
				} else
					exMsg = "网络连接错误，请确认您的网络是否正常。";// 网络连接错误

				if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
						|| String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
					// 是cmwap使用代理方式,采用代理方式
					proxy = true;
				} else if (proxy) {
					// 使用普通方式
					proxy = false;
				}
			} catch (Exception e)
			{
				// 下载过程中出现其他异常
				exMsg = "出现错误：" + e.getMessage();
			}
		}

		// 获取数据失败时，抛出异常
		throw new Exception(exMsg);
	}

	/**
	 * Streams the image body into out, which the caller opens; on success this method flushes and
	 * closes it, on failure it is left open and an Exception with the last message is thrown.
	 */
	public static void DownloadImageToCacheFile(final String url,	final FileOutputStream out) throws Exception {
		int retry = 1;// 是否继续请求，1代表继续请求，0代表停止
		int failCount = 0;// 未找到服务的次数

		String exMsg = ""; // 异常返回的错误内容，根据exMsg提示界面报错内容

		// 禁用keepAlive
		proxy = false;
		System.setProperty("http.keepAlive", "false");
		while (retry != 0) {
			// 在允许重试的次数内，进行请求
			retry = 0; // 将标志置位为0，如果在请求过程中出现网络异常可再次重试
			try {
				// 实例化url
				URL imageUrl = new URL(url);
				// 链接的初始化
				HttpURLConnection conn;
				if (proxy || currentproxy) {
					// 是cmwap使用代理方式
					proxy = true; // 采用代理方式
					conn = (HttpURLConnection) imageUrl
							.openConnection(new Proxy(Proxy.Type.HTTP,
									new InetSocketAddress(proxyip, 80)));
				} else {
					conn = (HttpURLConnection) imageUrl.openConnection();
				}

				// 链接和获取数据的超时时间设置，这里设置为10秒钟
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				// 使用GET方式
				conn.setRequestMethod("GET");
				// 不使用缓冲
				conn.setUseCaches(false);
				// 设置接收数据的字符编码，避免出现乱码
				conn.setRequestProperty("Charset", "UTF-8");
				// 允许服务器使用gzip压缩
				conn.setRequestProperty("Accept-Encoding", "gzip");
				// Asks the server to close the connection after this response, in addition to the
				// keep-alive property set above.
				conn.setRequestProperty("Connection", "Close");

				// 真正连接
				conn.connect();
				// 获取返回状态
				int responsestate = conn.getResponseCode();
				if (responsestate == HttpURLConnection.HTTP_OK) {
					currentproxy = proxy;
					// 响应成功，则执行
					// 接收数据
					InputStream is = conn.getInputStream();
					String encoding = conn.getContentEncoding();
					if (encoding != null
							&& encoding.equalsIgnoreCase("gzip")) {
						// 判断返回内容是否采用gzip压缩
						is = new GZIPInputStream(is); // 创建gzip压缩流
					}
					byte[] buffer = new byte[5000];
					int leng = 0;
					while ((leng = is.read(buffer)) != -1) {
						out.write(buffer, 0, leng);
					}
					out.flush();
					// The caller's stream is closed here, so it cannot be written to again after a
					// successful call.
					out.close();
					is.close();
					if (conn != null) {
						conn.disconnect();
					}
					return;
				} else {
					// 响应不成功时，记录错误信息；
					exMsg = "服务器端返回错误状态：" + responsestate;
					if (conn != null) {
						conn.disconnect();
					}
				}
			} catch (MalformedURLException e) {
				exMsg = "网址格式错误,请确认：" + url;
			} catch (SocketTimeoutException e) {
				// 网络连接超时
				exMsg = "连接服务器超时，请重试";
			} catch (IOException e) {
				
				failCount++;
				if (failCount <= 3) {
					// 在前三次网络连接失败后，允许重新连接。
					retry = 1;
				} else
					exMsg = "网络连接错误，请确认您的网络是否正常。";// 网络连接错误
				
				if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
						|| String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
					// 是cmwap使用代理方式,采用代理方式
					proxy = true;
				} else if (proxy) {
					// 使用普通方式
					proxy = false;
				}
			} catch (Exception e) {
				// 下载过程中出现其他异常
				exMsg = "出现错误：" + e.getMessage();
			}
		}
		
		// 获取数据失败时，抛出异常
		throw new Exception(exMsg);
	}

	/**
	 * 远程读取图片
	 * 
	 * @param urlString
	 * @return
	 * @throws Exception
	 */
	public static Bitmap ImageShow(final String urlString) throws Exception {
		int retry = 1;// 是否继续请求，1代表继续请求，0代表停止
		int failCount = 0;// 未找到服务的次数
		String exMsg = "";// 异常返回的错误内容，根据exMsg提示界面报错内容

		// 禁用keepAlive
		proxy = false;
		System.setProperty("http.keepAlive", "false");
		while (retry != 0) {// 在允许重试的次数内，进行请求
			retry = 0;// 将标志置位为0，如果在请求过程中出现网络异常可再次重试
			try {
				URL ImageUrl = new URL(urlString);
				// 链接的初始化
				HttpURLConnection conn;
				if (proxy || currentproxy) {
					// 是cmwap使用代理方式
					proxy = true;// 采用代理方式
					conn = (HttpURLConnection) ImageUrl
							.openConnection(new Proxy(Proxy.Type.HTTP, 
									new InetSocketAddress(proxyip, 80)));
				} else {
					conn = (HttpURLConnection) ImageUrl.openConnection();
				}

				// 链接和获取数据的超时时间设置，这里设置为10秒钟
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoInput(true);

				// No explicit connect or status check: getInputStream connects, and for error
				// statuses HttpURLConnection raises an IOException, which goes through the retry
				// handler below.
				InputStream is = conn.getInputStream();

				// decodeStream returns null when the bytes are not a decodable image, and that
				// null is returned to the caller as-is.
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				is.close();
				// The mode is remembered as soon as the body was read, whatever the decode
				// produced.
				currentproxy = proxy;
				if (conn != null) {
					conn.disconnect();
				}
				return bitmap;
			} catch (MalformedURLException e) {
				exMsg = "网址格式错误,请确认：" + urlString;
			} catch (SocketTimeoutException e) {
				// 响应超时
				exMsg = "连接服务器超时，请重试";
			} catch (IOException e) {
				failCount++;
				if (failCount <= 3) {
					// 在前三次网络连接失败后，允许重新连接。
					retry = 1;
				} else
					exMsg = "网络连接错误，请确认您的网络是否正常";// 网络连接错误

				if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
						|| String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
					// 是cmwap使用代理方式,采用代理方式
					proxy = true;
				} else if (proxy) {
					// 使用普通方式
					proxy = false;
				}

			} catch (Exception e) {
				// 读取图片过程中出现其他异常
				exMsg = "Exception ex：" + e.getMessage();
			}
		}

		// 获取数据失败时，抛出异常
		throw new Exception(exMsg);
	}

	/**
	 * 上传文件
	 * 
	 * @param actionUrl
	 *            上传的路径
	 * @param param
	 *            其他数据
	 * @param files
	 *            文件
	 * @throws Exception
	 */
	public static JSONObject PostFile(final String actionUrl, final String param,
			final FormFile[] files) throws Exception {
		// Fixed boundary string; parameter values and file data must not contain a line made of
		// "--" plus this value, or the server would split the body at the wrong place.
		String BOUNDARY = "7d4a6d158c9sf"; // 定义数据分隔线
		JSONObject jsonObj = null;
		System.setProperty("http.keepAlive", "false");
		proxy = false;
		int retry = 1; // 是否继续请求，1代表继续请求，0代表停止
		int failCount = 0;// 未找到服务的次数
		String exMsg = ""; // 异常返回的错误内容，根据exMsg提示界面报错内容

		while (retry == 1) {
			// 在允许重试的次数内，进行请求
			retry = 0; // 将标志置位为0，如果在请求过程中出现网络异常可再次重试
			try {
				// 实例化url
				URL url = new URL(actionUrl);
				// 链接的初始化
				HttpURLConnection conn;
				if (proxy || currentproxy) {
					// 是cmwap使用代理方式
					proxy = true; // 采用代理方式
					conn = (HttpURLConnection) url.openConnection(new Proxy( 
							Proxy.Type.HTTP,
							new InetSocketAddress(proxyip, 80)));
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				// 允许Input、Output，不使用Cache
				conn.setConnectTimeout(1000 * 120);
				conn.setReadTimeout(1000 * 120);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");// 提交模式

				// 设置请求头参数
				conn.setRequestProperty("Connection", "Close");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", "multipart/form-data"
						+ "; boundary=" + BOUNDARY);

				// All headers are set before this call, since they cannot be changed once the
				// connection is open.
				conn.connect();
				StringBuilder sb = new StringBuilder();

				// 上传的表单参数部分
				String[] pairs = param.split("&");
				for (String pair : pairs) {
					String[] query = pair.split("=");
					if (query.length == 2) {
						sb.append("--" + BOUNDARY + "\r\n");
						sb.append("Content-Disposition: form-data; name=\""
								+ query[0] + "\"" + "\r\n\r\n");
						sb.append(URLDecoder.decode(query[1], "UTF-8"));

						sb.append("\r\n");
					}
				}
				// 写入输出流，上传表单参数
				DataOutputStream dos = new DataOutputStream(conn
						.getOutputStream());

				// getBytes() uses the platform default charset for the parameter parts.
				dos.write((sb.toString()).getBytes());

				// 上传的文件部分
				for (FormFile file : files) {
					StringBuilder sb2 = new StringBuilder();

					sb2.append("--" + BOUNDARY + "\r\n");
					sb2.append("Content-Disposition: form-data;name=\""
							+ file.getFormname() + "\";" + "filename=\""
							+ URLEncoder.encode(file.getFilename()) + "\"\r\n");
					sb2.append("Content-Type: " + file.getContentType()
							+ "\r\n\r\n");

					// 发送上传
					dos.writeBytes(sb2.toString());

					// File contents are written raw after the part headers, followed by CRLF
					// before the next boundary.
					dos.write(file.getData(), 0, file.getData().length);

					dos.writeBytes("\r\n");
				}

				// 定义最后数据分隔线，即--加上BOUNDARY再加上--
				// 发送结束
				dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
				// 清空缓冲区，向服务器端写入数据
				dos.flush();
				// 关闭流
				dos.close();

				// 请求返回状态信息
				int res = conn.getResponseCode();
				// Only 200 is parsed; any other status records the code in exMsg and ends the loop
				// without retrying.
				if (res == HttpURLConnection.HTTP_OK) {// 成功传输
					currentproxy = proxy;
					InputStream input = conn.getInputStream();
					String encoding = conn.getContentEncoding();
					if (encoding != null
							&& encoding.equalsIgnoreCase("gzip")) {
						// 判断返回内容是否采用gzip压缩
						input = new GZIPInputStream(input); // 创建gzip压缩流
					}
					JSONTokener jsonParser = new JSONTokener(
							new BufferedReader(
									new InputStreamReader(input, "UTF-8")));
					jsonObj = new JSONObject(jsonParser);//
					input.close();
					if (conn != null) {
						conn.disconnect();
					}
					return jsonObj;
				} else { // 请求不成功时记录错误信息
					exMsg = "服务器端返回错误状态：" + res;
					if (conn != null) {
						conn.disconnect();
					}
				}

			} catch (MalformedURLException e) {
				exMsg = "网址格式错误,请确认：" + actionUrl;
			} catch (SocketTimeoutException e) {
				// 响应超时
				exMsg = "连接服务器超时，请重试";
			} catch (IOException e) {
				failCount++;
				if (failCount <= 3) {
					// 在前三次网络连接失败后，允许重新连接。
					retry = 1;
				} else
					exMsg = "网络连接错误，请确认您的网络是否正常";// 网络连接错误

				if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
						|| String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
					// 是cmwap使用代理方式,采用代理方式
					proxy = true;
				} else if (proxy) {
					// 使用普通方式
					proxy = false;
				}
			} catch (JSONException e) {
				// 解析JSON字符串过程中出现异常
				exMsg = "数据解析错误：" + e.getMessage();
			} catch (Exception e) {
				// 上传过程中出现其他异常
				exMsg = "出现错误：" + e.getMessage();
			}
		}
		// 获取数据失败时，抛出异常
		throw new Exception(exMsg);

	}

}
