/*
 * Adds the index idx_t_scheduleLog_1 on c_scheduleid of t_scheduleLog, moving this module to
 * 0.0.17. UpgradeHelper.getAddIndexSQL builds the statement for the given DBType, and a
 * PreparedStatement runs it. A failure is only logged, and the method still returns true.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.DbUtil;

public class UpgradeTask_0_0_16 extends UpgradeTask
{
    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_16.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        PreparedStatement pre = null;
        try
        {
            // The table and index names are written in mixed case here and passed to the helper as
            // they stand.
            String sql = UpgradeHelper.getAddIndexSQL(type, "t_scheduleLog", "idx_t_scheduleLog_1", "c_scheduleid");
            pre = conn.prepareStatement(sql);
            pre.execute();
        }
        catch (SQLException e)
        {
            // No return here, so control falls through to the true return below.
            LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
        }
        finally
        {
            // This runs on both paths, and pre may still be null if prepareStatement threw.
            DbUtil.closeDBObject(null, pre, null);
        }
        return true;
    }

    public String getNewVersion()
    {
        return "0.0.17";
    }

}
