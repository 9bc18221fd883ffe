/*
 * Moves the scheduled-task entries of the resource tree and the function list into a new layout,
 * working over a JDBC connection supplied by the caller. doUpgrade adds a SCHEDULETASK resource
 * and a SCHEDULEMANAGE child resource, re-parents the TASKS and SCHEDULES resources under
 * SCHEDULETASK, drops the two old common-settings functions with their role links, and adds one
 * replacement function granted to ADMINS. The statements run in exactly that order. Any
 * SQLException stops the sequence, is logged and makes the method return false, and the method
 * issues no rollback of its own. getNewVersion names 0.0.3 as the version this step leads to.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_2 extends UpgradeTask
{
	 private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try
        {
        	PreparedStatement prep = null;
        	/////////////添加定时任务资源
        	prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");    		
    		// Both inserted resources carry the same permissions string, which names only the
    		// ADMINS role, with READ descending to folders and files. Each row's two timestamps
    		// come from separate System.currentTimeMillis calls, so c_created and c_lastmodified
    		// can differ slightly.
    		prep.setString(1, "SCHEDULETASK");   
    		prep.setString(2, "SCHEDULETASK");
    		prep.setString(3, getProperty("Scheduledtasks"));
    		prep.setString(4, "ADVANCED_SECURITY");
    		prep.setString(5, "SCHEDULETASK");        		
    		prep.setInt(6,580);   		
    		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
    		prep.setString(8, getProperty("Scheduledtasks"));
    		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
    		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
    		prep.executeUpdate();
    		
    		///////////////添加管理控制资源
    		prep.setString(1, "SCHEDULEMANAGE");   
    		// The same prepared insert is reused for the second row, and all ten parameters are
    		// set again. c_pid SCHEDULETASK makes this row a child of the one inserted just above,
    		// with c_order 550 against the parent's 580.
    		prep.setString(2, getProperty("Managementcontrol"));
    		prep.setString(3, getProperty("Managementcontrol"));
    		prep.setString(4, "SCHEDULETASK");
    		prep.setString(5, "SCHEDULEMANAGE");  		
    		prep.setInt(6,550);   		
    		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
    		prep.setString(8, getProperty("Managementcontrol"));
    		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
    		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
    		prep.executeUpdate();
    		prep.close();
    		
    		// This runs after both inserts, so TASKS and SCHEDULES are hung under a SCHEDULETASK
    		// row that already exists. If no row has these ids, the update changes nothing and
    		// raises no error.
    		prep = conn.prepareStatement("update t_restree set c_pid='SCHEDULETASK' where c_resid='TASKS'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("update t_restree set c_pid='SCHEDULETASK' where c_resid='SCHEDULES'");
    		prep.executeUpdate();
    		prep.close();
    		
		    /////////////功能去掉任务和计划
    		prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_TASK'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULE'");
    		prep.executeUpdate();
    		prep.close();
    		
    		// Role links are removed in their own statements, apart from the function rows, so no
    		// t_role_func entry is left naming a deleted function id.
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_TASK'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULE'");
    		prep.executeUpdate();
    		prep.close();
    		
    		///////添加定时任务调度
    		prep = conn.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		prep.setString(1, "CUSTOM_COMMONSETTINGS_SCHEDULETASK");   
    		prep.setString(2, getProperty("Scheduledtasks"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Scheduledtasks"));
    		prep.setString(5, getProperty("Scheduledtasks"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM_COMMONSETTINGS");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_COMMONSETTINGS_SCHEDULETASK");  
    		prep.executeUpdate();
    		prep.close();
    		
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
		return "0.0.3";
	}
	
}
