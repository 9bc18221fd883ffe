/*
 * Rewrites mixed-case enum text in t_schedulelog to upper case, moving this module to 0.0.11. A
 * single update fixes c_scheduletype. A batch of six updates then fixes c_runstatus, one value at
 * a time.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_10 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_10.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        try
        {
            String sql = "update t_schedulelog set c_scheduletype=? where c_scheduletype=?";
            PreparedStatement prepStmt = conn.prepareStatement(sql);
            // The same literal gives both sides of the update: rows holding "Time" are set to
            // "TIME".
            String v = "Time";
            prepStmt.setString(1, v.toUpperCase());
            prepStmt.setString(2, v);
            prepStmt.executeUpdate();
            prepStmt.close();

            sql = "update t_schedulelog set c_runstatus=? where c_runstatus=?";
            prepStmt = conn.prepareStatement(sql);
            // Each name becomes one batched update of the form SET upper WHERE original, so
            // "DeActive" becomes "DEACTIVE".
            final String[] values = { "Active", "DeActive", "Running", "Retry", "Success", "Hang" };

            for (String value : values)
            {
                prepStmt.setString(1, value.toUpperCase());
                prepStmt.setString(2, value);
                prepStmt.addBatch();
            }
            // All six updates go to the database together. A value that no row holds changes
            // nothing.
            prepStmt.executeBatch();
            prepStmt.close();

            return true;
        }
        catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.",
                    ex);
            return false;
        }
    }

    public String getNewVersion()
    {
        return "0.0.11";
    }

}
