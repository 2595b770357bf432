/*
 * A horizontal LinearLayout that acts as a button, with an icon ImageView followed by a text
 * label. It recolors the label between a normal color and a pressed color as focus or touch
 * changes. Both constructors build the same two children and the same two listeners. The listeners
 * find the label through the "mText" tag rather than the field, so that tag has to stay in place.
 * setText and setImgByResource write straight into the two children.
 */
package cn.ralrotra.client664809;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImgTxtButton extends LinearLayout {
	   
       /**
        * Icon child. It is added first, so it sits to the left of the label.
        */
       private ImageView mImage;
       private TextView mText;
   
       /**
        * Constructor for views built in code. Padding is 5 on the left and right, with a minimum
        * height of 35 (View setters take pixels). The view is clickable and focusable, so both
        * touch and key focus reach the listeners below.
        */
       public ImgTxtButton(Context context) {
           super(context);
           
           setPadding(5,0,5,0);
           setMinimumHeight(35);
           setOrientation(LinearLayout.HORIZONTAL);
           setGravity(android.view.Gravity.CENTER_VERTICAL);
           setEnabled(true);
           setClickable(true);
  	     	setFocusable(true);
  	     	setBackgroundResource(R.drawable.mybutton);
	       setOrientation(HORIZONTAL);
	
	       mImage = new ImageView(context);
	       mImage.setPadding(0, 0, 0, 0);
	
	       mText = new TextView(context);
	       mText.setTextColor(getResources().getColor(R.color.btncolor));
	       mText.setPadding(5, 2, 5, 2);
	       // Both listeners look the label up by this tag. If the tag is changed or removed,
	       // findViewWithTag returns null and the cast call throws.
	       mText.setTag("mText");
	       
	       addView(mImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       
	       // Gaining focus shows btncolor_press and losing it restores btncolor, so key navigation
	       // gets the same highlight as a touch press.
	       setOnFocusChangeListener(new OnFocusChangeListener()
	       {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus){
						((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor_press));
					}
					else
					{
						((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor));
					}
						
				}
	       });
	       
	       setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// DOWN shows the pressed color; UP, or a gesture ending in ACTION_CANCEL, restores
				// the normal one.
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor_press));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor));
		      }
		      // Returning false leaves the event unconsumed, so normal click handling still runs
		      // after the recolor.
		      return false;
			}
	       });
     }
   
       /**
        * Constructor used by layout inflation. The XML attrs are also handed to the inner
        * ImageView and TextView, so attributes on the tag reach the children too. The image is
        * centered unscaled, and the label has zero padding here, unlike the code-only constructor.
        */
       public ImgTxtButton(Context context, AttributeSet attrs) {
           super(context, attrs);
           
           setPadding(5,0,5,0);
           setMinimumHeight(35);
           setOrientation(LinearLayout.HORIZONTAL);
           setGravity(android.view.Gravity.CENTER_VERTICAL);
           setEnabled(true);
           setClickable(true);
  	     setFocusable(true);
  	     setBackgroundResource(R.drawable.mybutton);
       setOrientation(HORIZONTAL);
    
       mImage = new ImageView(context, attrs);
       mImage.setScaleType(ImageView.ScaleType.CENTER);
       mImage.setPadding(0, 0, 0, 0);
    
       mText = new TextView(context, attrs);
       mText.setTextColor(getResources().getColor(R.color.btncolor));
       mText.setPadding(0, 0, 0, 0);
       mText.setTag("mText");
       
       addView(mImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       setOnFocusChangeListener(new OnFocusChangeListener()
       {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor_press));
				}
				else
				{
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor));
				}
					
			}
       });
       
       setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor_press));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					((TextView)view.findViewWithTag("mText")).setTextColor(view.getResources().getColor(R.color.btncolor));
		      }
		      return false;
			}
       });
    }
	
	    public void setText(String string) {
	        mText.setText(string);
	    }
	
	    /**
	     * res is a drawable resource id, which is passed straight to the icon.
	     */
	    public void setImgByResource(int res) {
	        mImage.setImageResource(res);
	    }
	      
	
}
