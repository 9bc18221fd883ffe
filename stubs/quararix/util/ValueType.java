// Stand-in for the host server's column value types, read by UpgradeHelper's DDL.
package quararix.util;

public enum ValueType {
	STRING, ASCII, DATETIME, INTEGER, LONG, BINARY
}
