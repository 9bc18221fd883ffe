// Stand-in for the host server's JDBC helper.
package quararix.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DbUtil {
	/** Closes whichever of the three is not null, ignoring errors. */
	public static void closeDBObject(ResultSet rs, Statement stat, Connection conn) {
		for (AutoCloseable c : new AutoCloseable[] { rs, stat, conn }) {
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
		}
	}
}
