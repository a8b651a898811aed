// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.config;

import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The settings file, read once: its path comes from the system property nprep.config, default
 * conf/nprep.properties. A missing key gives null from getString; getInt and getBoolean throw.
 */
public final class AppConfig {
	public static final String CONFIG_PROPERTY = "nprep.config";
	public static final String DEFAULT_PATH = "conf/nprep.properties";
	private static PropertiesConfiguration _config;

	private AppConfig() {
	}

	static synchronized PropertiesConfiguration get() {
		if (_config == null) {
			try {
				PropertiesConfiguration c = new PropertiesConfiguration();
				c.setDelimiterParsingDisabled(true);
				c.load(System.getProperty(CONFIG_PROPERTY, DEFAULT_PATH));
				_config = c;
			} catch (ConfigurationException e) {
				throw new IllegalStateException("Cannot read the settings file: " + e.getMessage(), e);
			}
		}
		return _config;
	}

	public static String getString(String key) {
		return get().getString(key);
	}

	public static int getInt(String key) {
		return get().getInt(key);
	}

	public static boolean getBoolean(String key) {
		return get().getBoolean(key);
	}

	static Iterator<String> getKeys(String prefix) {
		return get().getKeys(prefix);
	}
}
