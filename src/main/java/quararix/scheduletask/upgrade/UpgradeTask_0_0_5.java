/*
 * Replaces the single CUSTOM_COMMONSETTINGS_SCHEDULETASK function from 0.0.2 with a small menu
 * tree: a CUSTOM_SCHEDULETASK entry under CUSTOM and three children under it for task, plan and
 * management control. The old function and its role links are deleted first. Then each new
 * t_funclist row is inserted and is granted to the ADMINS role in t_role_func right after. Each
 * row takes its display name, alias and description from one getProperty key. Any SQLException
 * stops the method at that statement, is logged with the target version 0.0.6, and makes it return
 * false.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
    		PreparedStatement prep = null;

			// Deleting an id that matches no rows is not an error, so this step also runs on a
			// database where the old function was never added.
			prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULETASK'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULETASK'");
    		prep.executeUpdate();
    		prep.close();

    		///////添加定时任务调度
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		// The parent row is inserted before its children because the three later rows name
    		// CUSTOM_SCHEDULETASK as their c_pfuncid. For every row added here, c_isbuiltin is the
    		// string "1" and c_sysid is DEFAULT_SYS.
    		prep.setString(1, "CUSTOM_SCHEDULETASK");   
    		prep.setString(2, getProperty("Scheduledtasks"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Scheduledtasks"));
    		prep.setString(5, getProperty("Scheduledtasks"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM");
    		prep.executeUpdate();
    		prep.close();
    		
    		// Each grant follows its own function insert, so a grant never names a function id
    		// that has not yet been inserted.
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		///////添加定时任务管理下的二级菜单
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		// The children differ only in c_funcid and in the getProperty key: Task here, then
    		// Plan, then Managementcontrol. All three have c_pfuncid CUSTOM_SCHEDULETASK.
    		prep.setString(1, "CUSTOM_SCHEDULETASK_TASK");   
    		prep.setString(2, getProperty("Task"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Task"));
    		prep.setString(5, getProperty("Task"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_SCHEDULETASK_TASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		///////添加定时任务调度
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULE");   
    		prep.setString(2, getProperty("Plan"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Plan"));
    		prep.setString(5, getProperty("Plan"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULE");  
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");   
    		prep.setString(2, getProperty("Managementcontrol"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Managementcontrol"));
    		prep.setString(5, getProperty("Managementcontrol"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");  
    		prep.executeUpdate();
    		prep.close();
    		
    		return true;
		}
		catch(SQLException ex)
		{
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "0.0.6";
	}
}
