/*
 * Lists payment methods for the ActionItem passed in the intent and starts a payment when a row is
 * tapped. For type 1, a tap checks the secure-pay helper; GetPayInfo then fetches order data in
 * the background and hands its OrderInfo to MobileSecurePayer, with mHandler as the callback.
 * mHandler parses the returned result string, verifies its signature with payinfo.Param3, and
 * either finishes with ai.UIControl as the result or shows a dialog. payinfo and mProgress are
 * activity fields shared by the task, the handler and closeProgress.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client664809.alpay.BaseHelper;
import cn.ralrotra.client664809.alpay.MobileSecurePayHelper;
import cn.ralrotra.client664809.alpay.MobileSecurePayer;
import cn.ralrotra.client664809.alpay.ResultChecker;
import cn.ralrotra.client664809.api.Content;
import cn.ralrotra.client664809.api.Model;

import com.nd.analytics.NdAnalytics;

import java.util.ArrayList;

public class PaylistActivity extends Activity {
	
	/**
	 * The adapter reads this same list; onCreate adds a single entry of type 1.
	 */
	ArrayList<PayItem> paylist=new ArrayList<PayItem>();
	ListView listview;
	/**
	 * Read from the "ActionItem" extra; used for the order request and as the result code on
	 * success.
	 */
	Model.ActionItem ai;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		ai = (Model.ActionItem) bundle.getSerializable("ActionItem");
		setContentView(R.layout.pay);
		listview=(ListView)findViewById(R.id.paylist);
		PayItem item=new PayItem("支付宝", 1);
		paylist.add(item);
		listview.setAdapter(new paylistAdapter(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalytics.onStartSession(this); //session统计开始
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalytics.onStopSession(this);//session统计结束
		}
	}
	
	private class paylistAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<PayItem> list;
		private LayoutInflater mInflater;

		public paylistAdapter(Context context) {
			this.context = context;
			list = paylist;
			mInflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a fresh row on every call and ignores convertView.
			View view = mInflater.inflate(R.layout.paylistitem, null);
			ImageView logo = (ImageView) view.findViewById(R.id.listicon);
			TextView titleView = (TextView) view.findViewById(R.id.name);
			
			// The logo is looked up by name, so pay type 1 needs a drawable named paylogo_1.
			logo.setImageResource(getResources()
						.getIdentifier("paylogo_"+list.get(position).payType,
						"drawable",
						getPackageName()));
			titleView.setText(list.get(position).name);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Type 2 shows a short toast; any other type does nothing.
					switch(list.get(position).payType){
					case 1:
						MobileSecurePayHelper mHelper=new MobileSecurePayHelper(PaylistActivity.this);
						// The order is requested only when detectMobile_sp returns true.
						if(mHelper.detectMobile_sp())
							new GetPayInfo(ai, context, list.get(position).payType).execute();
						break;
					case 2:
						Toast.makeText(PaylistActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			return view;
		}
	}

	private class PayItem {

		String name;
		int payType;

		public PayItem(String name, int payType) {
			this.name = name;
			this.payType = payType;
		}
	}
	
	private Model.PayInfo payinfo;
	/**
	 * doInBackground runs off the main thread and fills payinfo and success; onPostExecute reads
	 * those fields on the main thread and ignores the returned value.
	 */
	public class GetPayInfo extends AsyncTask<Object, Object, Object> {
		private Model.ActionItem ai;
		private Context context;
		private boolean success;
		private int PayType;

		public GetPayInfo(Model.ActionItem ai, Context context,int payType) {
			this.ai = ai;
			this.context = context;
			PayType=payType;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// An exception skips the status check and leaves success false, so nothing further
				// happens.
				payinfo = Content.getPayInfo(context, ai, PayType, false);
				if (payinfo.Status.Status)
					success = true;
				else
					success = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (success) {
				try {
					// pay gets mHandler and message code 1, which case 1 in handleMessage expects;
					// the progress dialog appears only when pay returns true, after any earlier
					// one is closed.
					if (new MobileSecurePayer().pay(payinfo.OrderInfo,
							mHandler, 1, PaylistActivity.this)) {
						closeProgress();
						mProgress = BaseHelper.showProgress(PaylistActivity.this,
								null, "正在支付", false, true);
					}
				} catch (Exception e) {
					Toast.makeText(PaylistActivity.this,
							R.string.remote_call_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * the handler used to receive the pay result. this is the pay callback
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String strRet;
			try {
				strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						// Takes the text between "resultStatus=" and ";memo="; for example,
						// "resultStatus={77};memo=" yields "{77}".
						int pos = strRet.indexOf("resultStatus=");
						int e = "resultStatus=".length();
						String s = strRet.substring(pos + e,
								strRet.indexOf(";memo="));
						ResultChecker resultChecker = new ResultChecker(strRet);
						// Uses payinfo from the last GetPayInfo; a checkSign value of 1 shows the
						// sign-failure dialog and nothing else.
						int retVal_checksign = resultChecker
								.checkSign(payinfo.Param3);

						// 1: sign check failed
						if (retVal_checksign == 1) {
							BaseHelper.showDialog(
									PaylistActivity.this,
									"提示",
									getResources().getString(
											R.string.check_sign_failed),
									android.R.drawable.ic_dialog_alert);
						} else {
							// Only exactly "{9000}" finishes the activity, returning ai.UIControl
							// as the result code.
							if (s.equals("{9000}"))
								{ 
							    	PaylistActivity.this.setResult(ai.UIControl);
									PaylistActivity.this.finish();
								}
						else {
								// The braces are stripped to pick a string resource, so "{77}"
								// shows alpay_error_77.
								BaseHelper
										.showDialog(
												PaylistActivity.this,
												"提示",
												getString(getResources()
														.getIdentifier(
																"alpay_error_"
																		+ s.substring(
																				1,
																				s.length() - 1),
																"string",
																getPackageName())),
												R.drawable.infoicon);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse or lookup failure falls back to showing the raw result string.
						BaseHelper.showDialog(PaylistActivity.this, "提示", strRet,
								R.drawable.infoicon);
					}
				}
					break;

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private ProgressDialog mProgress = null;
	/**
	 * Dismisses and clears mProgress, and does nothing when it is already null, so repeated calls
	 * are harmless.
	 */
	void closeProgress() {
		try {
			if (null != mProgress) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from the dismissal, including when no dialog exists, is printed and
			// ignored.
			mProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
