/*
 * getView reuses convertView or inflates the row layout, then binds mFrom[i] of the row's map to
 * the view with id mTo[i] for each i. getCount and getItem read the list directly, and an item's
 * id is its position.
 */
package cn.ralrotra.client664809;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Like android.widget.SimpleAdapter, but binds Bitmap values to ImageViews. Keeps the given list
 * (rows added later show up), and a missing key or null value gives an empty view.
 */
public class SimpleAdapter extends BaseAdapter {
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every target view is rewritten on each call, even to empty, so a recycled row keeps no
		// stale content.
		View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
		Map<String, ?> item = mData.get(position);
		// mFrom and mTo pair by index, and mTo's length sets the loop, so mFrom must be at least
		// as long.
		for (int i = 0; i < mTo.length; i++) {
			View v = view.findViewById(mTo[i]);
			Object data = item.get(mFrom[i]);
			// ImageView is tested first; a non-Bitmap value clears the image. Buttons and
			// EditTexts are TextViews and get the value's text.
			if (v instanceof ImageView)
				((ImageView) v).setImageBitmap(data instanceof Bitmap ? (Bitmap) data : null);
			else if (v instanceof TextView)
				((TextView) v).setText(data == null ? "" : data.toString());
		}
		return view;
	}
}
