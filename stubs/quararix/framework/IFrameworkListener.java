// Stand-in for the host server's listener called once every module is active.
package quararix.framework;

public interface IFrameworkListener {
	void afterStartup();
}
