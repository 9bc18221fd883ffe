/*
 * Rewrites the stored t_schedule type and status values to upper case, using updates that match
 * the exact old value. The six status conversions are sent together in one executeBatch call.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 将定时任务的类型和状态值改为大写；
 */
public class UpgradeTask_0_0_9 extends UpgradeTask
{
	 private static final Logger log = Logger.getLogger(UpgradeTask_0_0_9.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try
        {
			String sql="update t_schedule set c_type=? where c_type=?";
			PreparedStatement prepStmt=conn.prepareStatement(sql);
			// The literal serves both as the value to match and as the source of the new value.
			// The update therefore changes c_type Time to TIME and leaves other values untouched.
			String v="Time";
			prepStmt.setString(1, v.toUpperCase());
			prepStmt.setString(2, v);
			prepStmt.executeUpdate();
			prepStmt.close();
			
			sql="update t_schedule set c_status=? where c_status=?";
			prepStmt=conn.prepareStatement(sql);
			String[] values={"Active","DeActive","Running","Retry","Success","Hang"};
			// Each pass adds one parameter pair to the batch, for example DeActive to DEACTIVE.
			// That gives six updates, which executeBatch sends together.
			for (String value : values) {
				prepStmt.setString(1, value.toUpperCase());
				prepStmt.setString(2, value);
				prepStmt.addBatch();
			}
			prepStmt.executeBatch();
			prepStmt.close();
			return true;
        }
		catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex); 
            return false;
        }
	}

	@Override
	public String getNewVersion() 
	{
		return "0.0.10";
	}

}
