// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.advanced.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The rows of a JSON document under the instructions of a step's queryInfo:
 * {"rowsPath": "<JSON pointer>"}. The pointer (RFC 6901, "" or absent = the whole document) names
 * an array, whose items are the rows, or an object, which is one row. A row's columns are the
 * object's fields in document order: text, numbers and booleans as their text, null as null,
 * nested objects and arrays as their JSON text. An item that is not an object becomes one column
 * "value".
 */
public class JsonRecordSet
{
	private final JsonNode _instructions;
	private final JsonNode _json;
	private List<Map<String, String>> _rows = new ArrayList<Map<String, String>>();

	public JsonRecordSet(JsonNode instructions, JsonNode json, HashMap<String, String> additionalInfo, String appName)
	{
		_instructions = instructions;
		_json = json;
	}

	public JsonRecordSet extract()
	{
		String rowsPath = "";
		JsonNode rp = _instructions == null ? null : _instructions.path("rowsPath");
		if (rp != null && !rp.isMissingNode())
		{
			if (!rp.isTextual())
			{
				throw new IllegalArgumentException("rowsPath has to be a textual JSON pointer!");
			}
			rowsPath = rp.asText();
		}
		JsonNode target = _json.at(rowsPath);
		if (target.isMissingNode())
		{
			throw new IllegalArgumentException("rowsPath '" + rowsPath + "' was not found in the JSON document!");
		}
		_rows = new ArrayList<Map<String, String>>();
		if (target.isArray())
		{
			for (JsonNode item : target)
			{
				_rows.add(toRow(item));
			}
		}
		else
		{
			_rows.add(toRow(target));
		}
		return this;
	}

	public List<Map<String, String>> getResultSet()
	{
		return _rows;
	}

	private static Map<String, String> toRow(JsonNode item)
	{
		Map<String, String> row = new LinkedHashMap<String, String>();
		if (item.isObject())
		{
			Iterator<Map.Entry<String, JsonNode>> fields = item.fields();
			while (fields.hasNext())
			{
				Map.Entry<String, JsonNode> field = fields.next();
				row.put(field.getKey(), toText(field.getValue()));
			}
		}
		else
		{
			row.put("value", toText(item));
		}
		return row;
	}

	private static String toText(JsonNode value)
	{
		if (value.isNull())
		{
			return null;
		}
		return value.isContainerNode() ? value.toString() : value.asText();
	}
}
