/*
 * Shows a picture, whose URL comes in the SourceID extra, on a full-screen dialog-style screen
 * limited to two thirds of the display, with a button that opens ImageViewerActivity for the same
 * URL. A greyed app icon shows first, and Func.setViewImage then loads the image from the address
 * Utility.GetImageShowURL builds for those limits. A touch that reaches the activity closes it.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.ralrotra.client664809.api.Func;
import cn.ralrotra.client664809.api.Utility;

import com.nd.analytics.NdAnalytics;

public class ImageViewDialogActivity extends Activity {
	private ImageView image_dialog;		//图片窗口
	private ImageButton enter;			//按钮
	private String url;					//接收父Activity传来的图片URL
	private int limitwidth;				//图片窗口最大宽度
	private int limitheight;			//图片窗口最大高度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageview_dialog);
		url = this.getIntent().getStringExtra("SourceID");//接收父Activity传来的图片URL
        image_dialog = (ImageView) findViewById(R.id.image_dialog);
        enter = (ImageButton)findViewById(R.id.enter);
        //获取屏幕和计算最大图片大小
        limitwidth = this.getWindowManager().getDefaultDisplay().getWidth()*2/3;
        limitheight = this.getWindowManager().getDefaultDisplay().getHeight()*2/3;
        //加载灰度的占位图标
        image_dialog.setImageBitmap(Func.toGrayscale(Func.drawableToBitmap(getResources().getDrawable(R.drawable.icon))));
        //给image加载图片：参数：图片控件，URL
        Func.setViewImage(this,image_dialog, Utility.GetImageShowURL(this,url, limitwidth, limitheight));	//加载图片
        //定义了按钮单击时间
        enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ImageViewDialogActivity.this,ImageViewerActivity.class);//点击之后进入一个查看图片的活动，
				intent.putExtra("SourceID",url);//传过去对应的URL，这个activity（ImageViewDialogActivity）就不需要了完成任务
				startActivity(intent);
				// Finishing after startActivity drops this preview from the back stack, so Back
				// from the viewer skips it.
				ImageViewDialogActivity.this.finish();				//关闭本窗口
			}
		});
        
	}
	@Override
    protected void onResume() {
		super.onResume();
    	//数据统计
    	if(this.getString(R.string.AnalyticsType).equals("1"))
    		NdAnalytics.onStartSession(this);//程序开始
    }
    @Override
	protected void onPause() {
		super.onPause();
    	//数据统计
    	if(this.getString(R.string.AnalyticsType).equals("1"))
    		NdAnalytics.onStopSession(this);//程序结束
	}
	/**
	 * Finishes on the first touch event that the views leave unhandled, whatever its action, then
	 * still passes the event to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		 this.finish();
		return super.onTouchEvent(event);
 
	}
}
