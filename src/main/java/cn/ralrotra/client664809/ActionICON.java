/*
 * Picks a button icon drawable from an action's ActionType, ActionID and title, testing rules in a
 * fixed order where the first match wins.
 */
package cn.ralrotra.client664809;

public class ActionICON {
	/**
	 * Order matters. The weibo share and reply-all keywords are tested before the shorter share
	 * and reply keywords that they contain. ActionID 500 with no keyword falls back to the write
	 * icon, and every other case falls back to basic. title must be non-null unless ActionID is
	 * 401 or 800.
	 */
	public static int GetICONRes(int ActionType,int ActionID,String title){
		if (ActionID==401)
			return R.drawable.button_icon_dz;
		if (ActionType==5 && ActionID==1 && title.indexOf("附件")!=-1)
			return R.drawable.button_icon_attach;
		if (ActionID==500 && title.indexOf("分享到微博")!=-1)
			return R.drawable.button_icon_twitter;
		if (ActionID==500 && title.indexOf("分享")!=-1)
			return R.drawable.button_icon_fenxiang;
		if (ActionID==800)
			return R.drawable.button_icon_fav;
		if (ActionID==500 && title.indexOf("回复所有人")!=-1)
			return R.drawable.button_icon_replyall;
		if (ActionID==500 && title.indexOf("回复")!=-1)
			return R.drawable.button_icon_reply;
		if (ActionID==500 && title.indexOf("转发")!=-1)
			return R.drawable.button_icon_fw;
		if (title.indexOf("购买")!=-1|| title.indexOf("参团")!=-1)
			return R.drawable.button_icon_buy;
		if (title.indexOf("评价")!=-1)
			return R.drawable.button_icon_pingjia;
		if (title.indexOf("旺旺")!=-1)
			return R.drawable.button_icon_wangwang;
		if (title.indexOf("店铺")!=-1)
			return R.drawable.button_icon_view;
		if (ActionID==500)
			return R.drawable.button_icon_write;	
		return R.drawable.button_icon_basic;
	}
}
