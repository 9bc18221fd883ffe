// Stand-in for the host server's state module: the current request, its session and its user,
// and attributes of the current thread.
package quararix.state;

import javax.servlet.http.HttpServletRequest;

public interface IStateModule {
	HttpServletRequest getRequest();

	IUser getCurrentUser();

	Object getSessionAttribute(String name);

	void setSessionAttribute(String name, Object value);

	Object getThreadAttribute(String name);

	void setThreadAttribute(String name, Object value);
}
