package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * Moves this module to 0.0.14.
 */
public class UpgradeTask_0_0_13 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_13.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        Statement stat = null;
        try
        {
            stat = conn.createStatement();
            String sql = null;

            // Stored Quartz jobs name the class the scheduler loads, so rows holding the old bof
            // package name are repointed to quararix. Only exact matches change, and a rerun does
            // nothing.
            sql = "update QRTZ_JOB_DETAILS  set JOB_CLASS_NAME = 'quararix.scheduletask.runner.JobImpl' where JOB_CLASS_NAME = 'bof.scheduletask.runner.JobImpl' ";
            stat.executeUpdate(sql);

            stat.close();
            return true;
        }
        catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.",
                    ex);
            // A close error is only printed, and the method still returns false.
            try
            {
                if (stat != null)
                {
                    stat.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    public String getNewVersion()
    {
        return "0.0.14";
    }

}
