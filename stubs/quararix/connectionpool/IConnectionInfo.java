// Stand-in for the host server's description of a database connection.
package quararix.connectionpool;

import quararix.util.DBType;

public interface IConnectionInfo {
	String getUrl();

	String getDriver();

	String getUser();

	String getPassword();

	DBType getDriverType();
}
