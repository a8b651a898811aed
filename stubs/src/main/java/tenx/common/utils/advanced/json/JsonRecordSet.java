// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.advanced.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.expressions.XpnJsonRecordState;
import tenx.common.utils.advanced.string.StringRealizer;

/**
 * The rows of a JSON document under the instructions of a step's queryInfo:
 * {"rowsPath": "<JSON pointer>"}. The pointer (RFC 6901, "" or absent = the whole document) names
 * an array, whose items are the rows, or an object, which is one row. A row's columns are the
 * object's fields in document order: text, numbers and booleans as their text, null as null,
 * nested objects and arrays as their JSON text. An item that is not an object becomes one column
 * "value".
 * With {"columns": {"<column>": "<step string>", ...}} the records are the items of that array
 * (Key() empty) or the fields of that object (Key() the field's name); each gives one row of exactly
 * those columns, each the step string realized with the additional info and the record's
 * XpnJsonRecordState (Value(), Key(), JsonRecordIndex() from 0).
 */
public class JsonRecordSet
{
	private final JsonNode _instructions;
	private final JsonNode _json;
	private final HashMap<String, String> _additionalInfo;
	private final String _appName;
	private List<Map<String, String>> _rows = new ArrayList<Map<String, String>>();

	public JsonRecordSet(JsonNode instructions, JsonNode json, HashMap<String, String> additionalInfo, String appName)
	{
		_instructions = instructions;
		_json = json;
		_additionalInfo = additionalInfo;
		_appName = appName;
	}

	public JsonRecordSet extract() throws Exception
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
		JsonNode columns = _instructions == null ? null : _instructions.get("columns");
		if (columns != null)
		{
			int index = 0;
			if (target.isArray())
			{
				for (JsonNode item : target)
				{
					_rows.add(toRow(columns, item, null, index++));
				}
			}
			else
			{
				Iterator<Map.Entry<String, JsonNode>> fields = target.fields();
				while (fields.hasNext())
				{
					Map.Entry<String, JsonNode> field = fields.next();
					_rows.add(toRow(columns, field.getValue(), field.getKey(), index++));
				}
			}
		}
		else if (target.isArray())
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

	private Map<String, String> toRow(JsonNode columns, JsonNode record, String key, int index) throws Exception
	{
		Map<String, String> row = new LinkedHashMap<String, String>();
		Iterator<Map.Entry<String, JsonNode>> column = columns.fields();
		while (column.hasNext())
		{
			Map.Entry<String, JsonNode> c = column.next();
			row.put(c.getKey(), new StringRealizer(_appName).putAdditionalInfo(_additionalInfo)
					.putState(XpnJsonRecordState.STATE_KEY, new XpnJsonRecordState(record, key, index))
					.setUnrealizedString(c.getValue().asText()).realize().getRealizedString());
		}
		return row;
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
