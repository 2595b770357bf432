package cn.ralrotra.client664809;

/**
 * One entry of the in-app browser history.
 */
public class BrowserHistoryItem {
	public String Url = "";
	public boolean IsFirst = false;
	public boolean IsOrgURL = false;
	public BrowserHistoryItem(String url0,boolean isFirst,boolean isOrgURL){
		Url = url0;
		IsFirst = isFirst;
		IsOrgURL =isOrgURL;
	}
}
