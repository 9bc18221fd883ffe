// Stand-in for the report server SDK's connection to a reporting server: logs in against t_user
// and invokes the server's services (quararix.sdk.server.<name>), in this process or, given a
// URL, through the invoke endpoint of the server at that URL, in one session of that server.
package quararix.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import quararix.catalogtree.CatalogTreeModule;

public class ClientConnector {
	private final String url;
	private String user;
	private String cookie;

	public ClientConnector(String url) {
		this.url = url;
	}

	/** Whether the server answers: always for the server in this process. */
	public boolean test() {
		if (url == null)
			return true;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean open(String userName, String password) {
		if (url != null)
			return (Boolean) post("open", userName, password);
		List<Object[]> rows = CatalogTreeModule.execute("select c_userpwd from t_user where c_username = ?", userName);
		if (rows.isEmpty() || password == null || !password.equals(rows.get(0)[0]))
			return false;
		user = userName;
		return true;
	}

	/** Logs in with the password as the repository stores it. */
	public boolean openFromDB(String userName, String password) {
		if (url != null)
			return (Boolean) post("openFromDB", userName, password);
		return open(userName, password);
	}

	/** Acts as another existing user from now on; only once logged in. */
	public boolean switchUser(String userName) {
		if (url != null)
			return (Boolean) post("switchUser", userName);
		if (user == null || CatalogTreeModule.execute("select c_userid from t_user where c_username = ?", userName).isEmpty())
			return false;
		user = userName;
		return true;
	}

	public String getUser() {
		return user;
	}

	public void close() {
		if (url != null)
			post("close");
		user = null;
	}

	/** Opens a session of the server at the URL, trusted as a third party; answers its cookie. */
	public String thirdPartLogin() {
		post("test");
		return cookie;
	}

	/** Calls the method on the session's connector of the server at the URL; answers its result. */
	private Object post(String method, Object... params) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url + "/invoke").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			String body = "className=" + ClientConnector.class.getName() + "&methodName=" + method + "&params="
					+ URLEncoder.encode(new JSONArray(params).toString(), "UTF-8");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (answer.has("error"))
				throw new IllegalStateException(answer.getString("error"));
			return answer.get("result");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the method of the server's service; its exception answers a failed result. */
	public InvokeResult remoteInvoke(String className, String methodName, Object[] params) {
		if (url != null) {
			JSONObject answer = (JSONObject) post("remoteInvoke", className, methodName, params);
			Object result = answer.get("result");
			return new InvokeResult(answer.getBoolean("succeed"),
					result instanceof JSONObject ? new quararix.net.sf.json.JSONObject(result.toString()) : result);
		}
		if (user == null)
			return new InvokeResult(false, "Not logged in");
		try {
			Class<?> service = Class.forName("quararix.sdk.server." + className);
			for (Method m : service.getMethods())
				if (m.getName().equals(methodName) && m.getParameterCount() == params.length)
					return new InvokeResult(true, m.invoke(service.getConstructor().newInstance(), params));
			return new InvokeResult(false, "No method " + className + "." + methodName);
		} catch (InvocationTargetException e) {
			return new InvokeResult(false, e.getTargetException().getMessage());
		} catch (Exception e) {
			return new InvokeResult(false, e.toString());
		}
	}
}
