// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import tenx.common.expressions.datatypes.XdtNumber;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** DayOfWeek(date): 1 = Monday … 7 = Sunday. */
public class XfnDayOfWeek extends XfnBase
{
	public XfnDayOfWeek(XpnState xState, String appName)
	{
		super("DayOfWeek", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(1);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		return new XdtNumber(XfnArgs.date(getName(), p, 0).getDayOfWeek());
	}
}
