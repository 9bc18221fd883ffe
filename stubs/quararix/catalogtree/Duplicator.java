// Stand-in for the host server's base of a catalog duplicator: copies an element into a folder.
package quararix.catalogtree;

import java.lang.reflect.Method;

import quararix.repository.AbstractDAO;

public abstract class Duplicator {
	protected ICatalogTreeModule catalogTreeModule;

	public Duplicator(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement srcElement);

	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
			String desc);

	/**
	 * Loads the source through the DAO registered for its type, saves it again under the new id,
	 * name, alias and description, and makes its node in the target folder.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String newId,
			String name, String alias, String desc) {
		AbstractDAO dao = ((CatalogTreeModule) catalogTreeModule).daos.get(srcElement.getType());
		Object resource = dao.load(srcElement.getId());
		quararix.repository.HibernateUtil.currentSession().evict(resource);
		try {
			for (String[] p : new String[][] { { "setId", newId }, { "setName", name }, { "setAlias", alias }, { "setDesc", desc } }) {
				Method setter = resource.getClass().getMethod(p[0], String.class);
				setter.invoke(resource, p[1]);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		dao.save(resource);
		catalogTreeModule.createResourceNode(toElement.getId(), (quararix.repository.IResource) resource, srcElement.getType());
		return newId;
	}
}
