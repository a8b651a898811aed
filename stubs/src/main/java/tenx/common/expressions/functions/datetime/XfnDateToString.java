// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions.datetime;

import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.datatypes.XdtString;

import tenx.common.expressions.XpnState;
import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.functions.XfnArgs;
import tenx.common.expressions.functions.XfnBase;

/** DateToString(date[, "pattern"]): the date as text (Joda pattern, default yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ). */
public class XfnDateToString extends XfnBase
{
	public XfnDateToString(XpnState xState, String appName)
	{
		super("DateToString", xState);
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
		String pattern = p.size() == 2 ? XfnArgs.text(getName(), p, 1) : XdtDateTime.PATTERN;
		return new XdtString(DateTimeFormat.forPattern(pattern).print(XfnArgs.date(getName(), p, 0)));
	}
}
