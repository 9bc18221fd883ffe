// Stand-in for the report server SDK's catalog service: the server's catalog tree (t_restree).
package quararix.sdk.service.catalog;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.sdk.ClientConnector;

public class CatalogService {
	private final CatalogTreeModule tree = new CatalogTreeModule(null);

	public CatalogService(ClientConnector connector) {
	}

	public ICatalogElement getCatalogElementById(String id) {
		return tree.getCatalogElementById(id);
	}

	public boolean isCatalogElementAccessible(String id, String purviewType) {
		return tree.isCatalogElementAccessible(id, purviewType);
	}

	public ICatalogElement createFolder(String parentId, String name, String alias, String desc, String image, boolean hidden) {
		return tree.createFolder(parentId, name, alias, desc, image, hidden);
	}
}
