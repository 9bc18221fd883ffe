// Stand-in for the host server's repository database kinds.
package quararix.util;

public enum DBType {
	HSQL, POSTGRESQL, MSSQL, SYBASE, DB2, DB2_V9, DB2_400
}
