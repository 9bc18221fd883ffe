// Stand-in for the host server's catalog node.
package quararix.catalogtree;

public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getType();
}
