/*
 * Applies a WRITE permission that reaches FOLDER_FILE to the SCHEDULEMANAGE resource for the
 * function CUSTOM_SCHEDULETASK_SCHEDULEMANAGE, moving this module to 0.0.16. All of the database
 * work is done by updatePermissionByFuncId, inherited from UpgradeTask.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_15 extends UpgradeTask
{
    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_15.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        try
        {
            String resId = "SCHEDULEMANAGE";
            String funcId = "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE";
            String purviewType = "WRITE";
            String applyTo = "FOLDER_FILE";
            // conn and type are passed through unchanged, and the four strings above are the only
            // values this upgrade supplies.
            updatePermissionByFuncId(conn, type, resId, funcId, purviewType, applyTo);
    
            return true;
        }
        catch (SQLException e)
        {
            // An SQLException thrown by the inherited helper ends here: it is logged and the
            // method returns false.
            LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }
    }

    public String getNewVersion()
    {
        return "0.0.16";
    }

}
