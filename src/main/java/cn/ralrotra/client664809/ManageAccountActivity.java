/*
 * Account-management menu shown as a plain list of four entries. onListItemClick maps each list
 * position to an activity. Switching accounts and user info are started for result. When either
 * returns, this activity passes RESULT_OK or RESULT_FIRST_USER up to its own caller and finishes.
 */
package cn.ralrotra.client664809;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ManageAccountActivity extends ListActivity {
	
	/**
	 * One request code is shared by positions 2 and 3, so onActivityResult handles both the same
	 * way.
	 */
	static final int REQUEST_LOGOUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApp.addActivity(this);
		this.getListView().setBackgroundColor(Color.TRANSPARENT);
		this.getListView().setCacheColorHint(Color.TRANSPARENT);
		this.getListView().setBackgroundColor(getResources().getColor(R.color.contentbg));
		this.setTitle("星云账户管理-http://xingyun.example");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
				new String[] { "更改用户名", "更改密码", "切换账户", "用户信息"}));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		   super.onListItemClick(l, v, position, id);
		   Intent intent = new Intent();
		   // Positions follow the order of the labels given to the adapter in onCreate.
		   switch(position)
		   {
		   case 0:{
			   intent.setClass(ManageAccountActivity.this, ChangeUsernameActivity.class);
			   startActivity(intent);
		   }
		   break;
		   case 1:{ 
			   intent.setClass(ManageAccountActivity.this, ChangePasswordActivity.class);
			   startActivity(intent);
		   }
		   break;
		   case 2:{ 
			   intent.setClass(ManageAccountActivity.this, LoginActivity.class);
			   startActivityForResult(intent,REQUEST_LOGOUT);
			   }
		   	break;
		   case 3:{ 
			   intent.setClass(ManageAccountActivity.this, UserInfoActivity.class);
			   startActivityForResult(intent,REQUEST_LOGOUT);
	   		}
		   	break;
		   }
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        if(requestCode == REQUEST_LOGOUT) {
	        	if(resultCode == RESULT_OK) {
	        		ManageAccountActivity.this.setResult(RESULT_OK);
	        	}
	        	else if(resultCode == RESULT_FIRST_USER) {
	        		ManageAccountActivity.this.setResult(RESULT_FIRST_USER);
	        	}
	        	// Finishes on any result for this request, including a cancel. In that case no
	        	// result is set here, so the caller receives RESULT_CANCELED.
	        	ManageAccountActivity.this.finish();
	        }
	    }
}
