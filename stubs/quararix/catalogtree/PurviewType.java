// Stand-in for the host server's kinds of permission on a catalog node.
package quararix.catalogtree;

public enum PurviewType {
	REF, READ, WRITE;

	public String getName() {
		return name();
	}
}
