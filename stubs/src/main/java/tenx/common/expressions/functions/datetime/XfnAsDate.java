// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import tenx.common.expressions.datatypes.XdtDateTime;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/**
 * AsDate(date) is the start of that day; AsDate("text"[, "pattern"]) parses the text (default pattern
 * yyyy-MM-dd, zone UTC unless the text names a zone id) and gives the start of that day.
 */
public class XfnAsDate extends XfnBase
{
	public XfnAsDate(XpnState xState, String appName)
	{
		super("AsDate", xState);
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
		if (p.size() == 1 && p.get(0) instanceof XdtDateTime)
			return new XdtDateTime(XfnArgs.date(getName(), p, 0).withTimeAtStartOfDay());
		String pattern = p.size() == 2 ? XfnArgs.text(getName(), p, 1) : "yyyy-MM-dd";
		return new XdtDateTime(DateTimeFormat.forPattern(pattern).withZoneUTC()
				.parseDateTime(XfnArgs.text(getName(), p, 0)).withTimeAtStartOfDay());
	}
}
