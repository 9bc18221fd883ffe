// Stand-in for the host server's request and configuration helpers.
package quararix.util;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import quararix.CommonConfiguration;

public class CommonUtil {
	private static final CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/** The key of a setting in the external properties file, qualified by the web app's path. */
	public String getConfigKeyName(ServletContext context, String key) {
		String path = context.getContextPath().replace("/", "");
		return path.length() == 0 ? key : path + "." + key;
	}

	/** The request's locale, or the server's when there is no request. */
	public Locale getUserLocale(HttpServletRequest request) {
		return request == null ? CommonConfiguration.getInstance().getLocale() : request.getLocale();
	}
}
