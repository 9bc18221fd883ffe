// Stand-in for the host server's connection pool: opens JDBC connections to the data sources its
// provider describes; the default (null) data source is the repository, "res".
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionPool {
	private static final ConnectionPool instance = new ConnectionPool();
	private IConnectionInfoProvider provider;

	public static ConnectionPool getInstance() {
		return instance;
	}

	public IConnectionInfoProvider getProvider() {
		return provider;
	}

	public void setProvider(IConnectionInfoProvider provider) {
		this.provider = provider;
	}

	public Connection getConnection(String id) throws SQLException {
		IConnectionInfo info = provider.getConnectionInfo(id == null ? "res" : id);
		if (info == null)
			throw new SQLException("Unknown data source: " + id);
		return DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
	}
}
