// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.BaseRuntimeState;

/**
 * The JSON record an expression is evaluated for, kept in the states under STATE_KEY; read by the
 * functions Value, Key and JsonRecordIndex.
 */
public class XpnJsonRecordState extends BaseRuntimeState
{
	public static final String STATE_KEY = "jsonRecord";

	private final JsonNode _record;
	private final String _key;
	private final int _index;

	/**
	 * @param record the record itself
	 * @param key the record's field name in its parent object (null inside an array)
	 * @param index the record's position in its set, from 0
	 */
	public XpnJsonRecordState(JsonNode record, String key, int index)
	{
		_record = record;
		_key = key;
		_index = index;
	}

	public JsonNode getRecord()
	{
		return _record;
	}

	public String getKey()
	{
		return _key;
	}

	public int getIndex()
	{
		return _index;
	}
}
