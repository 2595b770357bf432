// Stand-in for the Baidu map SDK's map view (com.baidu.mapapi.MapView). No map tiles here: it shows
// its markers as a scrolling vertical list of tappable labels "title — snippet" and reports a tap
// to its OnItemTapListener.
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MapView extends ScrollView {

	public interface OnItemTapListener {
		void onTap(int index, OverlayItem item);
	}

	LinearLayout markers;
	OnItemTapListener listener;
	int count = 0;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markers = new LinearLayout(context);
		markers.setOrientation(LinearLayout.VERTICAL);
		addView(markers);
	}

	public void setOnItemTapListener(OnItemTapListener listener) {
		this.listener = listener;
	}

	public void addItem(final OverlayItem item) {
		final int index = count++;
		Button label = new Button(getContext());
		label.setText(item.title + " — " + item.snippet);
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onTap(index, item);
			}
		});
		markers.addView(label);
	}
}
