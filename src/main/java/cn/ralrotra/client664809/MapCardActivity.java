/*
 * Shows one map list item passed in as the serializable "mapitem" extra: picture, title, address,
 * vehicle and phone. Tapping the phone row opens the dialer. The picture starts as a grayscale
 * copy of the app icon, and Func.setViewImage is then given the view and a URL from
 * Utility.GetImageShowURL. A five-column bottom GridView holds a single back button that finishes
 * the activity.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.api.Utility;

import com.nd.analytics.NdAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class MapCardActivity extends Activity {
	
	ArrayList<HashMap<String, Object>> btnImageItem = new ArrayList<HashMap<String, Object>>();
	private ImageView picture;
	private TextView title;
	private TextView address;
	private TextView vehicle;
	private TextView phone;
	private RelativeLayout layout_phone;
	private GridView gridview;
	
	private Model.MapListItem item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		setContentView(R.layout.map_info);
		// The intent must carry extras. If the "mapitem" key is absent, the item is null and the
		// activity finishes before touching any view.
		item = (Model.MapListItem)getIntent().getExtras().getSerializable("mapitem");
		if(item == null) {
			this.finish();
			return;
		}
		picture = (ImageView) this.findViewById(R.id.picture);
		title = (TextView) this.findViewById(R.id.title);
		vehicle = (TextView) this.findViewById(R.id.vehicleText);
		address = (TextView) this.findViewById(R.id.addressText);
		phone = (TextView) this.findViewById(R.id.phonetemptext);
		layout_phone = (RelativeLayout) this.findViewById(R.id.layout_phone);
		
		gridview = (GridView) this.findViewById(R.id.BottomBar);
		init();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
		if (getString(R.string.AnalyticsType).equals("1")) {
		    NdAnalytics.onStartSession(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (getString(R.string.AnalyticsType).equals("1")) {
		    NdAnalytics.onStopSession(this);
		}
	}
	
	private void init() {
		
		// The current size of the picture view is converted with dip2px and passed to the URL
		// builder as the wanted image size.
		int w = picture.getWidth();
		int h = picture.getHeight();
		w = Func.dip2px(this,w);
		h = Func.dip2px(this,h);
		// The grayscale icon is set first as a placeholder. Only after that is setViewImage given
		// the view and the URL.
		picture.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(this.getResources().getDrawable(R.drawable.icon))));
		Func.setViewImage(this, picture, Utility.GetImageShowURL(this, item.Picture, w, h));
		
        title.setText(item.Title);
        address.setText(item.Address);
        vehicle.setText(item.Vehicle);
        phone.setText(item.Telephone);
        layout_phone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in. It
				// places no call itself.
				Uri uri = Uri.parse("tel:"+ item.Telephone);
				Intent it = new Intent(Intent.ACTION_DIAL, uri);  
				startActivity(it); 
			}
        });
        
		// Five columns of 40 px each, although the adapter below supplies only one item.
		gridview.setNumColumns(5);
		gridview.setColumnWidth(40);
		btnImageItem.clear();

		// One entry whose keys match the adapter's from array: ItemImage holds a Bitmap and
		// ItemText is empty.
		HashMap<String, Object> map = new HashMap<String, Object>();
		btnImageItem.add(map);
		map.put("ItemImage", ( (BitmapDrawable)this.getResources().getDrawable(R.drawable.button_icon_back)).getBitmap());  
		map.put("ItemText", "");
		
		SimpleAdapter saImageItems = new SimpleAdapter(this, btnImageItem,// 数据源   
		                R.layout.bottom_griditem_img,//xml实现   
		                new String[] {"ItemImage","ItemText"},   
		                new int[] {R.id.ItemImage,R.id.ItemText});   
		   
		gridview.setAdapter(saImageItems);
		// Once the grid reports five children, children 1 to 4 are hidden, leaving only the first
		// cell visible.
		gridview.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child) {
				if(gridview.getChildCount() == 5)
				{
					gridview.getChildAt(1).setVisibility(View.GONE);
					gridview.getChildAt(2).setVisibility(View.GONE);
					gridview.getChildAt(3).setVisibility(View.GONE);
					gridview.getChildAt(4).setVisibility(View.GONE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only position 0, the back button, has an action, which is to finish the
				// activity.
				switch(position) {
					case 0:
					MapCardActivity.this.finish();
					break;
				}
			}
	    }); 
	}
}
