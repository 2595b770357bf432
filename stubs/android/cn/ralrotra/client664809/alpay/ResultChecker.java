// Stand-in for the Alipay demo's result checker (alpay.ResultChecker): checks the RSA sign of a
// payment result against the merchant's public key.
// Result format: resultStatus={<code>};memo={<text>};result={<result>}, where <result> is either
// empty or <signed part>&sign_type="RSA"&sign="<sign>": <sign> is the Base64 SHA1withRSA signature
// of the UTF-8 bytes of <signed part> (everything before &sign_type=); the key is a Base64 X.509
// (SubjectPublicKeyInfo) RSA public key.
package cn.ralrotra.client664809.alpay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class ResultChecker {

	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	static final String SIGN_MARK = "&sign_type=\"RSA\"&sign=\"";

	String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	/** 0: the result carries no sign; 1: the sign does not verify; 2: it verifies. */
	public int checkSign(String publicKey) {
		int start = mContent.indexOf("result={");
		int end = mContent.lastIndexOf("}");
		if (start < 0 || end < start + 8)
			return RESULT_INVALID_PARAM;
		String result = mContent.substring(start + 8, end);
		int pos = result.indexOf(SIGN_MARK);
		if (pos < 0 || !result.endsWith("\""))
			return RESULT_INVALID_PARAM;
		String signed = result.substring(0, pos);
		String sign = result.substring(pos + SIGN_MARK.length(), result.length() - 1);
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(signed.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT))
					? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
		} catch (Exception e) {
			return RESULT_CHECK_SIGN_FAILED;
		}
	}
}
