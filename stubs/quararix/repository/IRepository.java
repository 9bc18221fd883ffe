// Stand-in for the host server's repository (the type IDAOModule.getRepository answers).
package quararix.repository;

import quararix.connectionpool.IConnectionInfo;

public interface IRepository {
	IConnectionInfo getConnectionInfo();
}
