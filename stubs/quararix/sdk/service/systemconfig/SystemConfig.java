// Stand-in for the report server SDK's system setting: one row of t_systemconfig.
package quararix.sdk.service.systemconfig;

public class SystemConfig {
	private final String key;
	private final String value;

	public SystemConfig(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
