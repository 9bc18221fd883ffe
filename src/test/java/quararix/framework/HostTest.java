/*
 * Tests host start and the database upgrade chain on HSQLDB in-memory databases. The first test
 * uses the shared TestHost. The next three open their own named databases, create only the tables
 * a step reads, and call the upgrade code directly. The last one checks through the invoke
 * endpoint that a failed call leaves no rows.
 */
package quararix.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import quararix.repository.UpgradeHelper;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.util.DBType;
import quararix.util.ValueType;

public class HostTest {
	@Test
	public void startRunsTheUpgradeChainOnceAndReadsTheAdminPassword() throws Exception {
		TestHost.start();
		// TestHost.start does nothing after its first call, so this holds whether or not an
		// earlier test started the host.
		assertEquals("0.0.17", TestHost.query("select c_version from t_module_version").get(0)[0]);
		for (String table : new String[] { "t_task", "t_schedule", "t_schedulelog", "t_tasklog", "QRTZ_TRIGGERS", "QRTZ_JOB_DETAILS" })
			assertEquals(1, TestHost.query("select count(*) from " + table).size());
		assertEquals(3, TestHost.query("select c_resid from t_restree where c_resid in ('TASKS', 'SCHEDULES', 'SCHEDULEMANAGE')").size());
		assertEquals(5, TestHost.query("select lock_name from qrtz_locks").size());
		assertEquals("PASSWORD_PLACEHOLDER", ScheduleTaskModule.getInstance().getScheduleAdminPassword());
	}

	@Test
	public void upgradeRunsEachStepInVersionOrderAndNoneTwice() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:upgrade", "SA", "");
				Statement stat = conn.createStatement()) {
			// Only tables the upgrade steps touch are created; the config row lets the key rename
			// be checked afterwards.
			stat.executeUpdate("create table t_module_version (c_module varchar(255), c_version varchar(255))");
			stat.executeUpdate("create table t_restree (c_resid varchar(255), c_resname varchar(255), c_resalias varchar(255), c_pid varchar(255), c_restype varchar(255), c_order integer, c_perm longvarchar, c_resdesc varchar(255), c_created timestamp, c_lastmodified timestamp)");
			stat.executeUpdate("create table t_funclist (c_funcid varchar(255), c_funcalias varchar(255), c_isbuiltin varchar(1), c_funcname varchar(255), c_funcdesc varchar(255), c_sysid varchar(255), c_pfuncid varchar(255))");
			stat.executeUpdate("create table t_role_func (c_roleid varchar(255), c_funcid varchar(255))");
			stat.executeUpdate("create table t_user (c_userid varchar(255), c_username varchar(255), c_useralias varchar(255), c_userpwd varchar(255), c_userdesc varchar(255))");
			stat.executeUpdate("create table t_group_user (c_id varchar(255), c_isdefault integer, c_groupid varchar(255), c_userid varchar(255))");
			stat.executeUpdate("create table t_user_role (c_roleid varchar(255), c_userid varchar(255))");
			stat.executeUpdate("create table t_systemconfig (c_key varchar(255), c_value varchar(255))");
			stat.executeUpdate("insert into t_systemconfig values('EMAIL_USER_NAME', 'a@b')");
			Host.upgrade(conn, Host.MODULE);
			// The second run must find the recorded version and apply nothing, leaving one admin
			// user.
			Host.upgrade(conn, Host.MODULE);
			// Five scalar subqueries over a one-row table return every check in a single row; a
			// subquery that matches more than one row makes HSQLDB raise an error.
			try (java.sql.ResultSet rs = stat.executeQuery("select (select c_version from t_module_version), (select count(*) from t_user), (select c_key from t_systemconfig), (select c_pid from t_restree where c_resid = 'TASKS'), (select c_perm from t_restree where c_resid = 'SCHEDULEMANAGE') from (values(0))")) {
				rs.next();
				assertEquals("0.0.17", rs.getString(1));
				assertEquals(1, rs.getInt(2));
				assertEquals("EMAIL_USER_ADDRESS", rs.getString(3));
				assertEquals("SCHEDULETASK", rs.getString(4));
				assertTrue(rs.getString(5).contains("role=\"ADMINS\"><Permission perm=\"WRITE\""));
			}
		}
	}

	@Test
	public void theQuartzStepFillsAnEmptyLockTableAndKeysJobListenersByName() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:quartz", "SA", "");
				Statement stat = conn.createStatement()) {
			// Only the empty lock table exists beforehand; the step must return true and insert
			// five lock names.
			stat.executeUpdate("create table QRTZ_LOCKS (LOCK_NAME varchar(200) primary key)");
			assertTrue(new quararix.scheduletask.upgrade.UpgradeTask_0_0_12().doUpgrade(conn, DBType.HSQL));
			try (java.sql.ResultSet rs = stat.executeQuery("select count(*) from QRTZ_LOCKS")) {
				rs.next();
				assertEquals(5, rs.getInt(1));
			}
			// QRTZ_JOB_LISTENERS is not created in this test, so the step made it. The second row
			// differs only in the listener name and would fail if the key left that column out.
			stat.executeUpdate("insert into QRTZ_JOB_LISTENERS values('job', 'group', 'one')");
			stat.executeUpdate("insert into QRTZ_JOB_LISTENERS values('job', 'group', 'two')");
		}
	}

	@Test
	public void ddlOfEveryValueTypeIsAcceptedByTheRepository() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:ddl", "SA", "");
				Statement stat = conn.createStatement()) {
			// The six column names pair by position with ValueType.values() and with the boolean
			// array; 'a' is given as the key.
			stat.executeUpdate(UpgradeHelper.getCreateSQL(DBType.HSQL, "T_ALL", new String[] { "a", "b", "c", "d", "e", "f" },
					ValueType.values(), new boolean[] { false, true, true, true, true, true }, new String[] { "a" }));
			stat.executeUpdate(UpgradeHelper.getAddColumnSQL(DBType.HSQL, "t_all", "g", ValueType.STRING, true));
			stat.executeUpdate(UpgradeHelper.getAddIndexSQL(DBType.HSQL, "t_all", "idx_t_all", "g"));
			// One literal per generated column in order, binary X'00ff' included, then g; the
			// insert fails if any column type rejects its value.
			stat.executeUpdate("insert into t_all values('k', 'long text', now(), 1, 2, X'00ff', 'g')");
			assertTrue(UpgradeHelper.isTableExists(conn, "t_all"));
			assertFalse(UpgradeHelper.isTableExists(conn, "t_none"));
		}
	}

	@Test
	public void invokeCommitsTheCallsWorkAndRollsItBackOnError() throws Exception {
		// result throws on an error answer, so this create must succeed and return the task id.
		String id = (String) TestHost.result(TestHost.STORAGE, "createCustomTask", "kept", "Kept", "d", "<task classname=\"x.Y\"/>", "TASKS");
		assertEquals(1, TestHost.query("select c_taskid from t_task where c_taskid = ?", id).size());
		// A null name makes the call answer with an error, which call returns instead of throwing.
		JSONObject failed = TestHost.call(TestHost.STORAGE, "createCustomTask", null, "Nameless", "d", "<task classname=\"x.Y\"/>", "TASKS");
		assertTrue(failed.has("error"));
		// No row with the failed call's alias remains, so its work was rolled back.
		assertEquals(0, TestHost.query("select c_taskid from t_task where c_alias = 'Nameless'").size());
	}
}
