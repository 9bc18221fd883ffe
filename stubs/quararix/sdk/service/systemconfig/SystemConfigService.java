// Stand-in for the report server SDK's service of system settings, kept in t_systemconfig.
package quararix.sdk.service.systemconfig;

import java.util.ArrayList;
import java.util.List;

import quararix.catalogtree.CatalogTreeModule;
import quararix.sdk.ClientConnector;

public class SystemConfigService {
	public SystemConfigService(ClientConnector connector) {
	}

	public List<SystemConfig> getSystemConfigs() {
		List<SystemConfig> configs = new ArrayList<SystemConfig>();
		for (Object[] row : CatalogTreeModule.execute("select c_key, c_value from t_systemconfig order by c_key"))
			configs.add(new SystemConfig((String) row[0], (String) row[1]));
		return configs;
	}

	/** The setting of this key, or null when there is none. */
	public SystemConfig getSystemConfig(String key) {
		for (SystemConfig config : getSystemConfigs())
			if (config.getKey().equals(key))
				return config;
		return null;
	}
}
