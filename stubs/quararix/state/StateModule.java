// Stand-in for the host server's state module: the invoke endpoint binds each request to its
// thread; threads without a request (Quartz, task threads) have no session and act as the admin.
package quararix.state;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class StateModule implements IStateModule {
	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<Map<String, Object>> threadAttributes = ThreadLocal.withInitial(HashMap::new);

	public void bindRequest(HttpServletRequest req) {
		request.set(req);
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public IUser getCurrentUser() {
		HttpServletRequest req = request.get();
		String user = req == null ? null : req.getParameter("user");
		final String id = user == null ? "ADMIN" : user;
		return () -> id;
	}

	public Object getSessionAttribute(String name) {
		HttpServletRequest req = request.get();
		HttpSession session = req == null ? null : req.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		HttpServletRequest req = request.get();
		if (req != null)
			req.getSession(true).setAttribute(name, value);
	}

	public Object getThreadAttribute(String name) {
		return threadAttributes.get().get(name);
	}

	public void setThreadAttribute(String name, Object value) {
		threadAttributes.get().put(name, value);
	}
}
