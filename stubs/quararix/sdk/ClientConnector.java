// Stand-in for the report server SDK's connection to a reporting server: logs in against t_user
// and invokes the server's services (quararix.sdk.server.<name>).
package quararix.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import quararix.catalogtree.CatalogTreeModule;

public class ClientConnector {
	private final String url;
	private String user;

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
		List<Object[]> rows = CatalogTreeModule.execute("select c_userpwd from t_user where c_username = ?", userName);
		if (rows.isEmpty() || password == null || !password.equals(rows.get(0)[0]))
			return false;
		user = userName;
		return true;
	}

	/** Logs in with the password as the repository stores it. */
	public boolean openFromDB(String userName, String password) {
		return open(userName, password);
	}

	/** Acts as another existing user from now on; only once logged in. */
	public boolean switchUser(String userName) {
		if (user == null || CatalogTreeModule.execute("select c_userid from t_user where c_username = ?", userName).isEmpty())
			return false;
		user = userName;
		return true;
	}

	public String getUser() {
		return user;
	}

	public void close() {
		user = null;
	}

	/** Calls the method of the server's service; its exception answers a failed result. */
	public InvokeResult remoteInvoke(String className, String methodName, Object[] params) {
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
