/*
 * Adds a SCHEDULEADMIN user account, places it in the DEPARTMENT group with c_isdefault set to 1,
 * and gives it the ADMINS role. If any statement fails, the method logs the error and returns
 * false. getNewVersion names 0.0.8.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;

/**
 * 添加调度管理员账号
 */

public class UpgradeTask_0_0_7 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
    		PreparedStatement prep = null;
			// The user row goes in first because the group and role rows that follow refer to
			// c_userid SCHEDULEADMIN.
			prep = conn.prepareStatement("insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc) values(?, ?, ?, ?, ?)");  		
    		prep.setString(1, "SCHEDULEADMIN");   
    		prep.setString(2, "scheduleAdmin");
    		prep.setString(3, getProperty("ScheduleAdmin"));
    		prep.setString(4, "PASSWORD_PLACEHOLDER");
    		prep.setString(5, getProperty("ScheduleAdmin"));        		
    		prep.executeUpdate();
    		prep.close();	    
    		Statement stat = conn.createStatement();
    		String id = UUIDGenerator.generate();
    		// Only the membership row needs a fresh id. That id comes from UUIDGenerator and is
    		// placed directly into the SQL text, and the role row below needs none.
    		stat.executeUpdate("insert into t_group_user(c_id,c_isdefault,c_groupid, c_userid) values('" + id +"',1,'DEPARTMENT', 'SCHEDULEADMIN')");
    		stat.executeUpdate("insert into t_user_role(c_roleid, c_userid) values('ADMINS','SCHEDULEADMIN')");
        	stat.close();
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
		return "0.0.8";
	}
}
