// Stand-in for the Alipay "mobile secure pay" service helper (alpay.MobileSecurePayHelper, from the
// vendor's demo code). The payment service is this stand-in itself, so it is always "installed".
package cn.ralrotra.client664809.alpay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	/** True when the secure pay service is installed. */
	public boolean detectMobile_sp() {
		return true;
	}
}
