package cn.ralrotra.client664809.component.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: icon (or icon URL), title and a tag naming the entry.
 */
public class QuickActionItem {
	String title = "";
	Drawable icon;
	String iconURL = "";
	private String tag = "";

	public QuickActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	// when set, the popup row loads this picture over the icon
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
