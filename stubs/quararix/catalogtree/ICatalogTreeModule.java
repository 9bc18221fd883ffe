// Stand-in for the host server's catalog tree: the resource nodes of t_restree and the
// exporters, importers, duplicators and DAOs that modules register for their types.
package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.repository.IResource;

public interface ICatalogTreeModule {
	void registerDAO(String type, AbstractDAO<?, ?> dao);

	void registerFolderType(String type);

	void registerNonChildElementType(String type);

	void registerExporter(Importer importer, Exporter exporter);

	void registerDuplicator(Duplicator duplicator);

	ICatalogElement getCatalogElementById(String id);

	List<? extends ICatalogElement> getRootElements();

	List<? extends ICatalogElement> getAllChildren(String id);

	List<? extends ICatalogElement> getCatalogElementPath(String id);

	boolean isCatalogElementAccessible(String id, String purviewType);

	void assertAccessible(String id, PurviewType purviewType);

	ICatalogElement createFolder(String parentId, String name, String alias, String desc, String image, boolean hidden);

	void createResourceNode(String parentId, IResource resource, String type);

	void createResourceNode(String parentId, IResource resource, String type, int order);

	void updateCatalogElement(String id, String alias, String desc);

	void updateCatalogElementImage(String id, String image);

	String getOwnerUser(String id);

	void addDocument(String id);
}
