// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.json;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A job document (a queue): its type and the ids instance-id, group-id, job-id, job-name and
 * group-name.
 */
public class JobJson extends BaseJson implements IJobDetails {
	private static final String[] JOB_KEYS = { "instance-id", "group-id", "job-id", "job-name", "group-name" };
	protected Map<String, Object> _keyVals = new HashMap<String, Object>();

	public JobJson(String json, String appName) throws Exception {
		super(json, appName);
		parseJson();
	}

	public void parseJson() throws Exception {
		_keyVals.putAll(getJobDetails(_root));
		if (_root.path("type").isTextual())
			_keyVals.put("type", _root.path("type").asText());
	}

	/** The job ids the node holds as text; absent ones are left out. */
	public static Map<String, Object> getJobDetails(JsonNode root) {
		Map<String, Object> details = new HashMap<String, Object>();
		for (String key : JOB_KEYS)
			if (root != null && root.path(key).isTextual())
				details.put(key, root.path(key).asText());
		return details;
	}

	protected void throwIfkeyNotFound(String key) {
		if (!_keyVals.containsKey(key))
			throw new IllegalStateException(key + " was not found!");
	}

	private String get(String key) {
		throwIfkeyNotFound(key);
		return _keyVals.get(key).toString();
	}

	@Override
	public String getInstanceId() {
		return get("instance-id");
	}

	@Override
	public String getGroupId() {
		return get("group-id");
	}

	@Override
	public String getJobId() {
		return get("job-id");
	}

	@Override
	public String getJobName() {
		return get("job-name");
	}

	@Override
	public String getGroupName() {
		return get("group-name");
	}
}
