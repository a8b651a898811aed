// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.datatypes;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class XdtDateTime extends XdtBase
{
	/** The text form of a date, the pattern LksDataJson and the Cdt types use. */
	public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ";
	private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern(PATTERN);

	private final DateTime _value;

	public XdtDateTime(DateTime value)
	{
		if (value == null)
			throw new IllegalArgumentException("DateTime value cannot be null!");
		_value = value;
	}

	@Override
	public DateTime getValue()
	{
		return _value;
	}

	@Override
	public int compareTo(XdtBase other)
	{
		if (!(other instanceof XdtDateTime))
			throw notComparable(other);
		return Long.compare(_value.getMillis(), ((XdtDateTime) other)._value.getMillis());
	}

	@Override
	public String toString()
	{
		return FORMAT.print(_value);
	}
}
