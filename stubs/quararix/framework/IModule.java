// Stand-in for the host server's module interface.
package quararix.framework;

public interface IModule {
	void activate();
}
