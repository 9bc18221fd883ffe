// Stand-in for the host server (a servlet web application) that loads the schedule-task module:
// it opens the HSQLDB repository, makes its own tables, runs the module's upgrade chain, seeds
// what a real server would hold, wires and starts the modules, and serves the web app with its
// invoke endpoint. Settings (system properties): quararix.db.url, quararix.port,
// quararix.webapp, quararix.seed.
package quararix.framework;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import quararix.catalogtree.CatalogTreeModule;
import quararix.connectionpool.IConnectionInfo;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeTask;
import quararix.scheduletask.ScheduleLogModule;
import quararix.scheduletask.ScheduleTaskConfiguration;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.runneragent.ScheduleSDK;
import quararix.state.StateModule;
import quararix.util.DBType;

public class Host {
	private static final Logger log = Logger.getLogger(Host.class);
	static final String MODULE = "quararix.scheduletask";
	private static final String[] HOST_TABLES = {
			"create table t_user (c_userid varchar(255) primary key, c_username varchar(255) not null, c_useralias varchar(255), c_userpwd varchar(255), c_userdesc varchar(255))",
			"create table t_restree (c_resid varchar(255) primary key, c_resname varchar(255), c_resalias varchar(255), c_pid varchar(255), c_restype varchar(255), c_order integer, c_perm longvarchar, c_resdesc varchar(1000), c_created timestamp, c_lastmodified timestamp, c_owner varchar(255), c_image varchar(255), c_define longvarchar)",
			"create table t_funclist (c_funcid varchar(255) primary key, c_funcalias varchar(255), c_isbuiltin varchar(1), c_funcname varchar(255), c_funcdesc varchar(255), c_sysid varchar(255), c_pfuncid varchar(255))",
			"create table t_role_func (c_roleid varchar(255), c_funcid varchar(255))",
			"create table t_group_user (c_id varchar(255) primary key, c_isdefault integer, c_groupid varchar(255), c_userid varchar(255))",
			"create table t_user_role (c_roleid varchar(255), c_userid varchar(255))",
			"create table t_systemconfig (c_key varchar(255) primary key, c_value varchar(1000))",
			"create table t_module_version (c_module varchar(255) primary key, c_version varchar(255))" };

	public final IConnectionInfo connectionInfo;
	public final StateModule stateModule = new StateModule();
	private final int port;
	private Server server;
	private DAOModule daoModule;

	public Host(String dbUrl, int port) {
		this.port = port;
		this.connectionInfo = new IConnectionInfo() {
			public String getUrl() {
				return dbUrl;
			}

			public String getDriver() {
				return "org.hsqldb.jdbc.JDBCDriver";
			}

			public String getUser() {
				return "SA";
			}

			public String getPassword() {
				return "";
			}

			public DBType getDriverType() {
				return DBType.HSQL;
			}
		};
	}

	public static void main(String[] args) throws Exception {
		Host host = new Host(System.getProperty("quararix.db.url", "jdbc:hsqldb:file:data/repository"),
				Integer.getInteger("quararix.port", 8080));
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		host.server.join();
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(connectionInfo.getUrl(), connectionInfo.getUser(), connectionInfo.getPassword());
	}

	public void start() throws Exception {
		try (Connection conn = connect()) {
			boolean fresh = !quararix.repository.UpgradeHelper.isTableExists(conn, "t_module_version");
			if (fresh) {
				try (Statement stat = conn.createStatement()) {
					for (String sql : HOST_TABLES)
						stat.executeUpdate(sql);
				}
			}
			upgrade(conn, MODULE);
			if (fresh)
				seed(conn, System.getProperty("quararix.seed", "stubs/seed.sql"));
		}

		CatalogTreeModule catalogTree = new CatalogTreeModule(stateModule);
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/quararix");
		context.setResourceBase(System.getProperty("quararix.webapp", "src/main/webapp"));
		context.addEventListener(new ScheduleTaskConfiguration());
		context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new InvokeServlet(stateModule, java.util.Map.of(CatalogTreeModule.class.getName(), catalogTree))), "/invoke");
		context.addServlet(ControllerServlet.class, "/taskSchedule/controller.jsp");
		server.setHandler(context);
		server.start();

		daoModule = new DAOModule(connectionInfo);
		ScheduleTaskModule module = ScheduleTaskModule.getInstance();
		module.setDaoModule(daoModule);
		module.setCatalogTreeModule(catalogTree);
		module.setStateModule(stateModule);
		ScheduleSDK.getInstance().setStateModule(stateModule);
		module.activate();
		ScheduleLogModule.getInstance().activate();
		ScheduleSDK.getInstance().activate();
		ScheduleTaskStorageService.getInstance().activate();
		daoModule.start();
		module.afterStartup();
		log.info("Host started at http://localhost:" + port + "/quararix");
	}

	public void stop() {
		try {
			ScheduleTaskModule.getInstance().shutdown();
			server.stop();
			daoModule.stop();
			try (Connection conn = connect(); Statement stat = conn.createStatement()) {
				if (connectionInfo.getUrl().startsWith("jdbc:hsqldb:file:"))
					stat.execute("shutdown");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs the module's upgrade steps once each, in version order, from the version recorded: the
	 * step for version v is UpgradeTask_v (dots as underscores), the first UpgradeTask_New. A step
	 * that fails is rolled back and ends the chain.
	 */
	static void upgrade(Connection conn, String module) throws SQLException {
		String version = null;
		try (PreparedStatement ps = conn.prepareStatement("select c_version from t_module_version where c_module = ?")) {
			ps.setString(1, module);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					version = rs.getString(1);
			}
		}
		conn.setAutoCommit(false);
		try {
			while (true) {
				UpgradeTask task;
				try {
					task = (UpgradeTask) Class.forName(module + ".upgrade.UpgradeTask_"
							+ (version == null ? "New" : version.replace('.', '_'))).getConstructor().newInstance();
				} catch (ClassNotFoundException e) {
					break;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				if (!task.doUpgrade(conn, DBType.HSQL)) {
					conn.rollback();
					log.error("Upgrade of " + module + " stopped at version " + version);
					break;
				}
				try (PreparedStatement ps = conn.prepareStatement(version == null
						? "insert into t_module_version(c_version, c_module) values(?, ?)"
						: "update t_module_version set c_version = ? where c_module = ?")) {
					ps.setString(1, task.getNewVersion());
					ps.setString(2, module);
					ps.executeUpdate();
				}
				conn.commit();
				version = task.getNewVersion();
			}
		} finally {
			conn.setAutoCommit(true);
		}
	}

	/** Runs the statements of the seed file, one per line ending in ';'. */
	private static void seed(Connection conn, String file) throws IOException, SQLException {
		StringBuilder sql = new StringBuilder();
		try (Statement stat = conn.createStatement()) {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				if (line.trim().startsWith("--"))
					continue;
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					stat.executeUpdate(sql.substring(0, sql.lastIndexOf(";")));
					sql.setLength(0);
				}
			}
		}
	}
}
