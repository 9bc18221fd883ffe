/*
 * Opens a logged-in client connection to an application server. getOpenedConnectorByContext reads
 * the server address and credentials from a context map and passes them to getOpenedConnector.
 * getOpenedConnector picks which user and password to use, gets a connector from
 * ClientConnectorFactory and tests that the server is reachable. It then logs in, either directly
 * or as "scheduleAdmin" followed by a switch to the creating user. Any failure ends in a
 * QuararixException with CONNECT_ERROR and a localized detail message. A successful call returns
 * an open connector, which the caller later passes to closeConnector.
 */
package quararix.scheduletask.helper;

import java.util.Map;

import quararix.QuararixException;
import quararix.scheduletask.ScheduleTaskConfiguration;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;
import quararix.sdk.ClientConnectorFactory;
import quararix.util.StringUtil;

public class ConnectorHelper {
	/**
	 * Created lazily by getInstance; every other method is static and does not touch it.
	 */
	private static ConnectorHelper _instance;

	private ConnectorHelper() {
	}

	public static ConnectorHelper getInstance() {
		if (_instance == null)
			_instance = new ConnectorHelper();
		return _instance;
	}

	/**
	 * Reads the keys "server", "userName", "userPwd", "creatUserName", "scheduleAdminPassword" and
	 * "creatUserAuth". A missing "creatUserAuth" counts as false; any other value must be a
	 * Boolean, or the cast throws ClassCastException.
	 */
	public static ClientConnector getOpenedConnectorByContext(Map context)
			throws Exception {
		String url = (String) context.get("server");
		String name = (String) context.get("userName");
		String userPassword = (String) context.get("userPwd");
		String creatUserName = (String) context.get("creatUserName");
		String scheduleAdminPassword = (String) context
				.get("scheduleAdminPassword");
		boolean creatUserAuth = context.get("creatUserAuth") == null ? false
				: (Boolean) context.get("creatUserAuth");
		return getOpenedConnector(url, name, userPassword, creatUserName,
				scheduleAdminPassword, creatUserAuth);
	}

	public static ClientConnector getOpenedConnector(String url,
			String userName, String userPassword, String creatUserName,
			String scheduleAdminPassword, boolean creatUserAuth)
			throws Exception {
		// A null address returns null before any connection is tried, so callers must check for
		// null as well as catch the exception.
		if(url==null){
			return null;
		}
		String user;
		String pwd;
		// With creatUserAuth the password is scheduleAdminPassword, not the creating user's own.
		// userName and userPassword are then ignored.
		if (creatUserAuth) {
			user = creatUserName;
			pwd = scheduleAdminPassword;
		}else{
			user = userName;
			pwd = userPassword;
		}
		ClientConnector connector;
		// In local mode the address is not passed to the factory, yet it must still be non-null to
		// get past the check above.
		if (ScheduleTaskConfiguration.getInstance().isLocal()) {
			connector = ClientConnectorFactory.getClientConnector(null);
		} else {
			connector = ClientConnectorFactory.getClientConnector(url);
		}
		String errMsg = null;

		// 测试连接
		if (connector.test()) {
			boolean logined = false;
			String loginUser = null;
			// Logs in with the fixed name "scheduleAdmin" and switches to creatUserName only if
			// that login succeeds. If openFromDB fails, loginUser stays "scheduleAdmin", so the
			// error names that account rather than the creating user.
			if (creatUserAuth) {
				// log in as the schedule administrator, then switch to the creating user
				loginUser ="scheduleAdmin";
				if (connector.openFromDB(loginUser, pwd)) {
					loginUser = user;
					logined = connector.switchUser(loginUser);
					if (!logined) {
						connector.close();
					}
				}
			} else {
				loginUser = user;
				logined = connector.open(loginUser, pwd);
			}

			if (!logined) {
				connector.close();
				// Builds the localized "User" text, the user name in double quotes, then the
				// localized login-failure text.
				errMsg = StringUtil.getLanguageValue("User")
						+ "\""
						+ loginUser
						+ "\""
						+ StringUtil
								.getLanguageValue("Loginapplicationserverfailed");
			}
		} else {
			errMsg = StringUtil.getLanguageValue("Accessapplicationserveraddressfailed")
					+ ":" + url;
		}

		// Both failure branches only set errMsg, so this is the single place the exception is
		// thrown.
		if (errMsg != null) {
			throw new QuararixException(ScheduleTaskErrorCode.CONNECT_ERROR)
					.setDetail(errMsg);
		}
		return connector;

	}

	/**
	 * Passing null throws NullPointerException.
	 */
	public static void closeConnector(ClientConnector connector) {
		connector.close();
	}
}
