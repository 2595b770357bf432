// Stand-in for the app's API servers (api.appserver.example, apiimg.appserver.example, img.appvendor.example):
// HTTP on 127.0.0.1:18080 (the JVM's http.proxyHost points there, so requests carry absolute URLs; routed by
// path). Answers are computed from the request, the catalogue stubs/server/catalogue.json, the pictures in
// stubs/server/images and what earlier requests stored: accounts and their login strings, subscriptions,
// shared items, push bindings.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
	public static final int PORT = Integer.getInteger("http.proxyPort", 18080);
	static final String API = "http://api.appserver.example";
	// the running server is registered in the system properties: each Robolectric sandbox loads its own copy of
	// this class, and the copy that starts last takes the port over with its own state
	static final String KEY = "standin.ApiServer";

	/** The catalogue, (re)loaded by reset(). */
	public static JSONObject cat;
	/** Every URL the app reported through NetCallBack.json, in order. */
	public static final List<String> visited = Collections.synchronizedList(new ArrayList<String>());
	/** Every request line's URL (path and query), in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	static HttpServer server;
	static Map<String, Account> accounts;	// by user name
	static Map<String, Account> tokens;		// by issued login string
	static List<JSONObject> shares;			// AIID n = index n-1
	static List<JSONObject> pushes;			// {id, ZhuiType, ZhuiID, NewContent}
	static Map<String, String> bindings;	// TSID -> login string ("" anonymous)
	static Map<String, Set<Long>> fetched;	// TSID -> push ids already fetched
	static Map<String, Integer> likes;		// item id -> count
	static KeyPair keys;
	static int orders;
	static SecureRandom random = new SecureRandom();

	static class Account {
		String name, password, token;
		ArrayList<Integer> zids = new ArrayList<Integer>();
		HashSet<Integer> muted = new HashSet<Integer>();
	}

	public static synchronized void start() throws Exception {
		Object running = System.getProperties().get(KEY);
		if (running != null && running == server)
			return;
		if (running != null)
			((HttpServer) running).stop(0);
		System.setProperty("java.awt.headless", "true");
		if (cat == null)
			reset();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			return; // served by another process
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.getProperties().put(KEY, server);
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		if (System.getProperties().get(KEY) == server)
			System.getProperties().remove(KEY);
		server = null;
	}

	/** Reloads the catalogue and forgets accounts, shares, subscriptions, bindings, requests and reported URLs. */
	public static synchronized void reset() throws Exception {
		cat = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalogue.json")), "UTF-8"));
		accounts = new HashMap<String, Account>();
		tokens = new HashMap<String, Account>();
		shares = new ArrayList<JSONObject>();
		pushes = new ArrayList<JSONObject>();
		for (int i = 0; i < cat.getJSONArray("PushMessages").length(); i++)
			pushes.add(cat.getJSONArray("PushMessages").getJSONObject(i));
		bindings = new HashMap<String, String>();
		fetched = new HashMap<String, Set<Long>>();
		likes = new HashMap<String, Integer>();
		visited.clear();
		requests.clear();
		orders = 0;
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
	}

	/** Adds a push message (ZhuiType 1: ZhuiID is a key of PushItems; 2: ZhuiID is a ZID); returns its id. */
	public static synchronized long addPushMessage(int ZhuiType, int ZhuiID, String NewContent) throws Exception {
		long id = pushes.isEmpty() ? 1 : pushes.get(pushes.size() - 1).getLong("id") + 1;
		pushes.add(new JSONObject().put("id", id).put("ZhuiType", ZhuiType).put("ZhuiID", ZhuiID).put("NewContent", NewContent));
		return id;
	}

	/** Ids of the push messages waiting for a bound device: not yet fetched, not of a channel its user muted. */
	static synchronized List<Long> waiting(String tsid) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		if (!bindings.containsKey(tsid))
			return ids;
		Account a = tokens.get(bindings.get(tsid));
		for (JSONObject p : pushes)
			if (!fetched(tsid).contains(p.getLong("id")) && !(a != null && p.getInt("ZhuiType") == 2 && a.muted.contains(p.getInt("ZhuiID"))))
				ids.add(p.getLong("id"));
		return ids;
	}

	/** The message as the app's Tuisong JSON, marked fetched for this device; null when unknown. */
	static synchronized JSONObject fetch(String tsid, long id) throws Exception {
		for (JSONObject p : pushes)
			if (p.getLong("id") == id) {
				fetched(tsid).add(id);
				return new JSONObject().put("ZhuiType", p.getInt("ZhuiType")).put("ZhuiID", p.getInt("ZhuiID"))
						.put("NewContent", p.getString("NewContent")).put("NewLastID", id).put("SoftID", cat.getString("SoftID"));
			}
		return null;
	}

	static Set<Long> fetched(String tsid) {
		if (!fetched.containsKey(tsid))
			fetched.put(tsid, new HashSet<Long>());
		return fetched.get(tsid);
	}

	static void answer(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		requests.add(ex.getRequestURI().toString());
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Map<String, Integer> files = new HashMap<String, Integer>();
			byte[] in = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data"))
				multipart(in, contentType.substring(contentType.indexOf("boundary=") + 9), q, files);
			else if (in.length > 0)
				q.putAll(query(new String(in, "UTF-8")));
			Object r = route(ex.getRequestURI().getPath().toLowerCase(), q, files);
			if (r instanceof byte[]) {
				body = (byte[]) r;
				type = "image/png";
			} else if (r instanceof String) {
				body = ((String) r).getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			} else if (r != null) {
				body = r.toString().getBytes("UTF-8");
			} else {
				body = "Not Found".getBytes("UTF-8");
				code = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = e.toString().getBytes("UTF-8");
			code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static synchronized Object route(String path, Map<String, String> q, Map<String, Integer> files) throws Exception {
		Account me = tokens.get(str(q, "EncryptUserInfo"));
		switch (path) {
		case "/content/zidlist.json": {
			JSONObject r = status(new JSONObject(cat.getJSONObject("Home").toString()), true, "");
			JSONArray list = new JSONArray();
			if ("1".equals(q.get("GetAll")))
				list = cat.getJSONArray("Channels");
			else
				for (int zid : zids(me))
					if (channel(zid) != null)
						list.put(channel(zid));
			return r.put("ZIDInfos", list);
		}
		case "/content/ziditems.json": {
			JSONObject c = channel(num(q, "ZID"));
			return c == null ? reply(false, "频道不存在") : status(new JSONObject(c.toString()), true, "");
		}
		case "/content/zidadd.json":
		case "/content/ziddel.json": {
			int zid = num(q, "ZID");
			if (me == null)
				return reply(false, "请先登录");
			if (channel(zid) == null)
				return reply(false, "频道不存在");
			if (path.endsWith("zidadd.json")) {
				me.zids.remove((Integer) zid);
				int before = me.zids.indexOf(num(q, "BeforeZID")), after = me.zids.indexOf(num(q, "AfterZID"));
				me.zids.add(before >= 0 ? before : after >= 0 ? after + 1 : me.zids.size(), zid);
				return reply(true, "订阅成功");
			}
			return me.zids.remove((Integer) zid) ? reply(true, "已取消订阅") : reply(false, "未订阅该频道");
		}
		case "/content/list.json":
			return list(q, me);
		case "/content/show.json":
			return page(q);
		case "/content/newcheck.json": {
			long last = lnum(q, "LastID"), newest = last;
			int count = 0;
			String content = "";
			for (JSONObject p : pushes)
				if (p.getLong("id") > last) {
					count++;
					if (p.getLong("id") > newest) {
						newest = p.getLong("id");
						content = p.getString("NewContent");
					}
				}
			return reply(true, "").put("NewCount", count).put("NewContent", content).put("NewLastID", newest);
		}
		case "/content/share2aiid.json": {
			JSONObject item;
			try {
				item = new JSONObject(q.get("ActionItem"));
			} catch (Exception e) {
				return reply(false, "分享内容无效");
			}
			shares.add(new JSONObject().put("ActionItem", item).put("Title", q.containsKey("Title") ? q.get("Title") : ""));
			return reply(true, "").put("URL", API + "/Jump.aspx?AIID=" + shares.size());
		}
		case "/content/share2actionitem.json": {
			int n = num(q, "AIID");
			return n < 1 || n > shares.size() ? reply(false, "分享不存在")
					: reply(true, "").put("ActionItem", shares.get(n - 1).getJSONObject("ActionItem"));
		}
		case "/content/zactionitem.json": {
			JSONObject item = cat.getJSONObject("PushItems").optJSONObject("" + num(q, "ID"));
			return item == null ? reply(false, "推送内容不存在") : reply(true, "").put("ActionItem", item);
		}
		case "/apns/bind.json": {
			String tsid = q.containsKey("TOKEN") ? q.get("TOKEN") : "";
			if (!tsid.matches("[0-9a-fA-F]{32}"))
				return reply(false, "设备号无效");
			bindings.put(tsid, me == null ? "" : me.token);
			return reply(true, "绑定成功");
		}
		case "/pay/payget.json":
			return pay(q);
		case "/action/show.json": {
			JSONObject form = cat.getJSONObject("Forms").optJSONObject("" + num(q, "ActionID"));
			if (form == null)
				return reply(false, "表单不存在");
			JSONObject submit = new JSONObject(form.getJSONObject("Submit").toString()).put("ActionType", 4)
					.put("ActionID", num(q, "ActionID")).put("ZID", num(q, "ZID")).put("SourceID", str(q, "SourceID"));
			return reply(true, "").put("Title", form.getString("Title")).put("FormShows", form.getJSONArray("FormShows"))
					.put("ActionItems", new JSONArray().put(submit));
		}
		case "/action/catalog.json": {
			JSONArray items = cat.getJSONObject("Catalogs").optJSONArray(str(q, "CataLogID"));
			return items == null ? reply(false, "选项不存在") : reply(true, "").put("SelectItems", items);
		}
		case "/action/result.json":
			return result(q, files, me);
		case "/passport/userreg.json": {
			String name = str(q, "UserName"), password = str(q, "PassWord");
			if (name.equals("") || password.equals(""))
				return reply(false, "用户名和密码不能为空");
			if (accounts.containsKey(name))
				return reply(false, "用户名已存在");
			return reply(true, "注册成功").put("LoginStr", account(name, password).token);
		}
		case "/passport/userregauto.json": {
			String name;
			int n = 10001;
			while (accounts.containsKey(name = (q.containsKey("DevName") ? q.get("DevName") : "user") + n))
				n++;
			String password = String.valueOf(100000 + random.nextInt(900000));
			return reply(true, "自动注册成功").put("UserName", name).put("PassWord", password)
					.put("LoginStr", account(name, password).token);
		}
		case "/passport/userlogin.json": {
			Account a = accounts.get(str(q, "u"));
			if (a == null || !a.password.equals(str(q, "p")))
				return reply(false, "用户名或密码错误");
			return reply(true, "登录成功").put("LoginStr", a.token);
		}
		case "/passport/userpswedit.json":
			if (me == null)
				return reply(false, "请先登录");
			if (!me.password.equals(str(q, "OldPassWord")))
				return reply(false, "原密码错误");
			if (str(q, "NewPassWord").equals(""))
				return reply(false, "新密码不能为空");
			me.password = q.get("NewPassWord");
			return reply(true, "密码修改成功");
		case "/passport/usernameedit.json": {
			String name = str(q, "NewUserName");
			if (me == null)
				return reply(false, "请先登录");
			if (!me.password.equals(str(q, "PassWord")))
				return reply(false, "密码错误");
			if (name.equals("") || accounts.containsKey(name))
				return reply(false, "用户名已存在");
			accounts.remove(me.name);
			me.name = name;
			accounts.put(name, me);
			return reply(true, "用户名修改成功").put("LoginStr", me.token);
		}
		case "/utility/notify.json": {
			JSONArray notices = cat.getJSONArray("Notices"), items = new JSONArray();
			for (int i = 0; i < notices.length() && items.length() == 0; i++)
				if (notices.getJSONObject(i).getLong("NotifyID") > lnum(q, "LastID"))
					items.put(notices.getJSONObject(i));
			return reply(true, "").put("NotifyItems", items);
		}
		case "/utility/update.json": {
			JSONObject v = cat.getJSONObject("Version");
			if (num(q, "SoftVersion") >= v.getInt("SoftVersion"))
				return reply(false, "已是最新版本");
			return reply(true, "发现新版本").put("VersionName", v.getString("VersionName"))
					.put("Comment", v.getString("Comment")).put("DownURL", v.getString("DownURL"));
		}
		case "/utility/netcallback.json":
			visited.add(str(q, "U"));
			return reply(true, "");
		case "/utility/imageshow.ashx": {
			BufferedImage img = image(str(q, "U"));
			if (img == null)
				return null;
			double s = 1;
			if (num(q, "LimitWidth") > 0)
				s = Math.min(s, (double) num(q, "LimitWidth") / img.getWidth());
			if (num(q, "LimitHeight") > 0)
				s = Math.min(s, (double) num(q, "LimitHeight") / img.getHeight());
			if ("1".equals(q.get("ShowOrg")))
				s = 1;
			return png(img, (int) Math.max(1, Math.round(img.getWidth() * s)), (int) Math.max(1, Math.round(img.getHeight() * s)));
		}
		case "/utility/imagedown.ashx": {
			BufferedImage img = str(q, "e").equalsIgnoreCase("png") ? image(str(q, "p")) : null;
			return img == null ? null : png(img, img.getWidth(), img.getHeight());
		}
		case "/web/more.html": {
			StringBuilder html = new StringBuilder("<html><body><h3>更多频道</h3><ul>");
			JSONArray channels = cat.getJSONArray("Channels");
			for (int i = 0; i < channels.length(); i++)
				html.append("<li><a href=\"" + API + "/Jump.aspx?ActionGroup=" + channels.getJSONObject(i).getInt("ZID") + "\">"
						+ channels.getJSONObject(i).getString("ZName") + "</a> " + channels.getJSONObject(i).getString("ZComment") + "</li>");
			return html.append("</ul></body></html>").toString();
		}
		}
		// icons and pictures named by the catalogue: .../<w>x<h>/<name>.png scaled, .../<name>.png as stored
		if (path.endsWith(".png")) {
			BufferedImage img = image(path);
			Matcher size = Pattern.compile("/(\\d+)x(\\d+)/").matcher(path);
			if (img == null)
				return null;
			return size.find() ? png(img, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)))
					: png(img, img.getWidth(), img.getHeight());
		}
		return null;
	}

	// List.json: a catalogue list (items, categories, paging, Key filter), the newest items (ActionID 0),
	// the user's subscriptions (400), the channels to add (401) and the notice bindings (700)
	static JSONObject list(Map<String, String> q, Account me) throws Exception {
		int actionID = num(q, "ActionID"), zid = num(q, "ZID");
		JSONObject def = cat.getJSONObject("Lists").optJSONObject("" + actionID);
		JSONObject r = reply(true, "");
		List<JSONObject> items = new ArrayList<JSONObject>();
		LinkedList<JSONObject> path = null;
		int pageSize = 10;
		if (actionID == 0) {
			// the newest items of every list but the map list (its places show on the map)
			JSONArray lists = cat.getJSONObject("Lists").names();
			for (int i = 0; i < lists.length(); i++)
				if ((zid == 0 || opens(channel(zid), lists.getInt(i))) && cat.getJSONObject("Lists").getJSONObject(lists.getString(i)).optInt("UIControl") != 10)
					items(cat.getJSONObject("Lists").getJSONObject(lists.getString(i)), cat.getJSONObject("Lists").getJSONObject(lists.getString(i)), items);
			Collections.sort(items, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optString("AddDate").compareTo(a.optString("AddDate"));
				}
			});
			r.put("Title", zid == 0 ? "最新内容" : channel(zid) == null ? "最新" : channel(zid).getString("ZName") + "-最新");
		} else if (actionID == 400 || actionID == 401 || actionID == 700) {
			JSONArray channels = cat.getJSONArray("Channels");
			for (int i = 0; i < channels.length(); i++) {
				JSONObject c = channels.getJSONObject(i);
				boolean mine = zids(me).contains(c.getInt("ZID"));
				if (mine != (actionID == 401))
					items.add(channelItem(c, actionID, me != null && me.muted.contains(c.getInt("ZID"))));
			}
			r.put("Title", actionID == 400 ? "我的订阅" : actionID == 401 ? "添加订阅" : "绑定通知");
			if (actionID == 400)
				r.put("ActionItems", new JSONArray().put(new JSONObject().put("ActionName", "添加订阅").put("ActionType", 1)
						.put("ActionID", 401).put("UIBack", true)));
			if (actionID == 700)
				r.put("Comment", "关闭通知后，该频道的推送消息不再送达本机");
		} else if (def != null) {
			pageSize = def.optInt("PageSize", 10);
			r.put("Title", def.getString("Title")).put("Comment", def.optString("Comment")).put("ActionItems", def.optJSONArray("ActionItems"));
			if (def.has("Catalog")) {
				// categories: no CataID = the top level; a category with sub-categories lists them, else its items
				path = new LinkedList<JSONObject>();
				if (!q.containsKey("CataID"))
					path.add(def);
				else if (!cataPath(def, q.get("CataID"), path))
					return reply(false, "分类不存在");
				JSONObject node = path.getLast();
				if (path.size() > 1)
					r.put("Title", def.getString("Title") + "-" + node.getString("CataName"));
				if (node.has("Catalog")) {
					JSONArray children = node.getJSONArray("Catalog"), litems = new JSONArray();
					for (int i = 0; i < children.length(); i++)
						litems.put(new JSONObject().put("CataName", children.getJSONObject(i).getString("CataName"))
								.put("ActionParam", "&CataID=" + children.getJSONObject(i).getString("CataID"))
								.put("IMG", children.getJSONObject(i).optString("IMG"))
								.put("ActionItems", children.getJSONObject(i).optJSONArray("ActionItems")));
					return page(r, litems, "LItems", num(q, "CurrentPage"), pageSize, path);
				}
				items(def, node, items);
			} else
				items(def, def, items);
		} else {
			JSONObject unknown = reply(false, "列表不存在或已删除");
			unknown.getJSONObject("StatusInfo").put("NoRetry", true).put("ActionItems", new JSONArray()
					.put(new JSONObject().put("ActionName", "查看最新内容").put("ActionType", 1).put("ActionID", 0).put("UIBack", true)));
			return unknown;
		}
		JSONArray found = new JSONArray();
		for (JSONObject it : items)
			if (!q.containsKey("Key") || (it.optString("Title") + it.optString("Summary") + it.optString("cObject")).contains(q.get("Key")))
				found.put(it);
		return page(r, found, "CItems", num(q, "CurrentPage"), q.containsKey("PageSize") ? num(q, "PageSize") : pageSize, path);
	}

	// one page of rows; a category level also gets BackParam/HasBack from its path
	static JSONObject page(JSONObject r, JSONArray rows, String key, int page, int size, List<JSONObject> path) throws Exception {
		size = Math.max(1, size);
		int total = Math.max(1, (int) ((rows.length() + (long) size - 1) / size));
		page = Math.min(Math.max(1, page), total);
		JSONArray shown = new JSONArray();
		for (int i = (page - 1) * size; i < rows.length() && i < (long) page * size; i++)
			shown.put(rows.get(i));
		if (path != null && path.size() > 1)
			r.put("BackParam", path.size() > 2 ? "&CataID=" + path.get(path.size() - 2).getString("CataID") : "").put("HasBack", path.size() > 2);
		return r.put(key, shown).put("CurrentPageInfo", new JSONObject().put("TotalPages", total).put("CurrentPage", page));
	}

	static boolean cataPath(JSONObject node, String id, LinkedList<JSONObject> path) throws Exception {
		path.add(node);
		if (id.equals(node.optString("CataID")))
			return true;
		JSONArray children = node.optJSONArray("Catalog");
		for (int i = 0; children != null && i < children.length(); i++)
			if (cataPath(children.getJSONObject(i), id, path))
				return true;
		path.removeLast();
		return false;
	}

	// every item of a list node and its categories, with the list's item actions ("{id}" = the item's id)
	static void items(JSONObject list, JSONObject node, List<JSONObject> out) throws Exception {
		JSONArray its = node.optJSONArray("Items"), children = node.optJSONArray("Catalog");
		for (int i = 0; its != null && i < its.length(); i++) {
			JSONObject it = new JSONObject(its.getJSONObject(i).toString());
			out.add(it.put("ActionItems", new JSONArray(list.getJSONArray("ItemActions").toString().replace("{id}", it.getString("id")))));
		}
		for (int i = 0; children != null && i < children.length(); i++)
			items(list, children.getJSONObject(i), out);
	}

	static JSONObject findItem(String id) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONArray lists = cat.getJSONObject("Lists").names();
		for (int i = 0; i < lists.length(); i++)
			items(cat.getJSONObject("Lists").getJSONObject(lists.getString(i)), cat.getJSONObject("Lists").getJSONObject(lists.getString(i)), all);
		for (JSONObject it : all)
			if (it.getString("id").equals(id))
				return it;
		return null;
	}

	static boolean opens(JSONObject channel, int listID) throws Exception {
		for (int i = 0; channel != null && i < channel.getJSONArray("ActionItems").length(); i++)
			if (channel.getJSONArray("ActionItems").getJSONObject(i).optInt("ActionType") == 1
					&& channel.getJSONArray("ActionItems").getJSONObject(i).optInt("ActionID") == listID)
				return true;
		return false;
	}

	// a channel as a row of the subscription (400), add (401) or notice binding (700) list
	static JSONObject channelItem(JSONObject c, int listID, boolean muted) throws Exception {
		JSONArray actions = new JSONArray();
		if (c.getJSONArray("ActionItems").length() > 0)
			actions.put(new JSONObject(c.getJSONArray("ActionItems").getJSONObject(0).toString()).put("DefaultAction", true));
		String name = listID == 400 ? "取消订阅" : listID == 401 ? "订阅" : muted ? "开启通知" : "关闭通知";
		actions.put(new JSONObject().put("ActionName", name).put("ActionType", 4).put("ActionID", listID == 400 ? 402 : listID == 401 ? 403 : 701)
				.put("ZID", c.getInt("ZID")).put("SourceID", "" + c.getInt("ZID")).put("UIControl", listID == 700 ? 2 : 0));
		return new JSONObject().put("Title", c.getString("ZName")).put("IMG", c.getString("ZIMG").replace("{0}", "64x64"))
				.put("Summary", listID == 700 ? (muted ? "通知已关闭" : "通知已开启") : c.getString("ZComment")).put("ActionItems", actions);
	}

	// Show.json: a catalogue page (several pages) or the page of a list item
	static JSONObject page(Map<String, String> q) throws Exception {
		JSONObject def = cat.getJSONObject("Pages").optJSONObject(str(q, "SourceID"));
		JSONArray pages, actions = new JSONArray();
		String title;
		if (def != null) {
			pages = def.getJSONArray("Pages");
			title = def.getString("Title");
			actions = def.optJSONArray("ActionItems");
		} else {
			JSONObject it = findItem(str(q, "SourceID"));
			if (it == null)
				return reply(false, "内容不存在");
			title = it.getString("Title");
			String img = it.optString("IMG");
			pages = new JSONArray().put("<h3>" + title + "</h3><p>" + it.optString("AddDate") + "</p>"
					+ (img.equals("") ? "" : "<p><a href=\"" + img + "\"><img src=\"" + img + "\" /></a></p>") + "<p>" + it.optString("Summary") + "</p>");
			for (int i = 0; i < it.getJSONArray("ActionItems").length(); i++)
				if (!it.getJSONArray("ActionItems").getJSONObject(i).optBoolean("DefaultAction"))
					actions.put(it.getJSONArray("ActionItems").getJSONObject(i));
		}
		int current = Math.min(Math.max(1, num(q, "CurrentPage")), pages.length());
		return reply(true, "").put("Title", title).put("HTML", pages.getString(current - 1)).put("ActionItems", actions)
				.put("CurrentPageInfo", new JSONObject().put("TotalPages", pages.length()).put("CurrentPage", current));
	}

	// Result.json: the built-in actions on channels and items, else a catalogue form's submission
	static JSONObject result(Map<String, String> q, Map<String, Integer> files, Account me) throws Exception {
		int id = num(q, "ActionID");
		String src = str(q, "SourceID");
		JSONObject item = findItem(src);
		if (id == 402 || id == 403 || id == 701) {
			int zid = num(q, "SourceID");
			if (me == null)
				return reply(false, "请先登录");
			if (channel(zid) == null)
				return reply(false, "频道不存在");
			String name = channel(zid).getString("ZName");
			if (id == 701) {
				if (me.muted.remove(zid))
					return reply(true, "已开启「" + name + "」的通知");
				me.muted.add(zid);
				return reply(true, "已关闭「" + name + "」的通知");
			}
			if (id == 402)
				return me.zids.remove((Integer) zid) ? reply(true, "已取消订阅「" + name + "」") : reply(false, "未订阅「" + name + "」");
			if (me.zids.contains(zid))
				return reply(false, "已订阅「" + name + "」");
			me.zids.add(zid);
			return reply(true, "已订阅「" + name + "」");
		}
		if (id == 23 || id == 24) {
			if (item == null)
				return reply(false, "内容不存在");
			if (id == 23)
				return reply(true, "已举报「" + item.getString("Title") + "」，我们会尽快处理");
			likes.put(src, likes.containsKey(src) ? likes.get(src) + 1 : 1);
			return reply(true, "已顶「" + item.getString("Title") + "」，共" + likes.get(src) + "次");
		}
		JSONObject form = cat.getJSONObject("Forms").optJSONObject("" + id);
		if (form == null)
			return reply(false, "操作不存在");
		StringBuilder text = new StringBuilder(form.optString("Reply") + (item == null ? "" : "：「" + item.getString("Title") + "」"));
		JSONArray fields = form.getJSONArray("FormShows");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String value = str(q, f.getString("Name")).trim();
			if (f.getString("Type").equals("file")) {
				if (files.isEmpty() && f.optBoolean("Required"))
					return reply(false, "请选择" + f.getString("Label"));
				for (Map.Entry<String, Integer> file : files.entrySet())
					text.append("\n" + f.getString("Label") + "：" + file.getKey() + "（" + file.getValue() + "字节）");
				continue;
			}
			if (value.equals("") && f.optBoolean("Required"))
				return reply(false, "请填写" + f.getString("Label"));
			if (f.getString("Type").equals("select")) {
				JSONArray choices = cat.getJSONObject("Catalogs").getJSONArray(f.getString("CataLogID"));
				String chosen = null;
				for (int j = 0; j < choices.length(); j++)
					if (choices.getJSONObject(j).getString("Value").equals(value))
						chosen = choices.getJSONObject(j).getString("Name");
				if (chosen == null)
					return reply(false, "请选择" + f.getString("Label"));
				value = chosen;
			}
			text.append("\n" + f.getString("Label") + "：" + value);
		}
		if (!form.optBoolean("Search"))
			return reply(true, text.toString());
		// a search answers one list item per list holding matches (the app opens one, offers a choice for several)
		String key = str(q, "Key").trim();
		JSONArray found = new JSONArray(), lists = cat.getJSONObject("Lists").names();
		int total = 0;
		for (int i = 0; i < lists.length(); i++) {
			JSONObject def = cat.getJSONObject("Lists").getJSONObject(lists.getString(i));
			List<JSONObject> all = new ArrayList<JSONObject>();
			items(def, def, all);
			int n = 0;
			for (JSONObject it : all)
				if ((it.optString("Title") + it.optString("Summary") + it.optString("cObject")).contains(key))
					n++;
			if (n > 0 && !def.has("Catalog"))
				found.put(new JSONObject().put("ActionName", def.getString("Title") + "（" + n + "条）").put("ActionType", 1)
						.put("ActionID", lists.getInt(i)).put("UIControl", def.optInt("UIControl")).put("UIBack", true)
						.put("ActionParam", "&Key=" + URLEncoder.encode(key, "UTF-8")));
			total += def.has("Catalog") ? 0 : n;
		}
		if (total == 0)
			return reply(false, "没有找到与「" + key + "」相关的内容");
		return reply(true, "找到" + total + "条结果").put("ActionItems", found);
	}

	// PayGet.json: an order string for a shop item, signed with the server's key; Param3 = its public key
	static JSONObject pay(Map<String, String> q) throws Exception {
		if (num(q, "PayType") != 1)
			return reply(false, "不支持的支付方式");
		JSONObject it = findItem(str(q, "SourceID"));
		if (it == null || it.optJSONObject("cObject") == null || it.getJSONObject("cObject").optJSONObject("taobao") == null)
			return reply(false, "商品不存在");
		JSONObject goods = it.getJSONObject("cObject").getJSONObject("taobao");
		String order = "partner=\"" + cat.getJSONObject("Pay").getString("partner") + "\"&seller=\"" + cat.getJSONObject("Pay").getString("seller")
				+ "\"&out_trade_no=\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++orders)
				+ "\"&subject=\"" + goods.getString("Name") + "\"&body=\"" + it.optString("Summary") + "\"&total_fee=\""
				+ goods.getString("PromotionPrice") + "\"&notify_url=\"" + API + "/pay/Notify.json\"";
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(keys.getPrivate());
		sign.update(order.getBytes("UTF-8"));
		order += "&sign_type=\"RSA\"&sign=\"" + URLEncoder.encode(Base64.getEncoder().encodeToString(sign.sign()), "UTF-8") + "\"";
		return reply(true, "").put("OrderInfo", order).put("Param3", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
	}

	static Account account(String name, String password) throws Exception {
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.token = String.format("%032x", new BigInteger(128, random));
		for (int zid : zids(null))
			a.zids.add(zid);
		accounts.put(name, a);
		tokens.put(a.token, a);
		return a;
	}

	static List<Integer> zids(Account a) throws Exception {
		if (a != null)
			return a.zids;
		List<Integer> zids = new ArrayList<Integer>();
		for (int i = 0; i < cat.getJSONArray("DefaultZIDs").length(); i++)
			zids.add(cat.getJSONArray("DefaultZIDs").optInt(i));
		return zids;
	}

	static JSONObject channel(int zid) throws Exception {
		JSONArray channels = cat.getJSONArray("Channels");
		for (int i = 0; i < channels.length(); i++)
			if (channels.getJSONObject(i).getInt("ZID") == zid)
				return channels.getJSONObject(i);
		return null;
	}

	// a stored picture by name, or by a URL/path whose last segment is the name
	static BufferedImage image(String name) throws IOException {
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("\\.png$", "");
		File f = new File("stubs/server/images/" + name + ".png");
		return name.matches("[A-Za-z0-9_-]+") && f.isFile() ? ImageIO.read(f) : null;
	}

	static byte[] png(BufferedImage img, int w, int h) throws IOException {
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}

	static JSONObject reply(boolean ok, String code) throws Exception {
		return status(new JSONObject(), ok, code);
	}

	static JSONObject status(JSONObject r, boolean ok, String code) throws Exception {
		return r.put("StatusInfo", new JSONObject().put("Status", ok ? "1" : "0").put("ReturnCode", code)
				.put("NoRetry", false).put("ActionItems", new JSONArray()));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
					q.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return q;
	}

	// WebIF.PostFile's body: fields into q, uploaded files as name -> size
	static void multipart(byte[] body, String boundary, Map<String, String> q, Map<String, Integer> files) throws Exception {
		for (String part : new String(body, "ISO-8859-1").split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head), content = part.substring(head + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find())
				files.put(URLDecoder.decode(file.group(1), "UTF-8"), content.length());
			else if (name.find())
				q.put(name.group(1), new String(content.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	static String str(Map<String, String> q, String key) {
		return q.containsKey(key) ? q.get(key) : "";
	}

	static int num(Map<String, String> q, String key) {
		try {
			return Integer.parseInt(str(q, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long lnum(Map<String, String> q, String key) {
		try {
			return Long.parseLong(str(q, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
