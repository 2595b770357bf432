package cn.ralrotra.client664809.json;

/**
 * An ordered list of JSON values, backed by the platform's org.json.JSONArray.
 */
public class JSONArray {
	final org.json.JSONArray array;

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject o = array.optJSONObject(index);
		return o == null ? null : new JSONObject(o);
	}
}
