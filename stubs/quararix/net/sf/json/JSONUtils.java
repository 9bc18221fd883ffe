// Stand-in for the host server's JSON library: quoting a string as a JSON (and JavaScript) literal.
package quararix.net.sf.json;

public class JSONUtils {
	public static void quote(String s, StringBuilder sb) {
		sb.append(org.json.JSONObject.quote(s));
	}
}
