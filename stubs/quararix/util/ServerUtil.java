// Stand-in for the host server's file names: the server configuration XML (under WEB-INF) and the
// external properties file that may name its directory.
package quararix.util;

public class ServerUtil {
	public static String getConfigName() {
		return System.getProperty("quararix.configName", "quararix-config.xml");
	}

	public static String getPropertiesName() {
		return System.getProperty("quararix.propertiesName", "quararix.properties");
	}
}
