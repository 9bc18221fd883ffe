// Stand-in for the host server's hook called when the server stops.
package quararix.framework;

public interface IShutdownHook {
	void shutdown();
}
