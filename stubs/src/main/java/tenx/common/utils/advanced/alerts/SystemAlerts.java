// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.advanced.alerts;

import java.util.List;

/**
 * Takes a queue's alert settings (the client and developer mailing lists, the mail server, whether mail
 * may be sent, the system properties an alert carries) and keeps none: nothing in the project sends one.
 */
public class SystemAlerts {
	public SystemAlerts(List<String> clientMailingList, List<String> devMailingList, String appName) {
	}

	public SystemAlerts setEmailSettings(String host, int port, String from, String password) {
		return this;
	}

	public SystemAlerts allowSendEmail() {
		return this;
	}

	public SystemAlerts addSystemProperty(String key, String value) {
		return this;
	}
}
