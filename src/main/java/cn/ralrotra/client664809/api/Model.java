/*
 * Turns the API's JSON replies into plain objects. Each reply class has a constructor taking a
 * JSONObject that reads its own keys with the opt getters, and builds nested lists and objects
 * through the shared helpers list, status, actionItem and pageInfo. Lists are filled by
 * reflection, so every element class needs a public constructor taking one JSONObject. A list
 * field filled by list is never null. A missing ActionItem, webMode, cObject or cObject part
 * becomes null, but a missing status or page position falls back to a default object.
 */
package cn.ralrotra.client664809.api;

import cn.ralrotra.client664809.json.JSONArray;
import cn.ralrotra.client664809.json.JSONException;
import cn.ralrotra.client664809.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The API's replies. Each JSON key is spelled as the field it fills; every reply carries its status
 * under "StatusInfo". Missing keys leave the defaults: empty strings, empty lists, 0 and false.
 */
public class Model {

	/**
	 * Builds one object per element of the named array by calling type's public JSONObject
	 * constructor. A missing array gives an empty list. Elements that optJSONObject does not
	 * return as objects are skipped, so [{"ActionID":3}, 5] gives a one-item list. A constructor
	 * that throws, or a type without that public constructor, stops the whole parse with
	 * IllegalArgumentException.
	 */
	static <T> ArrayList<T> list(JSONObject json, String name, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		JSONArray array = json.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				try {
					list.add(type.getConstructor(JSONObject.class).newInstance(item));
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return list;
	}

	/**
	 * Never returns null: a reply without "StatusInfo" gets a status with Status false, an empty
	 * ReturnCode and no action items.
	 */
	static StatusInfo status(JSONObject json) {
		JSONObject status = json.optJSONObject("StatusInfo");
		return status == null ? new StatusInfo() : new StatusInfo(status);
	}

	/**
	 * Unlike status, this returns null when the key is absent, so the ActionItem fields of
	 * Share2ActionItem and PushID2ActionItem can be null.
	 */
	static ActionItem actionItem(JSONObject json) {
		JSONObject item = json.optJSONObject("ActionItem");
		return item == null ? null : new ActionItem(item);
	}

	public static class StatusInfo {
		public boolean Status = false;
		public String ReturnCode = "";
		public Boolean NoRetry = Boolean.FALSE;
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public StatusInfo() {
		}

		public StatusInfo(JSONObject json) {
			// Status is true only when the value reads as the text "1". "1" gives true, while "0",
			// "true" or a missing key give false.
			Status = json.optString("Status", "").equals("1");
			ReturnCode = json.optString("ReturnCode", "");
			// The result of optBoolean is boxed here, so NoRetry is never null after the JSON
			// constructor.
			NoRetry = json.optBoolean("NoRetry");
			ActionItems = list(json, "ActionItems", ActionItem.class);
		}
	}

	/**
	 * One action the UI can run. Encode writes the same fifteen keys that the JSON constructor
	 * reads, under the same names.
	 */
	public static class ActionItem implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public int ActionID;
		public int ActionType;
		public int UIControl;
		public int ZID;
		public int DynaID;
		public String SourceID = "";
		public String ActionParam = "";
		public String APIURL = "";
		public int CacheTime;
		public String ActionName = "";
		public String IMG = "";
		public String Description = "";
		public boolean DefaultAction;
		public boolean UIBack;
		public boolean UIWindows;

		public ActionItem() {
		}

		/**
		 * Each text field falls back to an empty string, so none of them is null after parsing.
		 */
		public ActionItem(JSONObject json) {
			ActionID = json.optInt("ActionID");
			ActionType = json.optInt("ActionType");
			UIControl = json.optInt("UIControl");
			ZID = json.optInt("ZID");
			DynaID = json.optInt("DynaID");
			SourceID = json.optString("SourceID", "");
			ActionParam = json.optString("ActionParam", "");
			APIURL = json.optString("APIURL", "");
			CacheTime = json.optInt("CacheTime");
			ActionName = json.optString("ActionName", "");
			IMG = json.optString("IMG", "");
			Description = json.optString("Description", "");
			DefaultAction = json.optBoolean("DefaultAction");
			UIBack = json.optBoolean("UIBack");
			UIWindows = json.optBoolean("UIWindows");
		}

		@Override
		public ActionItem clone() {
			try {
				return (ActionItem) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** The item as JSON text, in the form the server reads back (Share2AIID). */
		public String Encode() {
			// put returns the same object, which lets the whole item be written in one chain. A
			// JSONException is rethrown unchecked, so callers need no try block.
			try {
				return new JSONObject().put("ActionID", ActionID).put("ActionType", ActionType)
						.put("UIControl", UIControl).put("ZID", ZID).put("DynaID", DynaID)
						.put("SourceID", SourceID).put("ActionParam", ActionParam).put("APIURL", APIURL)
						.put("CacheTime", CacheTime).put("ActionName", ActionName).put("IMG", IMG)
						.put("Description", Description).put("DefaultAction", DefaultAction)
						.put("UIBack", UIBack).put("UIWindows", UIWindows).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class WebModeInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int WebMode;
		public String URI = "";
		public boolean FullScreen;
		public boolean FixLanscape;
		public boolean FixPortrait;
		public boolean ShowToolBar;

		public WebModeInfo(JSONObject json) {
			WebMode = json.optInt("WebMode");
			URI = json.optString("URI", "");
			FullScreen = json.optBoolean("FullScreen");
			FixLanscape = json.optBoolean("FixLanscape");
			FixPortrait = json.optBoolean("FixPortrait");
			ShowToolBar = json.optBoolean("ShowToolBar");
		}
	}

	/**
	 * One entry of ZIDList.ZIDInfos, with its own action items. The no-argument constructor leaves
	 * every text empty and the list empty.
	 */
	public static class ZIDInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int ZID;
		public String ZName = "";
		public String ZComment = "";
		public String ZIMG = "";
		public int ImgVer;
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public ZIDInfo() {
		}

		public ZIDInfo(JSONObject json) {
			ZID = json.optInt("ZID");
			ZName = json.optString("ZName", "");
			ZComment = json.optString("ZComment", "");
			ZIMG = json.optString("ZIMG", "");
			ImgVer = json.optInt("ImgVer");
			ActionItems = list(json, "ActionItems", ActionItem.class);
		}
	}

	/**
	 * Has no no-argument constructor, so every field comes from a reply. The two lists are never
	 * null, but webMode can be.
	 */
	public static class ZIDList {
		public ArrayList<ZIDInfo> ZIDInfos;
		public WebModeInfo webMode;
		public String OrgHTML;
		public int UIControl;
		public ArrayList<ActionItem> MenuActionItems;
		public String MoreURL;
		public boolean HideMore;
		public boolean HideNew;
		public boolean HideDZ;
		public boolean HideOption;
		public boolean HideAccount;

		public ZIDList(JSONObject json) {
			ZIDInfos = list(json, "ZIDInfos", ZIDInfo.class);
			JSONObject mode = json.optJSONObject("webMode");
			// webMode stays null when the reply has no "webMode" object, so readers must check it
			// before use.
			webMode = mode == null ? null : new WebModeInfo(mode);
			OrgHTML = json.optString("OrgHTML", "");
			UIControl = json.optInt("UIControl");
			MenuActionItems = list(json, "MenuActionItems", ActionItem.class);
			MoreURL = json.optString("MoreURL", "");
			HideMore = json.optBoolean("HideMore");
			HideNew = json.optBoolean("HideNew");
			HideDZ = json.optBoolean("HideDZ");
			HideOption = json.optBoolean("HideOption");
			HideAccount = json.optBoolean("HideAccount");
		}
	}

	/** Page position of a list or a content page. */
	public static class PageInfo {
		/**
		 * The no-argument defaults mean page 1 of 1, and pageInfo uses them when the whole page
		 * object is missing.
		 */
		public int TotalPages = 1;
		public int CurrentPage = 1;

		public PageInfo() {
		}

		/**
		 * Overwrites both defaults, so a page object that lacks a key gets optInt's default for it
		 * instead of 1. For example, {"TotalPages":5} gives CurrentPage 0 of 5.
		 */
		public PageInfo(JSONObject json) {
			TotalPages = json.optInt("TotalPages");
			CurrentPage = json.optInt("CurrentPage");
		}
	}

	/**
	 * Never returns null: a reply without "CurrentPageInfo" reads as page 1 of 1.
	 */
	static PageInfo pageInfo(JSONObject json) {
		JSONObject page = json.optJSONObject("CurrentPageInfo");
		return page == null ? new PageInfo() : new PageInfo(page);
	}

	public static class ListInfo {
		public StatusInfo Status = new StatusInfo();
		public String Title = "";
		public PageInfo CurrentPageInfo = new PageInfo();
		public ArrayList<CItem> CItems = new ArrayList<CItem>();
		public ArrayList<LItem> LItems = new ArrayList<LItem>();
		public String Comment = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();
		public String BackParam = "";
		public boolean HasBack;

		/**
		 * Leaves a list with no items, a default status, page 1 of 1 and HasBack false.
		 */
		public ListInfo() {
		}

		public ListInfo(JSONObject json) {
			Status = status(json);
			Title = json.optString("Title", "");
			CurrentPageInfo = pageInfo(json);
			CItems = list(json, "CItems", CItem.class);
			LItems = list(json, "LItems", LItem.class);
			Comment = json.optString("Comment", "");
			ActionItems = list(json, "ActionItems", ActionItem.class);
			BackParam = json.optString("BackParam", "");
			HasBack = json.optBoolean("HasBack");
		}
	}

	public static class CItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Title = "";
		public String IMG = "";
		public String Summary = "";
		public String AddDate = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();
		public CObject cObject;

		public CItem() {
		}

		public CItem(JSONObject json) {
			Title = json.optString("Title", "");
			IMG = json.optString("IMG", "");
			Summary = json.optString("Summary", "");
			AddDate = json.optString("AddDate", "");
			ActionItems = list(json, "ActionItems", ActionItem.class);
			JSONObject object = json.optJSONObject("cObject");
			// cObject stays null when the item has no "cObject" object.
			cObject = object == null ? null : new CObject(object);
		}
	}

	/** The typed content of a CItem: CType 1 a shop item, 3 a forum post, 10 a place on the map. */
	public static class CObject implements Serializable {
		private static final long serialVersionUID = 1L;
		public int CType;
		public TaobaoInfo taobao;
		public ForumInfo forum;
		public MapListItem map;

		/**
		 * Parses taobao, forum and map each on its own, whatever CType holds. CType does not
		 * decide which ones are filled, and each one is null when its object is missing.
		 */
		public CObject(JSONObject json) {
			CType = json.optInt("CType");
			JSONObject object = json.optJSONObject("taobao");
			taobao = object == null ? null : new TaobaoInfo(object);
			object = json.optJSONObject("forum");
			forum = object == null ? null : new ForumInfo(object);
			object = json.optJSONObject("map");
			map = object == null ? null : new MapListItem(object);
		}
	}

	public static class TaobaoInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Picture;
		public String Name;
		public String PromotionPrice;
		public String OriginalPrice;
		public int DealNumber;
		public int PromotionType;
		public String Status;
		public String Source;

		public TaobaoInfo(JSONObject json) {
			Picture = json.optString("Picture", "");
			Name = json.optString("Name", "");
			// Prices are kept as text and default to "0", not the empty string that the other text
			// fields get.
			PromotionPrice = json.optString("PromotionPrice", "0");
			OriginalPrice = json.optString("OriginalPrice", "0");
			DealNumber = json.optInt("DealNumber");
			PromotionType = json.optInt("PromotionType");
			Status = json.optString("Status", "");
			Source = json.optString("Source", "");
		}
	}

	public static class ForumInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Picture;
		public String Creator;
		public String CreateTime;
		public String Title;
		public int PageView;
		public int ReplyNumber;

		public ForumInfo(JSONObject json) {
			Picture = json.optString("Picture", "");
			Creator = json.optString("Creator", "");
			CreateTime = json.optString("CreateTime", "");
			Title = json.optString("Title", "");
			PageView = json.optInt("PageView");
			ReplyNumber = json.optInt("ReplyNumber");
		}
	}

	public static class MapListItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String Picture;
		public String Title;
		public String Address;
		public String Vehicle;
		public String Telephone;
		public double Latitude;
		public double Longitude;

		public MapListItem(JSONObject json) {
			Picture = json.optString("Picture", "");
			Title = json.optString("Title", "");
			Address = json.optString("Address", "");
			Vehicle = json.optString("Vehicle", "");
			Telephone = json.optString("Telephone", "");
			// Coordinates are read as doubles with optDouble, without a default given here.
			Latitude = json.optDouble("Latitude");
			Longitude = json.optDouble("Longitude");
		}
	}

	public static class LItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String CataName = "";
		public String ActionParam = "";
		public String IMG = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();
		public int ActionType;

		public LItem() {
		}

		public LItem(JSONObject json) {
			CataName = json.optString("CataName", "");
			ActionParam = json.optString("ActionParam", "");
			IMG = json.optString("IMG", "");
			ActionItems = list(json, "ActionItems", ActionItem.class);
			ActionType = json.optInt("ActionType");
		}
	}

	public static class ActionResult {
		public StatusInfo Status;
		public ArrayList<ActionItem> ActionItems;

		public ActionResult(JSONObject json) {
			// status never returns null, so Status can be read without a check even when the reply
			// has no "StatusInfo".
			Status = status(json);
			ActionItems = list(json, "ActionItems", ActionItem.class);
		}
	}

	public static class APIStatus {
		public StatusInfo Status;

		public APIStatus(JSONObject json) {
			Status = status(json);
		}
	}

	public static class NetCallBackInfo {
		public StatusInfo Status;

		public NetCallBackInfo(JSONObject json) {
			Status = status(json);
		}
	}

	public static class LoginStatusInfo {
		public StatusInfo Status;
		public String LoginStr;

		public LoginStatusInfo(JSONObject json) {
			Status = status(json);
			LoginStr = json.optString("LoginStr", "");
		}
	}

	public static class AutoRegStatusInfo {
		public StatusInfo Status;
		public String LoginStr;
		public String UserName;
		public String PassWord;

		public AutoRegStatusInfo(JSONObject json) {
			// Each of the three strings falls back to an empty string when its key is missing,
			// never to null.
			Status = status(json);
			LoginStr = json.optString("LoginStr", "");
			UserName = json.optString("UserName", "");
			PassWord = json.optString("PassWord", "");
		}
	}

	public static class PayInfo {
		public StatusInfo Status;
		public String OrderInfo;
		public String Param3;

		public PayInfo(JSONObject json) {
			Status = status(json);
			OrderInfo = json.optString("OrderInfo", "");
			Param3 = json.optString("Param3", "");
		}
	}

	public static class UpdateInfo {
		public StatusInfo Status;
		public String VersionName;
		public String Comment;
		public String DownURL;

		public UpdateInfo(JSONObject json) {
			Status = status(json);
			VersionName = json.optString("VersionName", "");
			Comment = json.optString("Comment", "");
			DownURL = json.optString("DownURL", "");
		}
	}

	/**
	 * Built through list from NotifyInfo's "NotifyItems" array, so it needs its public constructor
	 * that takes a JSONObject.
	 */
	public static class NotifyItem {
		public int NotifyID;
		public String NotifyTxt;
		public String DownURL;

		public NotifyItem(JSONObject json) {
			NotifyID = json.optInt("NotifyID");
			NotifyTxt = json.optString("NotifyTxt", "");
			DownURL = json.optString("DownURL", "");
		}
	}

	public static class NotifyInfo {
		public ArrayList<NotifyItem> NotifyItems;

		public NotifyInfo(JSONObject json) {
			NotifyItems = list(json, "NotifyItems", NotifyItem.class);
		}
	}

	/** A push message, as the push server and the NewCheck poll deliver it. */
	public static class Tuisong implements Serializable {
		private static final long serialVersionUID = 1L;
		public int ZhuiType;
		public int ZhuiID;
		public String NewContent;
		public long NewLastID;
		public String SoftID;

		/**
		 * NewLastID is read with optLong, so ids beyond the int range are kept whole. The same key
		 * is read the same way in NewCheck.
		 */
		public Tuisong(JSONObject json) {
			ZhuiType = json.optInt("ZhuiType");
			ZhuiID = json.optInt("ZhuiID");
			NewContent = json.optString("NewContent", "");
			NewLastID = json.optLong("NewLastID");
			SoftID = json.optString("SoftID", "");
		}
	}

	public static class NewCheck {
		public StatusInfo Status;
		public int NewCount;
		public String NewContent;
		public long NewLastID;

		public NewCheck(JSONObject json) {
			Status = status(json);
			NewCount = json.optInt("NewCount");
			NewContent = json.optString("NewContent", "");
			NewLastID = json.optLong("NewLastID");
		}
	}

	/** A content page (Content.Show): its HTML, its page position and its actions. */
	public static class HtmlPageInfo {
		public StatusInfo Status;
		public String Title;
		public String HTML;
		public PageInfo CurrentPageInfo;
		public ArrayList<ActionItem> ActionItems;

		public HtmlPageInfo(JSONObject json) {
			Status = status(json);
			Title = json.optString("Title", "");
			HTML = json.optString("HTML", "");
			// Missing page data reads as page 1 of 1, as for ListInfo.
			CurrentPageInfo = pageInfo(json);
			ActionItems = list(json, "ActionItems", ActionItem.class);
		}
	}

	/** One field of a form: Type is "text", "select" (choices from Action.Catalog) or "file". */
	public static class FormShow {
		public String Name;
		public String Label;
		public String Type;
		public String Value;
		public String CataLogID;

		public FormShow(JSONObject json) {
			Name = json.optString("Name", "");
			Label = json.optString("Label", "");
			// A field without a "Type" key is treated as "text".
			Type = json.optString("Type", "text");
			Value = json.optString("Value", "");
			CataLogID = json.optString("CataLogID", "");
		}
	}

	/** A form (Action.Show): its fields and the submit action (ActionType 4) first in ActionItems. */
	public static class ApiFormShowList {
		public StatusInfo Status;
		public String Title;
		public ArrayList<FormShow> FormShows;
		public ArrayList<ActionItem> ActionItems;

		public ApiFormShowList(JSONObject json) {
			Status = status(json);
			Title = json.optString("Title", "");
			// Field order in FormShows follows the order of the reply's array.
			FormShows = list(json, "FormShows", FormShow.class);
			ActionItems = list(json, "ActionItems", ActionItem.class);
		}
	}

	public static class SelectItem {
		public String Name;
		public String Value;

		/**
		 * Built only through list from an "SelectItems" array. There is no no-argument
		 * constructor.
		 */
		public SelectItem(JSONObject json) {
			Name = json.optString("Name", "");
			Value = json.optString("Value", "");
		}
	}

	/** The choices of a select field (Action.Catalog). */
	public static class ApiSelectLists {
		public StatusInfo Status;
		public ArrayList<SelectItem> SelectItems;

		public ApiSelectLists(JSONObject json) {
			Status = status(json);
			SelectItems = list(json, "SelectItems", SelectItem.class);
		}
	}

	public static class Share2AIID {
		public String URL;

		public Share2AIID(JSONObject json) {
			// URL is an empty string, not null, when the reply has no "URL".
			URL = json.optString("URL", "");
		}
	}

	public static class Share2ActionItem {
		public ActionItem ActionItem;

		public Share2ActionItem(JSONObject json) {
			ActionItem = actionItem(json);
		}
	}

	public static class PushID2ActionItem {
		public ActionItem ActionItem;

		/**
		 * ActionItem is null when the reply holds no "ActionItem" object.
		 */
		public PushID2ActionItem(JSONObject json) {
			ActionItem = actionItem(json);
		}
	}
}
