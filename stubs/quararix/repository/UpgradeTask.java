// Stand-in for the host server's upgrade step of a module: the host runs the steps of the
// module's upgrade package in version order, from the version it recorded.
package quararix.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import quararix.util.DBType;
import quararix.util.DbUtil;

public abstract class UpgradeTask {
	public abstract boolean doUpgrade(Connection conn, DBType type);

	/** The module version this step brings the repository to. */
	public abstract String getNewVersion();

	/** A label from upgrade.properties in the step's package. */
	protected String getProperty(String key) {
		Properties labels = new Properties();
		try (InputStream in = getClass().getResourceAsStream("upgrade.properties")) {
			labels.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return key;
		}
		return labels.getProperty(key, key);
	}

	protected void closeDBObject(ResultSet rs, Statement stat) {
		DbUtil.closeDBObject(rs, stat, null);
	}

	/**
	 * Gives every role that holds the function the permission purviewType, applied to applyTo, on
	 * the resource node resId.
	 */
	protected void updatePermissionByFuncId(Connection conn, DBType type, String resId, String funcId,
			String purviewType, String applyTo) throws SQLException {
		StringBuilder perm = new StringBuilder();
		try (PreparedStatement ps = conn.prepareStatement("select c_roleid from t_role_func where c_funcid = ?")) {
			ps.setString(1, funcId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					perm.append("<Permissions inherited=\"false\" role=\"").append(rs.getString(1))
							.append("\"><Permission perm=\"").append(purviewType).append("\" descend=\"")
							.append(applyTo).append("\"/></Permissions>");
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("update t_restree set c_perm = ? where c_resid = ?")) {
			ps.setString(1, perm.toString());
			ps.setString(2, resId);
			ps.executeUpdate();
		}
	}
}
