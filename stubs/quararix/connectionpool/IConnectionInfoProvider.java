// Stand-in for the host server's source of connection descriptions, by data source id.
package quararix.connectionpool;

import java.sql.Connection;

public interface IConnectionInfoProvider {
	IConnectionInfo getConnectionInfo(String id);

	Connection getKeepConnection(String dsId) throws Exception;
}
