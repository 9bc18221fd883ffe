/*
 * Creates the t_schedulelog table through UpgradeHelper.getCreateSQL, which builds DDL for the
 * given DBType from parallel arrays of column names, value types and boolean flags. A failure is
 * logged and reported as false.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_3 extends UpgradeTask
{
	 private static final Logger log = Logger.getLogger(UpgradeTask_0_0_3.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try
        {
			Statement stat = null;
			stat = conn.createStatement();
			String sql = null;
			// The three arrays are matched by position, so they must stay the same length. For
			// example, index 5 pairs c_detail with ValueType.ASCII and the only true flag. The
			// last array names c_id alone.
			sql = UpgradeHelper.getCreateSQL(type, "t_schedulelog",
					new String[] { "c_id", "c_schedulename",
							"c_username", "c_scheduletype",
							"c_type","c_detail","c_time"},
					new ValueType[] { ValueType.STRING, ValueType.STRING, 
							ValueType.STRING, ValueType.STRING,ValueType.STRING,ValueType.ASCII,ValueType.DATETIME},
					new boolean[] { false, false, 
							false, false,false,true,false}, new String[] { "c_id" });
			stat.executeUpdate(sql);
			stat.close();
			return true;
        }
		catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex); 
            return false;
        }
	}

	@Override
	public String getNewVersion() {
		return "0.0.4";
	}

}
