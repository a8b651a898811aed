// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses JSON text into Jackson trees.
 */
public class JsonUtilities
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Parses one JSON document.
	 */
	public static JsonNode getJsonNode(String json) throws IOException
	{
		return MAPPER.readTree(json);
	}

	/**
	 * Parses every document of the array, in order.
	 */
	public static List<JsonNode> getJsonNodes(String[] jsons) throws IOException
	{
		List<JsonNode> nodes = new ArrayList<JsonNode>();
		if (jsons != null)
		{
			for (String json : jsons)
			{
				nodes.add(getJsonNode(json));
			}
		}
		return nodes;
	}
}
