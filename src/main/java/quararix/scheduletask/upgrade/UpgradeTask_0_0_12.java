/*
 * The Quartz tables are handled one after another, each in its own step. Every step asks
 * UpgradeHelper.isTableExists first and, only when the table is missing, builds a CREATE with
 * getCreateSQLNotLowerCase from parallel arrays of column names, value types and booleans plus a
 * final column array. One Statement runs every CREATE and the row count on QRTZ_LOCKS. A separate
 * PreparedStatement is opened only for the lock-row batch. Because each table is checked on its
 * own, a run that failed partway creates only what is still missing when run again. On an
 * SQLException the method logs, closes whichever statements were opened, and returns false.
 */
package quararix.scheduletask.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Moves this module to 0.0.13. It creates whichever Quartz job-store tables are absent, then seeds
 * QRTZ_LOCKS if that table is empty.
 */
public class UpgradeTask_0_0_12 extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_12.class);

    public boolean doUpgrade(Connection conn, DBType type)
    {
        // Both start as null so the catch block can tell which statements were opened before the
        // failure.
        Statement stat = null;
        PreparedStatement prepStmt = null;
        // This is set only when QRTZ_LOCKS holds no rows. Lock rows therefore go into an empty
        // table only, a rerun after a partial failure still fills it, and a QRTZ_LOCKS that already
        // held rows never gets duplicates.
        boolean lockTableOK = false;
        try
        {
            stat = conn.createStatement();
            String sql = null;
            // QRTZ_LOCKS is handled first, and the row count later in this method queries it, so
            // that query always finds the table. A table that already exists is skipped without
            // its columns being compared.
            if (!UpgradeHelper.isTableExists(conn, "QRTZ_LOCKS"))
            {
                // A single STRING column, LOCK_NAME, which is also the only entry in the final
                // column array.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_LOCKS",
                        new String[] { "LOCK_NAME" }, new ValueType[] { ValueType.STRING },
                        new boolean[] { false }, new String[] { "LOCK_NAME" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_SCHEDULER_STATE"))
            {
                // Both time columns are LONG, and INSTANCE_NAME alone appears in the final column
                // array.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_SCHEDULER_STATE",
                        new String[] { "INSTANCE_NAME", "LAST_CHECKIN_TIME", "CHECKIN_INTERVAL" },
                        new ValueType[] { ValueType.STRING, ValueType.LONG, ValueType.LONG }, new boolean[] { false,
                                false, false }, new String[] { "INSTANCE_NAME" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_FIRED_TRIGGERS"))
            {
                // The twelve names, twelve types and twelve booleans must stay in step. The
                // booleans are true only for the last four columns, JOB_NAME through
                // REQUESTS_RECOVERY.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_FIRED_TRIGGERS", new String[] {
                        "ENTRY_ID", "TRIGGER_NAME", "TRIGGER_GROUP", "IS_VOLATILE", "INSTANCE_NAME", "FIRED_TIME",
                        "PRIORITY", "STATE", "JOB_NAME", "JOB_GROUP", "IS_STATEFUL", "REQUESTS_RECOVERY" },
                        new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                                ValueType.STRING, ValueType.LONG, ValueType.INTEGER, ValueType.STRING, ValueType.STRING,
                                ValueType.STRING, ValueType.STRING, ValueType.STRING }, new boolean[] { false, false,
                                false, false, false, false, false, false, true, true, true, true }, new String[] { "ENTRY_ID" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_PAUSED_TRIGGER_GRPS"))
            {
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_PAUSED_TRIGGER_GRPS",
                        new String[] { "TRIGGER_GROUP" }, new ValueType[] { ValueType.STRING },
                        new boolean[] { false }, new String[] { "TRIGGER_GROUP" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_CALENDARS"))
            {
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_CALENDARS", new String[] {
                        "CALENDAR_NAME", "CALENDAR" }, new ValueType[] { ValueType.STRING, ValueType.BINARY },
                        new boolean[] { false, false }, new String[] { "CALENDAR_NAME" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_TRIGGER_LISTENERS"))
            {
                // By default all three columns go in the final column array.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_TRIGGER_LISTENERS",
                        new String[] { "TRIGGER_NAME", "TRIGGER_GROUP", "TRIGGER_LISTENER" }, new ValueType[] {
                                ValueType.STRING, ValueType.STRING, ValueType.STRING },
                        new boolean[] { false, false, false }, new String[] { "TRIGGER_NAME", "TRIGGER_GROUP",
                                "TRIGGER_LISTENER" });
                // For SYBASE, DB2, DB2_V9 and DB2_400 the SQL is built again with an empty final
                // array. The three columns and their types stay the same.
                if (type == DBType.SYBASE || type == DBType.DB2
                        || type == DBType.DB2_V9 || type == DBType.DB2_400)
                {
                    sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_TRIGGER_LISTENERS",
                            new String[] { "TRIGGER_NAME", "TRIGGER_GROUP", "TRIGGER_LISTENER" }, new ValueType[] {
                                    ValueType.STRING, ValueType.STRING, ValueType.STRING }, new boolean[] { false,
                                    false, false }, new String[] {});
                }
                // Whichever of the two SQL strings was chosen above runs here.
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_BLOB_TRIGGERS"))
            {
                // BLOB_DATA is BINARY, and its boolean is the only true one. TRIGGER_NAME and
                // TRIGGER_GROUP form the final array.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_BLOB_TRIGGERS", new String[] {
                        "TRIGGER_NAME", "TRIGGER_GROUP", "BLOB_DATA" }, new ValueType[] { ValueType.STRING,
                        ValueType.STRING, ValueType.BINARY }, new boolean[] { false, false, true }, new String[] {
                        "TRIGGER_NAME", "TRIGGER_GROUP" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_CRON_TRIGGERS"))
            {
                // TIME_ZONE_ID is the only column whose boolean is true.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_CRON_TRIGGERS", new String[] {
                        "TRIGGER_NAME", "TRIGGER_GROUP", "CRON_EXPRESSION", "TIME_ZONE_ID" }, new ValueType[] {
                        ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING }, new boolean[] { false,
                        false, false, true }, new String[] { "TRIGGER_NAME", "TRIGGER_GROUP" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_SIMPLE_TRIGGERS"))
            {
                // The three counters are LONG, and all five booleans are false.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_SIMPLE_TRIGGERS", new String[] {
                        "TRIGGER_NAME", "TRIGGER_GROUP", "REPEAT_COUNT", "REPEAT_INTERVAL", "TIMES_TRIGGERED" },
                        new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.LONG, ValueType.LONG,
                                ValueType.LONG }, new boolean[] { false, false, false, false, false }, new String[] {
                                "TRIGGER_NAME", "TRIGGER_GROUP" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_TRIGGERS"))
            {
                // Sixteen columns mix STRING, LONG for the times, INTEGER for PRIORITY and
                // MISFIRE_INSTR, and BINARY for JOB_DATA. The booleans are true for DESCRIPTION,
                // the fire times, PRIORITY and the last four columns.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_TRIGGERS", new String[] {
                        "TRIGGER_NAME", "TRIGGER_GROUP", "JOB_NAME", "JOB_GROUP", "IS_VOLATILE", "DESCRIPTION",
                        "NEXT_FIRE_TIME", "PREV_FIRE_TIME", "PRIORITY", "TRIGGER_STATE", "TRIGGER_TYPE", "START_TIME",
                        "END_TIME", "CALENDAR_NAME", "MISFIRE_INSTR", "JOB_DATA" }, new ValueType[] { ValueType.STRING,
                        ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                        ValueType.LONG, ValueType.LONG, ValueType.INTEGER, ValueType.STRING, ValueType.STRING,
                        ValueType.LONG, ValueType.LONG, ValueType.STRING, ValueType.INTEGER, ValueType.BINARY },
                        new boolean[] { false, false, false, false, false, true, true, true, true, false, false,
                                false, true, true, true, true }, new String[] { "TRIGGER_NAME", "TRIGGER_GROUP" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_JOB_LISTENERS"))
            {
                // All three columns appear in the final array, with no per-database variant as
                // QRTZ_TRIGGER_LISTENERS has.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_JOB_LISTENERS", new String[] {
                        "JOB_NAME", "JOB_GROUP", "JOB_LISTENER" }, new ValueType[] { ValueType.STRING,
                        ValueType.STRING, ValueType.STRING }, new boolean[] { false, false, false }, new String[] {
                        "JOB_NAME", "JOB_GROUP", "JOB_LISTENER" });
                stat.executeUpdate(sql);
            }

            if (!UpgradeHelper.isTableExists(conn, "QRTZ_JOB_DETAILS"))
            {
                // DESCRIPTION and JOB_DATA are the only columns with a true boolean. JOB_DATA is
                // BINARY and the other seven columns are STRING.
                sql = UpgradeHelper.getCreateSQLNotLowerCase(type, null, "QRTZ_JOB_DETAILS", new String[] {
                        "JOB_NAME", "JOB_GROUP", "DESCRIPTION", "JOB_CLASS_NAME", "IS_DURABLE", "IS_VOLATILE",
                        "IS_STATEFUL", "REQUESTS_RECOVERY", "JOB_DATA" }, new ValueType[] { ValueType.STRING,
                        ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                        ValueType.STRING, ValueType.STRING, ValueType.BINARY }, new boolean[] { false, false, true,
                        false, false, false, false, false, true }, new String[] { "JOB_NAME", "JOB_GROUP" });
                stat.executeUpdate(sql);
            }

            // If QRTZ_LOCKS already held rows, its contents are left exactly as found.
            ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM QRTZ_LOCKS");
            // If the query returns no row, rs.next() is false and getInt is never called. A count
            // of 5, for example, also leaves the flag false, so no insert happens.
            lockTableOK = rs.next() && rs.getInt(1) == 0;
            rs.close();
            if (lockTableOK)
            {
                // One row is added for each of the five lock names.
                final String[] values = { "TRIGGER_ACCESS", "JOB_ACCESS", "CALENDAR_ACCESS", "STATE_ACCESS", "MISFIRE_ACCESS" };
                // The insert has no column list, so it depends on QRTZ_LOCKS having the single
                // LOCK_NAME column that the create above gives it.
                sql = "INSERT INTO QRTZ_LOCKS values(?)";
                prepStmt = conn.prepareStatement(sql);

                for (String value : values)
                {
                    prepStmt.setString(1, value);
                    prepStmt.addBatch();
                }
                // The five inserts are sent as one batch.
                prepStmt.executeBatch();
                prepStmt.close();
            }

            // On the success path only stat is still open here, because rs and prepStmt were
            // closed above.
            stat.close();
            return true;
        }
        catch (SQLException ex)
        {
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.",
                    ex);
            // If a close fails, its stack trace is printed and the method still returns false.
            try
            {
                if (stat != null)
                {
                    stat.close();
                }
                if (prepStmt != null)
                {
                    prepStmt.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    public String getNewVersion()
    {
        return "0.0.13";
    }

}
