/*
 * Starts one host per JVM on first use and gives tests three ways in. call posts a class name, a
 * method name and JSON parameters to the invoke endpoint. result unwraps a successful answer.
 * query runs SQL in-process against the same repository. Each entry point calls start first, so no
 * test has to start the host itself.
 */
package quararix.framework;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import quararix.catalogtree.CatalogTreeModule;

/**
 * One host for all tests of the JVM, on an in-memory repository, called through its invoke
 * endpoint as a user calls it.
 */
public class TestHost {
	public static final int PORT = 18080;
	public static final String STORAGE = "quararix.scheduletask.repository.ScheduleTaskStorageService";
	public static final String SDK = "quararix.scheduletask.runneragent.ScheduleSDK";
	private static Host host;
	/**
	 * One client serves all calls, and its cookie manager sends back any cookies the endpoint sets
	 * on later calls.
	 */
	private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();

	public static synchronized Host start() throws Exception {
		if (host == null) {
			host = new Host("jdbc:hsqldb:mem:test", PORT);
			host.start();
		}
		return host;
	}

	/** The endpoint's answer: {"result": ...} or {"error": ...}. */
	public static JSONObject call(String className, String methodName, Object... params) throws Exception {
		start();
		// The parameters go as one JSON array in a single form field, and each field value is
		// URL-encoded as UTF-8.
		String body = "className=" + enc(className) + "&methodName=" + enc(methodName) + "&params="
				+ enc(new JSONArray(params).toString());
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/quararix/invoke"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return new JSONObject(client.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** The result of a call that must succeed. */
	public static Object result(String className, String methodName, Object... params) throws Exception {
		JSONObject answer = call(className, methodName, params);
		// An error answer becomes an AssertionError carrying the endpoint's message, so the
		// calling test fails at this point.
		if (answer.has("error"))
			throw new AssertionError(answer.getString("error"));
		return answer.get("result");
	}

	public static List<Object[]> query(String sql, Object... values) throws Exception {
		start();
		return CatalogTreeModule.execute(sql, values);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
