// Stand-in for the host server's message lookup: the messages of a class are read from
// <ClassName>.properties beside it on the class path.
package quararix.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MessageHelper {
	private final Properties messages = new Properties();

	private MessageHelper(Class<?> clz) {
		try (InputStream in = clz.getResourceAsStream(clz.getSimpleName() + ".properties")) {
			if (in != null)
				messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
		}
	}

	public static MessageHelper getInstance(Class<?> clz) {
		return new MessageHelper(clz);
	}

	public String getMessage(String key) {
		return messages.getProperty(key, key);
	}
}
