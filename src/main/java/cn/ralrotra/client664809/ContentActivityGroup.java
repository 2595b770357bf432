/*
 * Reads a ZIDInfo from the intent, uses its name as the title, and adds one button per ActionItem.
 * A button click embeds that item's activity through the LocalActivityManager into the container,
 * replacing whatever was shown before. The extras set in showItem tell the child screen to put its
 * title on this group.
 */
package cn.ralrotra.client664809;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.ralrotra.client664809.api.Model;

/**
 * A channel with several actions: one button per ActionItem; the chosen item's screen is embedded
 * below the buttons.
 */
public class ContentActivityGroup extends ActivityGroup {
	Model.ZIDInfo zidinfo;
	FrameLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.contentgroup);
		zidinfo = (Model.ZIDInfo)getIntent().getSerializableExtra("zidinfo");
		setTitle(Html.fromHtml(zidinfo.ZName));
		container = (FrameLayout)findViewById(R.id.cg_container);
		LinearLayout buttons = (LinearLayout)findViewById(R.id.cg_buttons);
		for (int i = 0; i < zidinfo.ActionItems.size(); i++) {
			final int index = i;
			Button button = new Button(this);
			button.setText(zidinfo.ActionItems.get(i).ActionName);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showItem(index);
				}
			});
			buttons.addView(button);
		}
		// Opens the first item at once; when there are no items, only the title shows.
		if (zidinfo.ActionItems.size() > 0)
			showItem(0);
	}

	//在容器中显示第index个动作的页面
	void showItem(int index) {
		// When GetIntent returns no intent, the current screen stays.
		Intent intent = ActionHandle.GetIntent(this, zidinfo.ActionItems.get(index), "");
		if (intent == null)
			return;
		intent.putExtra("innerGroup", true);
		intent.putExtra("innerBasicTitle", zidinfo.ZName);
		intent.putExtra("innerMode", true);
		// Each index gets its own id, so each action runs as a separate child activity of the
		// group.
		View view = getLocalActivityManager().startActivity("item" + index, intent).getDecorView();
		// Old views are removed first, so only one screen shows at a time.
		container.removeAllViews();
		container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}
}
