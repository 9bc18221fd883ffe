// Stand-in for the host server's resource that a catalog node stands for.
package quararix.repository;

public interface IResource {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
