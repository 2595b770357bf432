package cn.ralrotra.client664809.json;

/**
 * An ordered list of JSON values, backed by the platform's org.json.JSONArray.
 */
public class JSONArray {
	final org.json.JSONArray array;

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public int length() {
		return array.length();
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject o = array.optJSONObject(index);
		return o == null ? null : new JSONObject(o);
	}

	public JSONArray put(Object value) {
		array.put(JSONObject.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
