/*
 * Renames the system-config key EMAIL_USER_NAME to EMAIL_USER_ADDRESS in t_systemconfig with a
 * single update, moving this module to 0.0.15. Rows that already carry the new key do not match,
 * so running it again changes nothing. An SQLException is logged and turns into a false return.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_14 extends UpgradeTask
{

    @Override
    public String getNewVersion()
    {
        return "0.0.15";
    }

    @Override
    public boolean doUpgrade(Connection conn, DBType type)
    {
        Statement stat = null;
        ResultSet rs = null;
        try
        {
            stat = conn.createStatement();
            stat.executeUpdate("update t_systemconfig set c_key ='EMAIL_USER_ADDRESS' where c_key ='EMAIL_USER_NAME'");
        }
        catch (SQLException e)
        {
            // The logger is fetched on this call, using the runtime class, and the exception's own
            // message becomes the log text.
            Logger.getLogger(getClass()).error(e.getMessage(), e);
            return false;
        }
        finally
        {
            // rs is never assigned, so only stat is an opened object handed to the inherited close
            // helper.
            closeDBObject(rs, stat);
        }
        return true;
    }

}
