// Stand-in for the host server's JSON library: a JSON array, handed on to org.json.
package quararix.net.sf.json;

public class JSONArray {
	final org.json.JSONArray a;

	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String text) {
		this(new org.json.JSONArray(text));
	}

	public int length() {
		return a.length();
	}

	public Object get(int i) {
		return JSONObject.wrap(a.get(i));
	}

	public String getString(int i) {
		return a.get(i).toString();
	}

	public JSONArray getJSONArray(int i) {
		return new JSONArray(a.getJSONArray(i));
	}

	public JSONArray put(Object value) {
		a.put(JSONObject.unwrap(value));
		return this;
	}

	public String toString() {
		return a.toString();
	}
}
