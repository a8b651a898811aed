// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.json;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.expressions.XpnJsonRecordState;
import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.datatypes.XdtString;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/**
 * Value() is the current JSON record's value; Value("a/b") the value at that field path ("/"
 * separated, array positions as numbers). Numbers, booleans and text keep their type; objects and
 * arrays give their JSON text.
 */
public class XfnValue extends XfnBase
{
	public XfnValue(XpnState xState, String appName)
	{
		super("Value", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(0, 1);
	}

	@Override
	protected void checkForRequiredStates() throws Exception
	{
		throwIfStateNotFound(XpnJsonRecordState.STATE_KEY);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		XpnJsonRecordState rec = (XpnJsonRecordState) _xState.getState(XpnJsonRecordState.STATE_KEY);
		JsonNode n = rec.getRecord();
		if (p.size() == 1)
		{
			for (String part : XfnArgs.text(getName(), p, 0).split("/"))
			{
				if (part.isEmpty())
					continue;
				n = n == null ? null : (n.isArray() && part.matches("\\d+") ? n.get(Integer.parseInt(part)) : n.get(part));
			}
			if (n == null)
				throw new IllegalArgumentException("Function " + getName() + ": the record has no value at " + p.get(0) + "!");
		}
		if (n == null || n.isNull())
			return new XdtString("");
		if (n.isIntegralNumber())
			return new XdtNumber(n.asLong());
		if (n.isNumber())
			return new XdtNumber(n.asDouble());
		if (n.isBoolean())
			return new XdtBoolean(n.asBoolean());
		return new XdtString(n.isTextual() ? n.asText() : n.toString());
	}
}
