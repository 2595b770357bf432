/*
 * Holds one browser history entry: its URL and two flags, all set by the constructor.
 */
package cn.ralrotra.client664809;

public class BrowserHistoryItem {
	public String Url = "";
	public boolean IsFirst = false;
	public boolean IsOrgURL = false;
	public BrowserHistoryItem(String url,boolean isFirst,boolean isOrgURL){
		Url = url;
		IsFirst = isFirst;
		IsOrgURL =isOrgURL;
	}
}
