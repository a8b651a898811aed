// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import tenx.common.expressions.datatypes.XdtDateTime;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** Now() is the current time in UTC; Now("zone") in that zone. */
public class XfnNow extends XfnBase
{
	public XfnNow(XpnState xState, String appName)
	{
		super("Now", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(0, 1);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		return new XdtDateTime(DateTime.now(p.isEmpty() ? DateTimeZone.UTC : XfnArgs.zone(getName(), p, 0)));
	}
}
