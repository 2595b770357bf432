/*
 * Exercises the API layer against ApiServer: WebIF's file cache and its error messages, long URLs,
 * URLParam's query string, Model's defaults for missing keys and Content's channel subscription
 * calls. api() joins URLParam.APIURL, a path and URLParam.Param. failure() returns the message of
 * the exception WebIF throws, and fails the test if none is thrown.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.URLParam;
import cn.ralrotra.client664809.api.WebIF;
import cn.ralrotra.client664809.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ApiServer;

public class ApiTest extends AppTest {

	String api(String path) {
		return URLParam.APIURL(app, "") + path + URLParam.Param(app);
	}

	String failure(String url, int cacheSec) {
		try {
			WebIF.GetJSONObject(app, url, cacheSec, true, false);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	@Test
	public void cacheAnswersWhileFreshAndOnlyThen() throws Exception {
		// External storage is mounted so that the cache file under it can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = api("/content/ZIDList.json?ZID=0");
		String live = WebIF.GetJSONObject(app, url, 60, true, false).toString();
		// With the server stopped, the second call within 60 s must be answered from the cache.
		ApiServer.stop();
		assertEquals(live, WebIF.GetJSONObject(app, url, 60, true, false).toString());
		// The cache file sits in the app's external files folder and is named by the MD5 hex of
		// the full URL.
		File cache = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
				+ app.getPackageName() + "/files/ZHUI_JSONCACHE_" + Func.EncodeMD5Hex(url) + ".json");
		// Backdated 61 s, the file is older than the 60 s allowed, so the request goes to the
		// stopped server and fails with the network error.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 61000));
		assertEquals("网络连接错误，请确认您的网络是否正常。", failure(url, 60));
	}

	@Test
	public void longUrlsAreSentAsPostAndFailuresAreWorded() throws Exception {
		// A padding of 1000 characters makes the URL long; the server must still read
		// CurrentPage=2 from it.
		StringBuilder pad = new StringBuilder();
		while (pad.length() < 1000)
			pad.append("x");
		JSONObject list = WebIF.GetJSONObject(app, api("/content/List.json?ActionID=1&CurrentPage=2&Pad=" + pad), 0, false, true);
		assertEquals(2, new Model.ListInfo(list).CurrentPageInfo.CurrentPage);
		// each long URL keeps its own cache file, found again by the same URL
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String one = api("/content/List.json?ActionID=1&CurrentPage=1&Pad=" + pad), two = one.replace("CurrentPage=1", "CurrentPage=2");
		WebIF.GetJSONObject(app, one, 60, true, false);
		WebIF.GetJSONObject(app, two, 60, true, false);
		ApiServer.stop();
		// Page 1 comes back from the cache, so the two long URLs did not share a file.
		assertEquals(1, new Model.ListInfo(WebIF.GetJSONObject(app, one, 60, true, false)).CurrentPageInfo.CurrentPage);
		ApiServer.start();
		// A missing path gives the status-code message, and an HTML page gives the parse-error
		// prefix.
		assertEquals("服务器端返回错误状态：404", failure(api("/nothing.json?a=1"), 0));
		assertTrue(failure(api("/web/more.html?a=1"), 0).startsWith("数据解析错误："));
	}

	@Test
	public void paramsCarryTheStoredLoginAndTheAppIds() {
		prefs("login").edit().putString("loginstr", "tok42").commit();
		// Param also fills URLParam.LoginStr from the stored login string.
		String p = URLParam.Param(app);
		assertEquals("tok42", URLParam.LoginStr);
		assertTrue(p, p.contains("&SoftID=664809&EncryptUserInfo=tok42"));
		assertTrue(p, p.endsWith("&CType=1,2,3,10&SCID=664809"));
	}

	@Test
	public void modelFillsDefaultsForMissingKeys() throws Exception {
		// Only StatusInfo is present, so the other fields take their defaults: empty strings and
		// empty lists.
		Model.ListInfo list = new Model.ListInfo(new JSONObject("{\"StatusInfo\":{\"Status\":1}}"));
		assertTrue(list.Status.Status);
		assertFalse(list.Status.NoRetry);
		assertEquals("", list.Comment);
		assertTrue(list.CItems.isEmpty() && list.ActionItems.isEmpty());
		Model.ZIDList home = new Model.ZIDList(new JSONObject("{\"ZIDInfos\":[{\"ZID\":3}]}"));
		assertNull(home.webMode);
		assertEquals("", home.OrgHTML + home.MoreURL + home.ZIDInfos.get(0).ZIMG);
		assertTrue(home.MenuActionItems.isEmpty() && home.ZIDInfos.get(0).ActionItems.isEmpty());
		Model.ActionItem item = new Model.ActionItem(new JSONObject("{\"ActionType\":2,\"SourceID\":\"s\",\"UIBack\":true}"));
		// Encode and re-parse must keep ActionType, SourceID and UIBack.
		Model.ActionItem back = new Model.ActionItem(new JSONObject(item.Encode()));
		assertEquals(2, back.ActionType);
		assertEquals("s", back.SourceID);
		assertTrue(back.UIBack);
	}

	@Test
	public void subscriptionsChangeTheUsersChannelList() throws Exception {
		loginAs("sub1", "pw");
		// A new user's list lacks channel 6. The test adds it and removes it again, and the full
		// channel list still contains it.
		assertFalse(zids(Content.ZIDList(app, 0, 320, true)).contains(6));
		assertTrue(Content.ZIDAdd(app, 6, 0, 0).Status.Status);
		assertTrue(zids(Content.ZIDList(app, 0, 320, true)).contains(6));
		assertTrue(Content.ZIDDel(app, 6).Status.Status);
		assertFalse(zids(Content.ZIDList(app, 0, 320, true)).contains(6));
		assertTrue(zids(Content.ZIDAllList(app, 0, 320, true)).contains(6));
	}

	static ArrayList<Integer> zids(Model.ZIDList list) {
		ArrayList<Integer> zids = new ArrayList<Integer>();
		for (Model.ZIDInfo z : list.ZIDInfos)
			zids.add(z.ZID);
		return zids;
	}
}
