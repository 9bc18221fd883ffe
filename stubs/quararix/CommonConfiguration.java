// Stand-in for the host server's configuration: the server's locale (setting quararix.locale).
package quararix;

import java.util.Locale;

public class CommonConfiguration {
	private static final CommonConfiguration instance = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return instance;
	}

	public Locale getLocale() {
		return Locale.forLanguageTag(System.getProperty("quararix.locale", "en"));
	}
}
