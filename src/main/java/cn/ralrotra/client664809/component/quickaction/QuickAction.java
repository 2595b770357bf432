/*
 * Builds a dropdown popup with one row per added item, each row an icon and a title, and shows it
 * under an anchor view. Items keep the order in which they were added. show builds fresh views
 * from them on every call and replaces window, so add or clear items before calling it. The
 * listener must be set before a row can be tapped, since it is called without a check.
 */
package cn.ralrotra.client664809.component.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralrotra.client664809.R;
import cn.ralrotra.client664809.api.Func;

import java.util.ArrayList;

/**
 * Popup list of QuickActionItems shown at an anchor view; a tap on a row closes the popup and
 * reports the row's position (the order the items were added in).
 */
public class QuickAction {
	/**
	 * Mirrors the size of actionItems; addActionItem and clearActionItem keep it in step.
	 */
	public int ItemCount = 0;
	private Context context;
	private ArrayList<QuickActionItem> actionItems = new ArrayList<QuickActionItem>();
	private OnActionItemClickListener listener;
	private PopupWindow window;

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	public QuickAction(Context context) {
		this.context = context;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public QuickActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void clearActionItem() {
		actionItems.clear();
		ItemCount = 0;
	}

	public void addActionItem(QuickActionItem item) {
		actionItems.add(item);
		ItemCount = actionItems.size();
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < actionItems.size(); i++) {
			// A final copy of the index, so each row's click handler keeps its own position.
			final int pos = i;
			QuickActionItem item = actionItems.get(i);

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 5, 10, 5);
			row.setBackgroundResource(R.drawable.mybutton);

			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.icon);
			// The local drawable is shown first, and the picture at iconURL replaces it once
			// loaded. A null or empty URL keeps the drawable.
			Func.setViewImage(context, icon, item.iconURL);

			TextView title = new TextView(context);
			title.setText(item.title);
			title.setTextColor(context.getResources().getColor(R.color.btncolor));
			title.setPadding(8, 0, 0, 0);

			row.addView(icon);
			row.addView(title);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is dismissed before the listener runs, so a listener that calls
					// show again does not leave this popup open behind the new one.
					window.dismiss();
					listener.onItemClick(pos);
				}
			});
			list.addView(row, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// The true argument makes the popup focusable, so it takes touch and key input while it is
		// shown.
		window = new PopupWindow(list, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the popup close it
		window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.contentbg)));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}
}
