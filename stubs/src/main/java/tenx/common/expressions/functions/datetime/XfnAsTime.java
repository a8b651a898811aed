// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import tenx.common.expressions.datatypes.XdtDateTime;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** AsTime("HH:mm[:ss]"[, "zone"]) is that time of today (UTC unless a zone is given). */
public class XfnAsTime extends XfnBase
{
	public XfnAsTime(XpnState xState, String appName)
	{
		super("AsTime", xState);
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
		DateTimeZone zone = p.size() == 2 ? XfnArgs.zone(getName(), p, 1) : DateTimeZone.UTC;
		String text = XfnArgs.text(getName(), p, 0);
		String pattern = text.length() > 5 ? "HH:mm:ss" : "HH:mm";
		DateTime t = DateTimeFormat.forPattern(pattern).withZoneUTC().parseDateTime(text);
		return new XdtDateTime(DateTime.now(zone).withTimeAtStartOfDay().withTime(t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute(), 0));
	}
}
