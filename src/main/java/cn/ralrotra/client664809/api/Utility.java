/*
 * Builds image and utility requests. The image helpers pass a fixed image host to URLParam.APIURL,
 * which returns any non-empty address unchanged, so they never use the ApiURL resource.
 * WebIF.ImageShow then downloads the bitmap, while GetImageShowURL returns the same address
 * without fetching it.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;
import android.graphics.Bitmap;

import cn.ralrotra.client664809.json.JSONException;

public class Utility {
	public static Bitmap ImageShow(Context context, String U,int LimitWidth) throws Exception
	{
		String url = URLParam.APIURL(context,"http://apiimg.appserver.example");
		// U is inserted without encoding, so it must not contain characters that split the query,
		// such as & or #.
		url += "/utility/ImageShow.ashx?LimitWidth="+LimitWidth+"&U="+U+URLParam.Param(context);
		return WebIF.ImageShow(url);
	}

	public static Bitmap GetImage(Context context, String name,String ext) throws Exception
	{
		// Unlike the other image calls, this one uses the default base and adds no URLParam.Param
		// query.
		String url = URLParam.APIURL(context,"");
		url += "/utility/imagedown.ashx?p="+name+"&e="+ext;
		return WebIF.ImageShow(url);
	}

	public static String GetImageShowURL(Context context, String U,int LimitWidth)
	{
		String url = URLParam.APIURL(context,"http://apiimg.appserver.example");
		url += "/utility/ImageShow.ashx?LimitWidth="+LimitWidth+"&U="+U+URLParam.Param(context);
		return url;
	}

	public static String GetImageShowURL(Context context, String U,int LimitWidth,int LimitHeight)
	{
		String url = URLParam.APIURL(context,"http://apiimg.appserver.example");
		url += "/utility/ImageShow.ashx?LimitWidth="+LimitWidth+"&LimitHeight="+LimitHeight+"&U="+U+URLParam.Param(context);
		return url;
	}

	public static Bitmap ImageShow(Context context, String U) throws Exception
	{
		String url = URLParam.APIURL(context,"http://apiimg.appserver.example");
		url += "/utility/ImageShow.ashx?ShowOrg=1&U="+U+URLParam.Param(context);
		return WebIF.ImageShow(url);
	}

	public static Model.NotifyInfo Notify(Context context, String LastID) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		// PageSize=1 limits the reply to one notice.
		url += "/utility/Notify."+URLParam.APIExt+"?LastID="+LastID+"&PageSize=1"+URLParam.Param(context);
		return new Model.NotifyInfo(WebIF.GetJSONObject(context, url,0,true,true));
	}

	public static Model.UpdateInfo Update(Context context) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		// Param begins with an ampersand, so the address reads ?&ability=..., with an empty first
		// pair.
		url += "/utility/Update."+URLParam.APIExt+"?"+URLParam.Param(context);
		return new Model.UpdateInfo(WebIF.GetJSONObject(context, url,0,true,true));
	}

	public static Model.NetCallBackInfo NetCallBack(Context context, String U,int ShowDes) throws JSONException, Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/utility/NetCallBack."+URLParam.APIExt+"?U="+U+"&ShowDes="+ShowDes+URLParam.Param(context);
		// Passes the flag false and reload true, like the status calls in Content.
		return new Model.NetCallBackInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}
}
