// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.advanced.alerts;

import java.util.HashMap;
import java.util.List;

/**
 * A queue's alert settings: the client and developer mailing lists, the mail server, whether mail
 * may be sent, and the system properties an alert carries. Nothing in the project sends one.
 */
public class SystemAlerts {
	private final List<String> _clientMailingList;
	private final List<String> _devMailingList;
	private final String _appName;
	private final HashMap<String, String> _systemProperties = new HashMap<String, String>();
	private String _host;
	private int _port;
	private String _from;
	private String _password;
	private boolean _sendEmail;

	public SystemAlerts(List<String> clientMailingList, List<String> devMailingList, String appName) {
		_clientMailingList = clientMailingList;
		_devMailingList = devMailingList;
		_appName = appName;
	}

	public SystemAlerts setEmailSettings(String host, int port, String from, String password) {
		_host = host;
		_port = port;
		_from = from;
		_password = password;
		return this;
	}

	public SystemAlerts allowSendEmail() {
		_sendEmail = true;
		return this;
	}

	public SystemAlerts addSystemProperty(String key, String value) {
		_systemProperties.put(key, value);
		return this;
	}
}
