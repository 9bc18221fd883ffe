// Stand-in for the host server's DDL generator: the SQL of the repository database for the
// tables, columns and indexes the module's upgrade tasks make.
package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeHelper {
	/** The column type of a value type. */
	static String getColumnType(DBType type, ValueType valueType) {
		switch (valueType) {
		case STRING:
			return "VARCHAR(255)";
		case ASCII:
			return type == DBType.MSSQL ? "TEXT" : type == DBType.HSQL ? "LONGVARCHAR" : "CLOB";
		case DATETIME:
			return type == DBType.MSSQL || type == DBType.SYBASE ? "DATETIME" : "TIMESTAMP";
		case INTEGER:
			return "INTEGER";
		case LONG:
			return "BIGINT";
		default:
			return type == DBType.MSSQL || type == DBType.SYBASE ? "IMAGE" : type == DBType.POSTGRESQL ? "BYTEA" : "BLOB";
		}
	}

	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types,
			boolean[] nullables, String[] keys) {
		return getCreateSQLNotLowerCase(type, null, table.toLowerCase(), columns, types, nullables, keys);
	}

	/** A create table whose nth column has the nth type and may hold null where nullables says so. */
	public static String getCreateSQLNotLowerCase(DBType type, String schema, String table, String[] columns,
			ValueType[] types, boolean[] nullables, String[] keys) {
		StringBuilder sql = new StringBuilder("create table ");
		if (schema != null)
			sql.append(schema).append('.');
		sql.append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(columns[i]).append(' ').append(getColumnType(type, types[i]));
			if (!nullables[i])
				sql.append(" not null");
		}
		if (keys != null && keys.length > 0)
			sql.append(", primary key (").append(String.join(", ", keys)).append(')');
		return sql.append(')').toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType,
			boolean nullable) {
		return "alter table " + table + " add " + column + " " + getColumnType(type, valueType)
				+ (nullable ? "" : " not null");
	}

	public static String getAddIndexSQL(DBType type, String table, String index, String column) {
		return "create index " + index + " on " + table + " (" + column + ")";
	}

	public static boolean isTableExists(Connection conn, String table) throws SQLException {
		for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			try (ResultSet rs = conn.getMetaData().getTables(null, null, name, null)) {
				if (rs.next())
					return true;
			}
		}
		return false;
	}
}
