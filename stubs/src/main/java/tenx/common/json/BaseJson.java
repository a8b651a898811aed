// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.logs.Tracer;

/**
 * A JSON object document. Subclasses read their fields from _root.
 */
public class BaseJson {
	protected final Object lock = new Object();
	protected ObjectMapper _mapper = new ObjectMapper();
	protected JsonNode _root;
	protected String _appName;
	protected Tracer _t;

	public BaseJson(String json, String appName) throws IOException {
		if (json == null || json.isEmpty())
			throw new IllegalArgumentException("json cannot be null or empty!");
		if (appName == null || appName.isEmpty())
			throw new IllegalArgumentException("appName cannot be null or empty!");
		_appName = appName;
		_t = new Tracer(appName, getClass().getSimpleName());
		_root = _mapper.readTree(json);
		if (_root == null || !_root.isObject())
			throw new IllegalArgumentException("The json must be an object!");
	}

	/** A copy of the document. */
	public JsonNode asObject() {
		synchronized (lock) {
			return _root.deepCopy();
		}
	}

	public String asText() {
		synchronized (lock) {
			return asObject().toString();
		}
	}

	/** Sets key to value in the object node, replacing an earlier value. */
	public static void addKeyValue(JsonNode node, String key, String value) {
		((ObjectNode) node).put(key, value);
	}

	public static String NodeToString(JsonNode node) throws IOException {
		return new ObjectMapper().writeValueAsString(node);
	}

	public static List<String> NodesToStrings(List<JsonNode> nodes) throws IOException {
		List<String> texts = new ArrayList<String>();
		for (JsonNode n : nodes)
			texts.add(NodeToString(n));
		return texts;
	}
}
