// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log lines of one class of one app, optionally tagged with a task or instance id. Breadcrumbs are
 * written as one JSON line each, under the logger "breadcrumbs" with their level.
 */
public class Tracer {
	private static final Logger BREADCRUMBS = LoggerFactory.getLogger("breadcrumbs");
	private final Logger _log;
	private final String _appName;
	private final String _taskId;

	public Tracer(String appName, String className) {
		this(appName, className, null);
	}

	public Tracer(String appName, String className, String taskId) {
		_appName = appName == null ? "" : appName;
		_taskId = taskId;
		_log = LoggerFactory.getLogger(_appName + "." + className);
	}

	private String line(String method, String message, String id) {
		String tag = id != null ? id : _taskId;
		return (tag == null ? "" : "[" + tag + "] ") + method + ": " + message;
	}

	public void debug(String method, String message) { debug(method, message, null); }
	public void debug(String method, String message, String id) { _log.debug(line(method, message, id)); }

	public void info(String method, String message) { info(method, message, null); }
	public void info(String method, String message, String id) { _log.info(line(method, message, id)); }

	public void warn(String method, String message) { warn(method, message, (String) null); }
	public void warn(String method, String message, String id) { _log.warn(line(method, message, id)); }
	public void warn(String method, Exception e) { warn(method, e, null); }
	public void warn(String method, Exception e, String id) { _log.warn(line(method, String.valueOf(e), id), e); }

	public void error(String method, String message) { error(method, message, (String) null); }
	public void error(String method, String message, String id) { _log.error(line(method, message, id)); }
	public void error(String method, Exception e) { error(method, e, null); }
	public void error(String method, Exception e, String id) { _log.error(line(method, String.valueOf(e), id), e); }

	public void bcInfo(String instanceId, String component, String type, BcData data) {
		BREADCRUMBS.info(breadcrumb("INFO", instanceId, component, type, data));
	}

	public void bcWarn(String instanceId, String component, String type, BcData data) {
		BREADCRUMBS.warn(breadcrumb("WARN", instanceId, component, type, data));
	}

	public void bcError(String instanceId, String component, String type, BcData data) {
		BREADCRUMBS.error(breadcrumb("ERROR", instanceId, component, type, data));
	}

	private String breadcrumb(String level, String instanceId, String component, String type, BcData data) {
		return data.asJson(level, _appName, instanceId, component, type);
	}
}
