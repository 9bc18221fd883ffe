// Stand-in for the host server's data access module: Hibernate 3.6 over the repository database,
// mapped from the classes given to addPOJOClass; doCommit commits the thread's work.
package quararix.repository;

import org.hibernate.cfg.Configuration;

import quararix.connectionpool.IConnectionInfo;

public class DAOModule implements IDAOModule, IRepository {
	/** The loader of the module's classes, read by reflection by the module. */
	public static ClassLoader classLoader = DAOModule.class.getClassLoader();

	private final Configuration configuration = new Configuration();
	private final IConnectionInfo connectionInfo;

	public DAOModule(IConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		configuration.setProperty("hibernate.connection.driver_class", connectionInfo.getDriver());
		configuration.setProperty("hibernate.connection.url", connectionInfo.getUrl());
		configuration.setProperty("hibernate.connection.username", connectionInfo.getUser());
		configuration.setProperty("hibernate.connection.password", connectionInfo.getPassword());
		configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
		configuration.setProperty("hibernate.connection.pool_size", "20");
	}

	public void addPOJOClass(Class<?> clz) {
		configuration.addAnnotatedClass(clz);
	}

	/** Builds the session factory once every module has given its classes. */
	public void start() {
		HibernateUtil.sessionFactory = configuration.buildSessionFactory();
	}

	public void stop() {
		HibernateUtil.sessionFactory.close();
	}

	public Object createQuery(String hql) {
		return HibernateUtil.currentSession().createQuery(hql);
	}

	public void doCommit() {
		HibernateUtil.commit();
	}

	public IRepository getRepository() {
		return this;
	}

	public IConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
}
