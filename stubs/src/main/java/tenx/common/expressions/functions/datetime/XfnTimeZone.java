// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.datatypes.XdtString;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** Timezone(date) is the zone id of the date; Timezone(date, "zone") the same instant in that zone. */
public class XfnTimeZone extends XfnBase
{
	public XfnTimeZone(XpnState xState, String appName)
	{
		super("Timezone", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(1, 2);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		if (p.size() == 1)
			return new XdtString(XfnArgs.date(getName(), p, 0).getZone().getID());
		return new XdtDateTime(XfnArgs.date(getName(), p, 0).withZone(XfnArgs.zone(getName(), p, 1)));
	}
}
