/*
 * The first page of the list is loaded on a background thread, and markers are added on the UI
 * thread through updateHandler. mapItems is appended in the same step as each marker, which keeps
 * the marker index and the list index equal. A failed status is turned into an exception so that
 * every failure reaches the same retry-or-close dialog.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;

/**
 * Map list (ActionType 1, UIControl 10): loads the list and puts each map item (CType 10) on the
 * map view; tapping one opens MapCardActivity with it under "mapitem".
 */
public class CListMapActivity extends Activity {

	Model.ActionItem ai;
	MapView mapView;
	// mapItems.get(i) is the item of the map view's marker i.
	ArrayList<Model.MapListItem> mapItems = new ArrayList<Model.MapListItem>();
	Handler updateHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.maplist);
		ai = (Model.ActionItem) getIntent().getSerializableExtra("ActionItem");
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setOnItemTapListener(new MapView.OnItemTapListener() {
			public void onTap(int index, OverlayItem item) {
				Intent intent = new Intent(CListMapActivity.this, MapCardActivity.class);
				// The tap index counts markers in the order they were added, which matches
				// mapItems only because both are appended together.
				intent.putExtra("mapitem", mapItems.get(index));
				startActivity(intent);
			}
		});
		new Thread(loadContent).start();
	}

	private Runnable loadContent = new Runnable() {
		public void run() {
			try {
				// Only page 1 is requested, sized for the screen width.
				final Model.ListInfo listInfo = Content.List(CListMapActivity.this, ai, 1,
						Func.GetScreenWidth(CListMapActivity.this), false);
				// A failed status becomes an exception carrying ReturnCode, so it shows in the
				// dialog below.
				if (!listInfo.Status.Status)
					throw new Exception(listInfo.Status.ReturnCode);
				updateHandler.post(new Runnable() {
					public void run() {
						setTitle(Html.fromHtml(listInfo.Title));
						for (Model.CItem citem : listInfo.CItems) {
							if (citem.cObject != null && citem.cObject.CType == 10 && citem.cObject.map != null) {
								Model.MapListItem item = citem.cObject.map;
								mapItems.add(item);
								// GeoPoint takes integer microdegrees, so a latitude of 39.9
								// becomes 39900000; the cast truncates toward zero.
								mapView.addItem(new OverlayItem(new GeoPoint((int) (item.Latitude * 1E6),
										(int) (item.Longitude * 1E6)), item.Title, item.Address));
							}
						}
					}
				});
			} catch (Exception e) {
				final Exception ex = e;
				updateHandler.post(new Runnable() {
					public void run() {
						try {
							new AlertDialog.Builder(CListMapActivity.this)
									.setIcon(R.drawable.icon32x32)
									.setTitle("提示")
									.setMessage(ex.getMessage())
									.setPositiveButton("重试", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Retry reruns the whole load; no markers were added
											// before a failure, because the exception happens
											// before the post.
											new Thread(loadContent).start();
										}
									})
									.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).show();
						} catch (Exception e) {
						}
					}
				});
			}
		}
	};
}
