/*
 * Adds the c_scheduleid and c_runstatus columns to the t_schedulelog table created in 0.0.3. The
 * DDL comes from UpgradeHelper.getAddColumnSQL for the given DBType, with the boolean argument
 * true for both columns.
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

/**
 * addcolumn schedulelog表scheduleid，runstatus
 *
 */
public class UpgradeTask_0_0_8 extends UpgradeTask
{
	 private static final Logger log = Logger.getLogger(UpgradeTask_0_0_8.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try
        {
			Statement stat = null;
			stat = conn.createStatement();
			String sql = null;
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_schedulelog", "c_scheduleid", ValueType.STRING, true);
			stat.executeUpdate(sql);
			
			// This runs on the same Statement as the first column. If the first statement fails,
			// this one is never attempted, and false is returned after logging.
			sql = UpgradeHelper.getAddColumnSQL(type, "t_schedulelog", "c_runstatus", ValueType.STRING, true);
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
	public String getNewVersion() 
	{
		return "0.0.9";
	}

}
