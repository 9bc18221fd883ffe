/*
 * Detaches the SCHEDULETASK resource added in 0.0.2 from its ADVANCED_SECURITY parent by setting
 * its c_pid to NULL, which leaves its own children attached to it. getNewVersion names 0.0.5.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_4 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			PreparedStatement prep = null;
			// The statement writes SQL NULL directly rather than binding a parameter, and it
			// changes no row if SCHEDULETASK is absent.
			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='SCHEDULETASK'");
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
	public String getNewVersion()
	{
		return "0.0.5";
	}
}
