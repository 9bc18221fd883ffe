// Stand-in for the host server's Hibernate helper: one session per thread, opened on first use.
package quararix.repository;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HibernateUtil {
	private static final ThreadLocal<Session> session = new ThreadLocal<Session>();
	static SessionFactory sessionFactory;

	/** The thread's session, with a transaction begun. */
	public static Session currentSession() {
		Session s = session.get();
		if (s == null) {
			s = sessionFactory.openSession();
			s.beginTransaction();
			session.set(s);
		}
		return s;
	}

	public static void commit() {
		Session s = session.get();
		if (s != null) {
			try {
				s.getTransaction().commit();
			} finally {
				closeSession();
			}
		}
	}

	/** Closes the thread's session; work not committed is rolled back. */
	public static void closeSession() {
		Session s = session.get();
		session.remove();
		if (s != null && s.isOpen()) {
			try {
				if (s.getTransaction().isActive())
					s.getTransaction().rollback();
			} finally {
				s.close();
			}
		}
	}
}
