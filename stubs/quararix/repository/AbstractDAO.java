// Stand-in for the host server's generic DAO over the thread's Hibernate session.
package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;

public abstract class AbstractDAO<T, ID extends Serializable> {
	protected IDAOModule daoModule;
	private final Class<T> entityClass;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	public T load(ID id) {
		return (T) HibernateUtil.currentSession().get(entityClass, id);
	}

	/**
	 * Inserts or updates the object; one loaded in an earlier session is copied onto the instance
	 * this session holds.
	 */
	public void save(T obj) {
		try {
			HibernateUtil.currentSession().saveOrUpdate(obj);
		} catch (NonUniqueObjectException e) {
			HibernateUtil.currentSession().merge(obj);
		}
	}

	public void update(T obj) {
		save(obj);
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQuery(String queryName, Object... values) {
		return namedQuery(queryName, values).list();
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQueryLimit(String queryName, int max, Object... values) {
		return namedQuery(queryName, values).setMaxResults(max).list();
	}

	protected int executeNamedQuery(String queryName, Object... values) {
		return namedQuery(queryName, values).executeUpdate();
	}

	private Query namedQuery(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName);
		for (int i = 0; i < values.length; i++)
			query.setParameter(i, values[i]);
		return query;
	}
}
