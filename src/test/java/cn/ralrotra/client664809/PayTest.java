/*
 * Drives a purchase through the payment screen. It builds a buy action from the ApiServer
 * catalogue, launches PaylistActivity, taps the first payment row and expects the unpaid-answer
 * dialog. It then reads the screen's private order and result handler by reflection. Finally it
 * posts a success result whose fee no longer matches the signed order, and expects a sign-failure
 * dialog while the screen stays open.
 */
package cn.ralrotra.client664809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.json.JSONObject;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.ApiServer;

public class PayTest extends AppTest {

	/**
	 * Only looks at fields declared on the object's own class, so an inherited field makes
	 * getDeclaredField throw NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void alipayShowsUnpaidAnswerAndRejectsABadSign() throws Exception {
		String buy = ApiServer.cat.getJSONObject("Lists").getJSONObject("2").getJSONArray("ItemActions").getJSONObject(1).toString();
		Model.ActionItem item = new Model.ActionItem(new JSONObject(buy.replace("{id}", "s1")));
		PaylistActivity pay = launch(PaylistActivity.class, ActionHandle.GetIntent(app, item, ""));
		View row = ((ListView) pay.findViewById(R.id.paylist)).getChildAt(0);
		assertEquals("支付宝", ((TextView) row.findViewById(R.id.name)).getText().toString());
		row.performClick();
		AlertDialog unpaid = dialog(null);
		assertEquals(app.getString(R.string.alpay_error_6001), message(unpaid));
		// the payment service answering "paid" for the server's order with its fee changed: the sign no longer fits
		Model.PayInfo order = (Model.PayInfo) field(pay, "payinfo");
		String forged = order.OrderInfo.replace("total_fee=\"39.00\"", "total_fee=\"0.01\"");
		assertNotEquals(order.OrderInfo, forged);
		Handler service = (Handler) field(pay, "mHandler");
		// The message has what 1 and a result in resultStatus/memo/result form, with 9000 posted
		// as the paid code, so only the sign check can turn it away.
		service.sendMessage(service.obtainMessage(1, "resultStatus={9000};memo={};result={" + forged + "}"));
		assertEquals(app.getString(R.string.check_sign_failed), message(dialog(unpaid)));
		assertFalse(pay.isFinishing());
	}
}
