// Stand-in for the host server's data access module.
package quararix.repository;

public interface IDAOModule {
	void addPOJOClass(Class<?> clz);

	Object createQuery(String hql);

	void doCommit();

	IRepository getRepository();
}
