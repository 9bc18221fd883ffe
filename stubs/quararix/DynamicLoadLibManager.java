// Stand-in for the host server's loader of extension jars: classes from the jars in the folder
// named by setting quararix.dynamicLibDir (default ./dynamiclib).
package quararix;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class DynamicLoadLibManager {
	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		List<URL> urls = new ArrayList<URL>();
		File[] jars = new File(System.getProperty("quararix.dynamicLibDir", "dynamiclib")).listFiles();
		try {
			if (jars != null)
				for (File jar : jars)
					if (jar.getName().endsWith(".jar"))
						urls.add(jar.toURI().toURL());
		} catch (Exception e) {
			throw new ClassNotFoundException(name, e);
		}
		return new URLClassLoader(urls.toArray(new URL[0]), DynamicLoadLibManager.class.getClassLoader()).loadClass(name);
	}
}
