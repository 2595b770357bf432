// Stand-in for the Baidu map SDK's marker (com.baidu.mapapi.OverlayItem): a point with a title and a snippet.
package com.baidu.mapapi;

public class OverlayItem {

	final GeoPoint point;
	final String title;
	final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}
}
