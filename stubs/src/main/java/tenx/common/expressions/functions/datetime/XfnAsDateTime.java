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
 * AsDateTime("text") parses yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ or ISO 8601; AsDateTime("text", "pattern")
 * parses with the pattern. The result is in UTC unless the text names a zone id.
 */
public class XfnAsDateTime extends XfnBase
{
	public XfnAsDateTime(XpnState xState, String appName)
	{
		super("AsDateTime", xState);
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
		String text = XfnArgs.text(getName(), p, 0);
		if (p.size() == 2)
			return new XdtDateTime(DateTimeFormat.forPattern(XfnArgs.text(getName(), p, 1)).withZoneUTC().parseDateTime(text));
		try
		{
			return new XdtDateTime(DateTimeFormat.forPattern(XdtDateTime.PATTERN).parseDateTime(text));
		} catch (IllegalArgumentException e)
		{
			return new XdtDateTime(org.joda.time.format.ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(text));
		}
	}
}
