// Stand-in for the host server's JSON library: a JSON object, handed on to org.json.
package quararix.net.sf.json;

public class JSONObject {
	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String text) {
		this(new org.json.JSONObject(text));
	}

	public static JSONObject fromString(String text) {
		return new JSONObject(text);
	}

	public boolean has(String key) {
		return o.has(key);
	}

	public Object get(String key) {
		return wrap(o.get(key));
	}

	public String getString(String key) {
		return o.get(key).toString();
	}

	public boolean getBoolean(String key) {
		return o.getBoolean(key);
	}

	public int getInt(String key) {
		return o.getInt(key);
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(o.getJSONObject(key));
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(o.getJSONArray(key));
	}

	public JSONObject put(String key, Object value) {
		o.put(key, unwrap(value));
		return this;
	}

	static Object wrap(Object v) {
		if (v instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) v);
		if (v instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) v);
		return v;
	}

	static Object unwrap(Object v) {
		if (v instanceof JSONObject)
			return ((JSONObject) v).o;
		if (v instanceof JSONArray)
			return ((JSONArray) v).a;
		return v;
	}

	public String toString() {
		return o.toString();
	}
}
