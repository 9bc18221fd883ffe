/*
 * Creates the t_task and t_schedule tables on the given connection, building each statement for
 * the database type through UpgradeHelper. Both run in order on one Statement. doUpgrade returns
 * true when both succeed; any SQLException is logged with the target version from getNewVersion
 * and turns into false.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	
	public boolean doUpgrade(Connection conn, DBType type){
		try{
			Statement stat = conn.createStatement();
			String sql = null;
			// Column names, value types and boolean flags are parallel arrays with one entry per
			// column (six here, fourteen for t_schedule), and c_taskid alone goes in the final
			// array.
			sql = UpgradeHelper.getCreateSQL(type, "t_task", new String[]{"c_taskid", "c_name",
							   "c_alias", "c_desc","c_type", "c_detail"},
							   new ValueType[]{ValueType.STRING, ValueType.STRING,
											   ValueType.STRING,ValueType.STRING,
											   ValueType.STRING, ValueType.ASCII,},
							   new boolean[]{false,false,true,true,false,false},
							   new String[]{"c_taskid"});
			// t_task is created first, so if it fails, t_schedule is never attempted.
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getCreateSQL(type, "t_schedule", new String[]{"c_scheduleid", "c_name",
					   "c_alias", "c_desc","c_taskids", "c_retrycount", "c_reteyinterval",
					   "c_status", "c_type", "c_detail", "c_creatuserauth",
					   "c_creatusername", "c_username", "c_userpwd"},
					   new ValueType[]{ValueType.STRING, ValueType.STRING,
									   ValueType.STRING,ValueType.STRING,
									   ValueType.ASCII,ValueType.INTEGER,
									   ValueType.DATETIME,
									   ValueType.STRING, ValueType.STRING,
									   ValueType.ASCII,
									   ValueType.STRING,ValueType.STRING,
									   ValueType.STRING,ValueType.STRING},
					   new boolean[]{false,false,true,true,false,false,false,false,false,false,false,false,true,true},
					   new String[]{"c_scheduleid"});
			
			stat.executeUpdate(sql);
			stat.close();
			return true;
		}catch(SQLException ex){
			// The message names this class's package and the target version, so the log shows
			// which module failed to reach which version.
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	/**
	 * Target version of this upgrade, also used in the failure message.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
	
}
