// Stand-in for the report server SDK's connector factory: null gives a connector to the server
// in this process, a URL one to the server at that URL.
package quararix.sdk;

public class ClientConnectorFactory {
	public static ClientConnector getClientConnector(String url) {
		return new ClientConnector(url);
	}
}
