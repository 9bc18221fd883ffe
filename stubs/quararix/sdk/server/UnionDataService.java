// Stand-in for the reporting server's data service of temporary tables: a temporary table is a
// row of t_temptable (id, name of the table, kind, SQL over the repository); filling it replaces
// the table's rows with what its SQL gives now. Reached through ClientConnector.remoteInvoke.
package quararix.sdk.server;

import java.util.List;

import quararix.catalogtree.CatalogTreeModule;
import quararix.net.sf.json.JSONObject;

public class UnionDataService {
	/** The definition of the temporary table: {id, name, resType}. */
	public JSONObject getTempTable(String tableId) {
		Object[] table = definition(tableId);
		return new JSONObject().put("id", tableId).put("name", table[0]).put("resType", table[1]);
	}

	public boolean fillData(String tableId) {
		return fill(tableId, null);
	}

	static Object[] definition(String tableId) {
		List<Object[]> rows = CatalogTreeModule.execute("select c_name, c_restype, c_sql from t_temptable where c_id = ?", tableId);
		if (rows.isEmpty())
			throw new IllegalArgumentException("No temporary table " + tableId);
		return rows.get(0);
	}

	/** Replaces the rows of the table with those of its SQL; resType, when given, must match. */
	static boolean fill(String tableId, String resType) {
		Object[] table = definition(tableId);
		if (resType != null && !resType.equals(table[1]))
			throw new IllegalArgumentException("Temporary table " + tableId + " is not of type " + resType);
		CatalogTreeModule.execute("delete from " + table[0]);
		CatalogTreeModule.execute("insert into " + table[0] + " " + table[2]);
		return true;
	}
}
