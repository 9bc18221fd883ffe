// Stand-in for the host server's base of a catalog importer: recreates the package elements it
// accepts.
package quararix.catalogtree;

public abstract class Importer {
	protected ICatalogTreeModule catalogTreeModule;

	public Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem item);

	public abstract void importByType(String type, Object[] params);

	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);
}
