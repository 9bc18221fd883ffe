/*
 * Singleton that wires the schedule-task feature into the framework. Setters inject the DAO, state
 * and catalog-tree modules; activate registers persistent classes, picks a local or remote runner
 * agent from configuration and creates a ten-thread pool. afterStartup reads the scheduleAdmin
 * password from the repository database, initialises the agent and then opens a latch that
 * getScheduleAdminPassword callers wait on. activate needs daoModule already set, afterStartup
 * needs the agent chosen by activate, and shutdown tears down the agent and the pool. The class
 * also serves repository connection info to the connection pool and supplies a class loader for
 * task classes.
 */
package quararix.scheduletask;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import quararix.DynamicLoadLibManager;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.connectionpool.IConnectionInfoProvider;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.framework.IShutdownHook;
import quararix.repository.IDAOModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.repository.TaskLog;
import quararix.scheduletask.runneragent.LocalRunnerAgent;
import quararix.scheduletask.runneragent.RemoteRunnerAgent;
import quararix.state.IStateModule;
import quararix.util.StringUtil;

public class ScheduleTaskModule implements IModule, IConnectionInfoProvider,
		IFrameworkListener, IShutdownHook {
	private static final Logger logger = Logger
			.getLogger(ScheduleTaskModule.class);

	/**
	 * Created eagerly; getInstance always returns this one instance.
	 */
	private static ScheduleTaskModule scheduleTaskModule = new ScheduleTaskModule();

	/**
	 * Returned until afterStartup replaces it with the value read from the database.
	 */
	private String password = "DEFAULT_PASSWORD_PLACEHOLDER";// 默认密码

	private IDAOModule daoModule;

	private ICatalogTreeModule catalogTreeModule;

	private IStateModule stateModule;

	private IRunnerAgent runnerAgent;

	private ScheduleLogModule scheduleLogModule;

	private ExecutorService threadPool;

	/**
	 * Count of one and never reset, so after the first afterStartup every await returns at once.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	protected ScheduleTaskModule() {
	}

	public static ScheduleTaskModule getInstance() {
		return scheduleTaskModule;
	}

	public void activate() {
		daoModule.addPOJOClass(Task.class);
		daoModule.addPOJOClass(Schedule.class);
		daoModule.addPOJOClass(TaskLog.class);
		daoModule.addPOJOClass(ScheduleLog.class);
		scheduleLogModule = ScheduleLogModule.getInstance();

		 // Registers itself as the connection provider only when none is set, so an earlier
		 // provider is kept.
		 if(ConnectionPool.getInstance().getProvider() == null)
		   ConnectionPool.getInstance().setProvider(this);
		ScheduleTaskConfiguration.getInstance().config();
		// config() must run before isLocal and getRemoteUrl are read.
		if (ScheduleTaskConfiguration.getInstance().isLocal()) {
			runnerAgent = LocalRunnerAgent.getInstance();
		} else {
			runnerAgent = RemoteRunnerAgent.getInstance();
			((RemoteRunnerAgent) runnerAgent)
					.setRemoteServer(ScheduleTaskConfiguration.getInstance()
							.getRemoteUrl());
		}
		if (catalogTreeModule != null) {
			catalogTreeModule.registerFolderType("TASKS");
			catalogTreeModule.registerFolderType("SCHEDULES");
			catalogTreeModule.registerDuplicator(new ScheduleTaskDuplicator());
		}
		// afterStartup replaces this pool if shutdown has stopped it.
		this.threadPool = Executors.newFixedThreadPool(10);
	}

	public String getBiofficeUrl() {
		return ScheduleTaskConfiguration.getInstance().getAppServerUrl();
	}

	public String getScheduleAdminPassword() {
		try {
			// If interrupted, the wait is abandoned and the current password value, possibly the
			// default, is returned.
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		// In remote mode the agent's password replaces the one read from the database on every
		// call.
		if (!ScheduleTaskConfiguration.getInstance().isLocal()) {
			password = ((RemoteRunnerAgent) runnerAgent).getPassword();
		}

		return password;
	}

	public void loadAll() {
		try {
			// A failing init is only logged as a warning, so startup goes on with no schedules
			// loaded.
			runnerAgent.init();
		} catch (Exception e) {
			logger.warn("no scheduletask loaded." + e.getMessage());
		}
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * catalogTreeModule must be non-null, since it is used at once to register the DAOs, leaf
	 * element types, folder types and the importer/exporter pair.
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;

		this.catalogTreeModule.registerDAO("TASK", ScheduleTaskDAOFactory
				.getTaskDAO());
		this.catalogTreeModule.registerDAO("SCHEDULE", ScheduleTaskDAOFactory
				.getScheduleDAO());
		this.catalogTreeModule.registerNonChildElementType("TASK");
		this.catalogTreeModule.registerNonChildElementType("SCHEDULE");
		this.catalogTreeModule.registerNonChildElementType("SCHEDULEMANAGE");
		this.catalogTreeModule.registerFolderType("TASKS");
		this.catalogTreeModule.registerFolderType("SCHEDULES");

		catalogTreeModule.registerExporter(new ScheduleTaskImporter(
				catalogTreeModule), new ScheduleTaskExporter(catalogTreeModule));
	}

	public IRunnerAgent getRunnerAgent() {
		return runnerAgent;
	}

	public void setRunnerAgent(IRunnerAgent agent) {
		this.runnerAgent = agent;
	}

	public void afterStartup() {
		// shutdown stops the pool; a start after it needs a new one.
		if (threadPool != null && threadPool.isShutdown())
			this.threadPool = Executors.newFixedThreadPool(10);
		// The password is read and schedules are loaded before the latch releases waiting callers.
		password = getPasswordFromDB();
		loadAll();
		latch.countDown();
	}

	/**
	 * Reads c_userpwd for user scheduleAdmin from the repository database, returning "" when no
	 * row matches or on failure. A URL starting with "JNDI:" is looked up as a DataSource after
	 * the prefix is stripped, e.g. "JNDI:jdbc/res" looks up "jdbc/res". Any other URL goes through
	 * DriverManager after the driver class is loaded.
	 */
	private String getPasswordFromDB() {
		String pass = "";
		IConnectionInfo info = daoModule.getRepository().getConnectionInfo();
		Connection conn = null;
		Statement prep = null;
		if(!info.getUrl().startsWith("JNDI:")){
			try {
				// A missing driver is only logged; the later getConnection then fails with an
				// SQLException, which is caught below.
				Class.forName(info.getDriver());
			} catch (ClassNotFoundException e1) {
				logger.error(StringUtil.getLanguageValue("UnabletoreadscheduleAdminpassword") + ":"
						+ e1.getMessage());
			}
		}
		try {
			if(!info.getUrl().startsWith("JNDI:")){
				conn = DriverManager.getConnection(info.getUrl(),
						info.getUser(), info.getPassword());
			}else{
				InitialContext cxt = new InitialContext();
				DataSource ds = (DataSource) cxt.lookup(info.getUrl().substring("JNDI:".length()));
				conn = ds.getConnection();
			}
			String sql = "select c_userpwd from  t_user where c_username = 'scheduleAdmin' ";
			prep = conn.createStatement();
			ResultSet rs = prep.executeQuery(sql);
			if (rs.next()) {
				pass = rs.getString("c_userpwd");
			}
		} catch (SQLException e) {
			logger.error(StringUtil.getLanguageValue("UnabletoreadscheduleAdminpassword") + ":"
					+ e.getMessage());
		} catch (NamingException e) {
			logger.error(StringUtil.getLanguageValue("UnabletoreadscheduleAdminpassword") + ":"
					+ e.getMessage());
		} finally {
			// Closing the statement also closes its result set; errors on close are ignored so the
			// value read is still returned.
			if (prep != null) {
				try {prep.close();} catch (Exception e) {}
			}
			if (conn != null) {
				try {conn.close();} catch (Exception e) {}
			}
		}
		return pass;
	}

	public void doCommit() {
		daoModule.doCommit();
	}

	public ScheduleLogModule getScheduleLogModule() {
		return scheduleLogModule;
	}

	public ExecutorService getThreadPool() {
		return this.threadPool;
	}

	public void shutdown() {
		if (runnerAgent != null)
			runnerAgent.destroy();
		if (threadPool != null)
			threadPool.shutdown();
	}

	/**
	 * Only the repository id "res" is answered and any other id yields null; id must not be null.
	 */
	public IConnectionInfo getConnectionInfo(String id) {
		if (id.equals("res"))
			return daoModule.getRepository().getConnectionInfo();
		else
			return null;
	}

	public Connection getKeepConnection(String dsId) throws Exception {
		// The session attribute under dsId is cast to Connection, so a value of any other type
		// throws ClassCastException.
		Connection conn = (Connection) stateModule
				.getSessionAttribute(dsId);
		return conn;
	}

	private ClassLoader taskLoader = null;
	/**
	 * Built lazily by reading the static field classLoader of quararix.repository.DAOModule
	 * through reflection and wrapping it. Any failure is swallowed and leaves taskLoader null, so
	 * the next call tries again.
	 */
	public ClassLoader getClassLoader() {
		if(taskLoader==null){
			try{
			Class clz = Class.forName("quararix.repository.DAOModule");
			final ClassLoader loader = (ClassLoader) clz.getDeclaredField("classLoader").get(null);
			taskLoader = new ClassLoader() {
				@Override
				public URL getResource(String name) {
					return loader.getResource(name);
				}
				@Override
				public InputStream getResourceAsStream(String name) {
					return loader.getResourceAsStream(name);
				}
				@Override
				public Class<?> loadClass(String name) throws ClassNotFoundException {
					try {
						return loader.loadClass(name);
					} catch (ClassNotFoundException e) {
						return DynamicLoadLibManager.loadClass(name);
					}
				}
			};}
			catch (Exception e) {}
		}
		return taskLoader; 
	}
}
