package cn.ralrotra.client664809;

import com.phonegap.api.Plugin;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class PhoneGapZhuiPlugin extends Plugin{
	
	static String TAG="PhoneGapZhuiPlugin";
    @Override
    public boolean onOverrideUrlLoading(String url){
    	// Every URL is handed to WebActionHandle. True is returned for the links it handled, and a
    	// plain link (IsOrgURL) is left for the web view to load.
    	WebActionHandle.WebActionInfo info=WebActionHandle.WebLinkAction(ctx.getContext(), url);
    	if(info.webActionType==WebActionHandle.WebActionType.ACTIONGROUP){
    		// An action group's extra parameter must be an integer or parseInt throws. It is
    		// reopened as an actionitems link.
    		int GroupID=Integer.parseInt(info.PlusParam);
    		WebActionHandle.WebLinkAction(ctx.getContext(), "actionitems:"+GroupID);
    	}
        return !info.IsOrgURL;
    }
    
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		return new com.phonegap.api.PluginResult(PluginResult.Status.OK, "");
	}
}
