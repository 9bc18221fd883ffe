// Stand-in for the host server's string utility: null-safe comparisons and the language strings
// of src/main/resources/language.properties.
package quararix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quararix.CommonConfiguration;

public class StringUtil {
	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{(\\w+)\\}");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Replaces every occurrence of the literal text from by to. */
	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static List<String> split(String s, String delimiter) {
		List<String> result = new ArrayList<String>();
		if (s != null)
			for (String part : s.split(Pattern.quote(delimiter)))
				result.add(part);
		return result;
	}

	public static String getLanguageValue(String key) {
		return getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}

	private static String getLanguageValue(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle("language", locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** Replaces each ${Key} in the text by the language string of Key. */
	public static String replaceLanguage(String text, Locale locale) {
		Matcher m = LANGUAGE_KEY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(getLanguageValue(m.group(1), locale == null ? Locale.ROOT : locale)));
		m.appendTail(sb);
		return sb.toString();
	}
}
