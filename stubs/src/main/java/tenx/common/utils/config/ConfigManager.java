// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.config;

import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;

/**
 * An app's view of the settings file that AppConfig reads.
 */
public class ConfigManager {
	public ConfigManager(String appName, String[] args) throws ConfigurationException {
	}

	public String getString(String key) {
		return AppConfig.getString(key);
	}

	public Iterator<String> getKeys(String prefix) {
		return AppConfig.getKeys(prefix);
	}
}
