/*
 * Wraps a platform org.json.JSONObject and rethrows each org.json.JSONException from parsing, the
 * required getters and put as this package's checked JSONException with the same message. The opt
 * getters return defaults instead of throwing. Nested objects and arrays come back as new wrappers
 * around the platform's own instances. A JSONTokener's gathered text is parsed by the String
 * constructor.
 */
package cn.ralrotra.client664809.json;

/**
 * A JSON object as the API returns it, backed by the platform's org.json.JSONObject.
 */
public class JSONObject {
	final org.json.JSONObject object;

	/**
	 * Shares the given platform object, so changes made through either one show in the other.
	 */
	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) throws JSONException {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject(JSONTokener tokener) throws JSONException {
		this(tokener.text);
	}

	public boolean has(String name) {
		return object.has(name);
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(object.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/** Any value is returned as its text, so a number or a boolean reads as a string too. */
	public String getString(String name) throws JSONException {
		try {
			return object.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String optString(String name, String fallback) {
		// isNull is true for a missing key and for an explicit JSON null, so both give the
		// fallback.
		return object.isNull(name) ? fallback : object.optString(name, fallback);
	}

	public int optInt(String name) {
		return object.optInt(name);
	}

	public long optLong(String name) {
		return object.optLong(name);
	}

	public double optDouble(String name) {
		// A missing or non-numeric value reads as 0 here, not as the platform's NaN default.
		return object.optDouble(name, 0);
	}

	public boolean optBoolean(String name) {
		return object.optBoolean(name);
	}

	public JSONObject optJSONObject(String name) {
		org.json.JSONObject o = object.optJSONObject(name);
		return o == null ? null : new JSONObject(o);
	}

	public JSONArray optJSONArray(String name) {
		org.json.JSONArray a = object.optJSONArray(name);
		return a == null ? null : new JSONArray(a);
	}

	public JSONObject put(String name, Object value) throws JSONException {
		try {
			object.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		// Returns this so that puts can be chained.
		return this;
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
