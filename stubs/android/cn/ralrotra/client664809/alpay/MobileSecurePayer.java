// Stand-in for the Alipay "mobile secure pay" client (alpay.MobileSecurePayer, from the vendor's demo
// code). No payment can be made here, so every order is answered UNPAID: resultStatus={6001} (the
// user cancelled), or resultStatus={4001} when the order text is not an order string, i.e. lacks a
// non-empty partner="..." or out_trade_no="..." among its &-separated key="value" pairs.
package cn.ralrotra.client664809.alpay;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;

public class MobileSecurePayer {

	/** Answers through callback (message what, obj = result text); returns true once the order is taken. */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		HashMap<String, String> order = new HashMap<String, String>();
		if (orderInfo != null) {
			for (String pair : orderInfo.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.length() > eq + 2 && pair.charAt(eq + 1) == '"' && pair.endsWith("\""))
					order.put(pair.substring(0, eq), pair.substring(eq + 2, pair.length() - 1));
			}
		}
		String result;
		if (isEmpty(order.get("partner")) || isEmpty(order.get("out_trade_no")))
			result = "resultStatus={4001};memo={订单信息格式不正确};result={}";
		else
			result = "resultStatus={6001};memo={用户取消};result={}";
		callback.sendMessage(callback.obtainMessage(what, result));
		return true;
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
