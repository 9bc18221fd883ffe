/*
 * Creates the t_tasklog table, moving this module to 0.0.12. UpgradeHelper.getCreateSQL builds the
 * dialect-specific DDL from parallel arrays, and one Statement runs it. An SQLException is logged
 * and turns into a false return.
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

public class UpgradeTask_0_0_11 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_11.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        Statement stat;
        try
        {
            stat = conn.createStatement();
            String sql = null;
            // The name, type and boolean arrays line up by position, nine entries each. The
            // booleans are true only for c_scheduleid, c_schedulelogid and c_detail, and the last
            // array names c_id.
            sql = UpgradeHelper.getCreateSQL(
                    type,
                    "t_tasklog",
                    new String[] { "c_id", "c_taskid", "c_taskname", "c_tasktype", "c_scheduleid", "c_schedulelogid",
                            "c_begintime", "c_endtime", "c_detail" },
                    new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                            ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME,
                            ValueType.ASCII }, new boolean[] { false, false, false, false, true, true, false, false,
                            true }, new String[] { "c_id" });
            // There is no existence check before the create, so running this when t_tasklog is
            // already present ends in the catch and a false return.
            stat.executeUpdate(sql);
            stat.close();

        }
        catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.",
                    ex);
            return false;
        }
        return true;

    }

    public String getNewVersion()
    {
        return "0.0.12";
    }

}
