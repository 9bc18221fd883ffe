/*
 * Adds the task and schedule entries to the resource tree, the function list and the ADMINS role,
 * moving this module to 0.0.2. Three insert statements run in a fixed order on one connection: two
 * resource-tree rows, then two function rows, then two role-to-function links. Each statement is
 * prepared once, executed twice with all its parameters rebound, and closed before the next is
 * prepared. Any SQLException is logged and turns into a false return.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_1 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        PreparedStatement prep = null;

        try
        {
            // One prepared insert serves both rows; every one of the ten parameters is set again
            // before each executeUpdate, so nothing carries over from the TASKS row to the
            // SCHEDULES row.
            prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            prep.setString(1, "TASKS");
            prep.setString(2, "TASKS");
            prep.setString(3, getProperty("Task"));
            prep.setString(4, "ADVANCED_SECURITY");
            prep.setString(5, "TASKS");
            // c_order is 570 for TASKS and 560 for SCHEDULES under the same parent,
            // ADVANCED_SECURITY.
            prep.setInt(6, 570);
            // Both rows get the same permission XML: inheritance off, and the ADMINS role given
            // READ with descend FOLDER_FILE.
            prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
            prep.setString(8, getProperty("Task"));
            // Created and last-modified times come from two separate clock reads, so they can
            // differ by a millisecond.
            prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            prep.executeUpdate();
            prep.setString(1, "SCHEDULES");
            prep.setString(2, "SCHEDULES");
            prep.setString(3, getProperty("Plan"));
            prep.setString(4, "ADVANCED_SECURITY");
            prep.setString(5, "SCHEDULES");
            prep.setInt(6, 560);
            prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
            prep.setString(8, getProperty("Plan"));
            prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            prep.executeUpdate();
            prep.close();

            // Both function rows hang under CUSTOM_COMMONSETTINGS in DEFAULT_SYS, and the built-in
            // flag is the string "1", not a number.
            prep = conn.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
            prep.setString(1, "CUSTOM_COMMONSETTINGS_TASK");
            prep.setString(2, getProperty("Task"));
            prep.setString(3, "1");
            prep.setString(4, getProperty("Task"));
            prep.setString(5, getProperty("Task"));
            prep.setString(6, "DEFAULT_SYS");
            prep.setString(7, "CUSTOM_COMMONSETTINGS");
            prep.executeUpdate();

            prep.setString(1, "CUSTOM_COMMONSETTINGS_SCHEDULE");
            prep.setString(2, getProperty("Plan"));
            prep.setString(3, "1");
            prep.setString(4, getProperty("Plan"));
            prep.setString(5, getProperty("Plan"));
            prep.setString(6, "DEFAULT_SYS");
            prep.setString(7, "CUSTOM_COMMONSETTINGS");
            prep.executeUpdate();

            prep.close();

            // These links name the function ids inserted just above, so they run after the
            // function rows.
            prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            prep.setString(1, "ADMINS");
            prep.setString(2, "CUSTOM_COMMONSETTINGS_TASK");
            prep.executeUpdate();

            prep.setString(1, "ADMINS");
            prep.setString(2, "CUSTOM_COMMONSETTINGS_SCHEDULE");
            prep.executeUpdate();
            prep.close();

            return true;
        }
        catch (SQLException ex)
        {
            // Rows inserted before the failing statement are not removed here, and the statement
            // open at that moment is not closed on this path.
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    public String getNewVersion()
    {
        return "0.0.2";
    }
}
