// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.logs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The payload of one breadcrumb: named string and integer fields.
 */
public class BcData {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final String _name;
	private final ObjectNode _fields = MAPPER.createObjectNode();

	public BcData(String name) {
		_name = name;
	}

	public BcData putString(String key, String value) {
		_fields.put(key, value);
		return this;
	}

	public BcData putInteger(String key, int value) {
		_fields.put(key, value);
		return this;
	}

	String asJson(String level, String app, String instanceId, String component, String type) {
		ObjectNode line = MAPPER.createObjectNode();
		line.put("level", level).put("app", app).put("instance-id", instanceId).put("component", component)
				.put("type", type).put("name", _name).set("data", _fields.deepCopy());
		return line.toString();
	}
}
