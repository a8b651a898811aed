// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import tenx.common.expressions.datatypes.XdtNumber;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/**
 * TimezoneDiff(zone1, zone2[, at]) is the offset of zone1 minus the offset of zone2 in hours, now or at
 * the given date; a zone may be given as a date (its zone).
 */
public class XfnTimeZoneDiff extends XfnBase
{
	public XfnTimeZoneDiff(XpnState xState, String appName)
	{
		super("TimezoneDiff", xState);
		setSupportedParameterCount();
	}

	protected void setSupportedParameterCount()
	{
		_supportedParameterCounts = Arrays.asList(2, 3);
	}

	@Override
	public XdtBase evaluate(List<XdtBase> p) throws Exception
	{
		super.evaluate(p);
		DateTime at = p.size() == 3 ? XfnArgs.date(getName(), p, 2) : DateTime.now();
		long diff = XfnArgs.zone(getName(), p, 0).getOffset(at) - XfnArgs.zone(getName(), p, 1).getOffset(at);
		if (diff % 3600000L == 0)
			return new XdtNumber(diff / 3600000L);
		return new XdtNumber(diff / 3600000.0);
	}
}
