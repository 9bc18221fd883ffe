/*
 * Supplies Quartz with connections from the application's ConnectionPool, asking with a null name
 * cast to String to pick that overload. Any failure is logged and rethrown as SQLException with
 * the cause kept.
 */
package quararix.scheduletask.runner;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quartz.utils.ConnectionProvider;

import quararix.connectionpool.ConnectionPool;
import quararix.util.StringUtil;

public class ScheduleTaskConnectionProvider implements ConnectionProvider {

    public Connection getConnection() throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getInstance().getConnection((String) null);
        } catch (Exception e) {
            Logger.getLogger(ScheduleTaskConnectionProvider.class).error(StringUtil.getLanguageValue("Unabletoobtainconnection"), e);
            throw new SQLException(StringUtil.getLanguageValue("Unabletoobtainconnection"), e);
        }
        return conn;
    }

    /**
     * Nothing is released here; the pool is left open when Quartz shuts down.
     */
    public void shutdown() throws SQLException {
    }

}
