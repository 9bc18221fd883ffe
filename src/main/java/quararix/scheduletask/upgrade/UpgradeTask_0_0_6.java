/*
 * Rebuilds the scheduled-task function tree that 0.0.5 created, ending with the same four
 * t_funclist rows and four ADMINS grants in t_role_func. doUpgrade first deletes
 * CUSTOM_SCHEDULETASK and its three children from both tables. It then inserts the parent under
 * CUSTOM, followed by the TASK, SCHEDULE and SCHEDULEMANAGE children, and grants each one to
 * ADMINS right after its insert. The names are looked up again through getProperty, so the rebuilt
 * rows take whatever values those keys give when this runs. A SQLException ends the sequence where
 * it occurs, is logged against version 0.0.7 and makes the method return false.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_6 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_6.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
    		PreparedStatement prep = null;

			// Each id is cleared from both t_funclist and t_role_func. The deletes run whether or
			// not 0.0.5 left rows, so once they succeed, the inserts below find no rows with these
			// ids.
			prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK'");
    		prep.executeUpdate();
    		prep.close();

			prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_TASK'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_TASK'");
    		prep.executeUpdate();
    		prep.close();

			prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULE'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULE'");
    		prep.executeUpdate();
    		prep.close();

			// All eight deletes finish before any insert runs. A failure partway through therefore
			// leaves the tree partly removed, with nothing yet added back.
			prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULEMANAGE'");
    		prep.executeUpdate();
    		prep.close();
    		
    		prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULEMANAGE'");
    		prep.executeUpdate();
    		prep.close();

    		///////添加定时任务调度
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		// The parent comes first: CUSTOM_SCHEDULETASK hangs off CUSTOM and must exist before
    		// the three children that name it as their c_pfuncid. The other column values are the
    		// same as in 0.0.5.
    		prep.setString(1, "CUSTOM_SCHEDULETASK");   
    		prep.setString(2, getProperty("Scheduledtasks"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Scheduledtasks"));
    		prep.setString(5, getProperty("Scheduledtasks"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM");
    		prep.executeUpdate();
    		prep.close();
    		
    		// Each grant comes straight after its own function insert, and ADMINS is the only role
    		// given access.
    		prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");    		
    		prep.setString(1, "ADMINS");   
    		prep.setString(2, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		///////添加定时任务管理下的二级菜单
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		// The children use the getProperty keys Task, Plan and Managementcontrol, in that
    		// order, and each child uses its one key for alias, name and description alike.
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
    		
    		prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");    		
    		prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");   
    		prep.setString(2, getProperty("Managementcontrol"));
    		prep.setString(3, "1");
    		prep.setString(4, getProperty("Managementcontrol"));
    		prep.setString(5, getProperty("Managementcontrol"));        		
    		prep.setString(6, "DEFAULT_SYS");   		
    		prep.setString(7, "CUSTOM_SCHEDULETASK");
    		prep.executeUpdate();
    		prep.close();
    		
    		// The last grant completes four function-and-grant pairs, the same set that 0.0.5
    		// produced. Only after it does the method report success.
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
		return "0.0.7";
	}
}
