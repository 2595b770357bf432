/*
 * Builds the content, push and sharing requests for the server and wraps each JSON reply in its
 * Model type. Methods without an ActionItem use the default base from URLParam.APIURL with an
 * empty address. Show, List and getPayInfo use AI.APIURL and take ActionID, SourceID, ZID and
 * ActionParam from the caller or the item. Every request carries the shared query from
 * URLParam.Param, so each call reads string resources and may read the stored login string.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;

import cn.ralrotra.client664809.json.JSONException;

import java.net.URLEncoder;

public class Content {
	public static Model.ZIDInfo ZIDActionItems(Context context, int ZID,boolean IsPush,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/content/ZIDItems."+URLParam.APIExt+"?"
				+"ZID="+ZID
				+"&IsPush="+(IsPush?"1":"0")
				+URLParam.Param(context);
		// The list queries pass a cache time of 0 with the flag true. ZIDAdd, ZIDDel, SendToken
		// and NewCheck instead pass false with reload true.
		return new Model.ZIDInfo(WebIF.GetJSONObject(context, url,0,true,bReload));
	}

	public static Model.ZIDList ZIDList(Context context, int ZID,int PicWidth,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/content/ZIDList."+URLParam.APIExt+"?"
				+"ZID="+ZID
				+"&TEXTHTML=1"
				+"&PicWidth="+PicWidth
				+URLParam.Param(context);
		return new Model.ZIDList(WebIF.GetJSONObject(context, url,0,true,bReload));
	}

	public static Model.ZIDList ZIDAllList(Context context, int ZID,int PicWidth,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		// This uses the same endpoint as ZIDList, but GetAll=1 takes the place of the ZID
		// parameter.
		url += "/content/ZIDList."+URLParam.APIExt+"?"
				+"GetAll=1"
				+"&TEXTHTML=1"
				+"&PicWidth="+PicWidth
				+URLParam.Param(context);
		return new Model.ZIDList(WebIF.GetJSONObject(context, url,0,true,bReload));
	}

	public static Model.APIStatus ZIDAdd(Context context, int ZID,int BeforeZID,int AfterZID) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/content/ZIDAdd."+URLParam.APIExt+"?"+"ZID="+ZID+"&BeforeZID="+BeforeZID+"&AfterZID="+AfterZID+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.APIStatus SendToken(Context context, String TokenString) throws JSONException, Exception
	{
		String url = URLParam.APIURL(context,"");;
		// TokenString is inserted without URL encoding, so it must not contain characters such as
		// & or spaces.
		url += "/apns/Bind."+URLParam.APIExt+"?"+"TOKEN="+TokenString+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(context, url,0,false,true));
	}
	
	public static Model.APIStatus ZIDDel(Context context, int ZID) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/content/ZIDDEL."+URLParam.APIExt+"?"+"ZID="+ZID+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.HtmlPageInfo Show(Context context, int ZID,int ActionID,String SourceID,String ActionParam,
			int CurrentPage,int NoOptimize,String Nav,String Refresh, int PicWidth,Model.ActionItem AI,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		// The large PageSize asks for all items on one page.
		url += "/content/Show."+URLParam.APIExt+"?ZID="+ZID+"&ActionID="+ActionID+"&PageSize=9999999";
		// ActionParam is joined before NoOptimize with no null check, so callers pass "" or a
		// string starting with an ampersand.
		url += "&HtmlEncode=1&PicWidth="+PicWidth+"&CurrentPage="+CurrentPage+URLParam.Param(context)+ActionParam+"&NoOptimize="+NoOptimize;
		// SourceID, Nav and Refresh are tested with equals, so they must be non-null; an empty
		// string leaves the parameter out.
		if (!SourceID.equals("")) 
		{
			url +="&SourceID="+SourceID;
		}

		if (!Nav.equals("")) 
		{
			url +="&Nav="+Nav;
		}
		if (!Refresh.equals("")) 
		{
			url +="&Refresh="+Refresh;
		}
		return new Model.HtmlPageInfo(WebIF.GetJSONObject(context, url,AI.CacheTime, AI.CacheTime>=0,bReload));
	}
	
	public static Model.ListInfo List(Context context, Model.ActionItem AI,int CurrentPage,
			int PicWidth,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		url += "/content/List."+URLParam.APIExt+"?ActionID="+AI.ActionID+"&SourceID="+AI.SourceID+"&ZID="+AI.ZID+AI.ActionParam+"&TEXTHTML=1&CurrentPage="+CurrentPage+"&PicWidth="+PicWidth+"&UIControl="+AI.UIControl+URLParam.Param(context);
		// PageSize is added only when UIControl is 6; for any other value the server gets
		// CurrentPage and no PageSize.
		if (AI.UIControl==6) 
		{
			url += "&PageSize=9999999";
		}
		return new Model.ListInfo(WebIF.GetJSONObject(context, url,AI.CacheTime, AI.CacheTime>=0,bReload));
	}

	public static Model.PayInfo getPayInfo(Context context,Model.ActionItem AI,int PayType,boolean bReload) throws JSONException, Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		// Takes the same item parameters as List, drops paging and picture width, and adds PayType
		// for the pay endpoint.
		url += "/pay/PayGet."+URLParam.APIExt+"?ActionID="+AI.ActionID+"&SourceID="+AI.SourceID+"&ZID="+AI.ZID+AI.ActionParam+"&PayType="+PayType+"&UIControl="+AI.UIControl+URLParam.Param(context);
		return new Model.PayInfo(WebIF.GetJSONObject(context, url,AI.CacheTime, AI.CacheTime>=0,bReload));
	}
	

	public static Model.NewCheck NewCheck(Context context, String lastID) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		url += "/content/NewCheck."+URLParam.APIExt+"?ZID=0&LastID="+lastID+URLParam.Param(context);
		return new Model.NewCheck(WebIF.GetJSONObject(context, url,0, false,true));
	}
	
	public static Model.Share2AIID Share2AIID(Context context, String ActionItem,String Title) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		// ActionItem and Title are the only values in this file passed through URLEncoder, so they
		// may hold spaces or ampersands; the one-argument encode uses the platform default
		// charset.
		url += "/content/Share2AIID."+URLParam.APIExt+"?ActionItem="+URLEncoder.encode(ActionItem)+"&Title="+URLEncoder.encode(Title)+URLParam.Param(context);
		// The share and push lookups pass the flag true and reload false, the reverse of the
		// status calls above.
		return new Model.Share2AIID(WebIF.GetJSONObject(context, url, 0,true,false));
	}
	
	public static Model.Share2ActionItem Share2ActionItem(Context context, String AIID) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		url += "/content/Share2ActionItem."+URLParam.APIExt+"?AIID="+AIID+URLParam.Param(context);
		return new Model.Share2ActionItem(WebIF.GetJSONObject(context, url, 0,true,false));
	}
	
	public static Model.PushID2ActionItem PushID2ActionItem(Context context, boolean IsPush,int PushID) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		// IsPush becomes "1" or "0", and PushID is sent as ID.
		url += "/content/ZActionitem."+URLParam.APIExt+"?IsPush="+(IsPush?"1":"0")+"&ID="+PushID+URLParam.Param(context);
		return new Model.PushID2ActionItem(WebIF.GetJSONObject(context, url, 0,true,false));
	}
}
