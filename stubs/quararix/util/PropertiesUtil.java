// Stand-in for the host server's properties-file reader.
package quararix.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * A file that cannot be read leaves the properties empty, with no error.
 */
public class PropertiesUtil {
	private final Properties props = new Properties();

	public PropertiesUtil(String fileName) {
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (Exception e) {
		}
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}
}
