package cn.ralrotra.client664809.json;

/**
 * Thrown when a JSON text can't be parsed or a required value is missing.
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
