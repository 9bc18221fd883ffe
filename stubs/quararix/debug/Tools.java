// Stand-in for the host server's debug tools: the class loader that sees the module's and the
// extensions' classes.
package quararix.debug;

public class Tools {
	public static ClassLoader getContextClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : Tools.class.getClassLoader();
	}
}
