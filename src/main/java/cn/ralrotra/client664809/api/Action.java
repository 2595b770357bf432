/*
 * Builds requests for the server's action endpoints and wraps each JSON reply in a Model type.
 * Each method takes its base address from AI.APIURL through URLParam.APIURL and adds the endpoint
 * path, ActionID and ZID. It then appends the shared device and login query from URLParam.Param,
 * followed by the optional SourceID and ActionParam.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;

public class Action {
	public static Model.ApiFormShowList Show(Context context, int ZID,int ActionID,String SourceID,String ActionParam,Model.ActionItem AI,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		url += "/action/Show."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if (SourceID!=null) 
		{
			url +="&SourceID="+SourceID;
		}
		if (ActionParam!=null) 
		{
			// ActionParam is appended as is, so it must carry its own leading ampersand, for
			// example "&Page=2".
			url += ActionParam;
		}
		// The flag after the cache time is AI.CacheTime>=0, so a cache time of 60 passes true and
		// -1 passes false.
		return new Model.ApiFormShowList(WebIF.GetJSONObject(context, url, AI.CacheTime, AI.CacheTime>=0,bReload));
	}
	
	public static Model.ActionResult Result(Context context, int ZID,int ActionID,String SourceID,String ActionParam,Model.ActionItem AI,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		url += "/action/Result."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if (SourceID!=null) 
		{
			url +="&SourceID="+SourceID;
		}
		if (ActionParam!=null) 
		{
			url += ActionParam;
		}
		// Unlike Show and Catalog, this passes false for that flag whatever AI.CacheTime is.
		return new Model.ActionResult(WebIF.GetJSONObject(context, url, AI.CacheTime, false,bReload));
	}

	public static Model.ActionResult Result(Context context, int ZID,int ActionID,String SourceID,String ActionParam,
			FormFile[] filelist,Model.ActionItem AI) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		url += "/action/Result."+URLParam.APIExt;
		// The same query is built here, but it is sent as the post body together with the files
		// rather than on the address.
		String action = "ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
		if (SourceID!=null) 
		{
			action +="&SourceID="+SourceID;
		}
		if (ActionParam!=null) 
		{
			action += ActionParam;
		}

		return new Model.ActionResult(WebIF.PostFile(url,action,filelist));
	}

	public static Model.ApiSelectLists Catalog(Context context, int ZID,int ActionID,String CataLogID,String CataValue,String SourceID,String ActionParam,Model.ActionItem AI,boolean bReload) throws Exception
	{
		String url = URLParam.APIURL(context,AI.APIURL);
		url += "/action/Catalog."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+"&CataLogID="+CataLogID+URLParam.Param(context);
		if (SourceID!=null) 
		{
			url +="&SourceID="+SourceID;
		}
		if (CataValue!=null) 
		{
			url +="&CataValue="+CataValue;
		}
		if (ActionParam!=null) 
		{
			url += ActionParam;
		}
		return new Model.ApiSelectLists(WebIF.GetJSONObject(context, url, AI.CacheTime, AI.CacheTime>=0,bReload));
	}
}
