// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.expressions.functions;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import tenx.common.expressions.datatypes.XdtBase;
import tenx.common.expressions.datatypes.XdtBoolean;
import tenx.common.expressions.datatypes.XdtDateTime;
import tenx.common.expressions.datatypes.XdtList;
import tenx.common.expressions.datatypes.XdtNumber;
import tenx.common.expressions.datatypes.XdtString;

/**
 * Argument checks shared by the common functions: each throws IllegalArgumentException naming the
 * function and the argument when an argument has the wrong type.
 */
public final class XfnArgs
{
	private XfnArgs()
	{
	}

	private static IllegalArgumentException wrong(String fn, int i, XdtBase v, String want)
	{
		return new IllegalArgumentException("Function " + fn + ": argument " + (i + 1) + " must be " + want + ", not "
				+ (v == null ? "null" : v.getTypeName() + " '" + v + "'") + "!");
	}

	public static String text(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtString))
			throw wrong(fn, i, p.get(i), "a string");
		return ((XdtString) p.get(i)).getValue();
	}

	public static int integer(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtNumber) || !((XdtNumber) p.get(i)).isIntegral())
			throw wrong(fn, i, p.get(i), "a whole number");
		return ((XdtNumber) p.get(i)).getValue().intValue();
	}

	public static double number(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtNumber))
			throw wrong(fn, i, p.get(i), "a number");
		return ((XdtNumber) p.get(i)).getValue().doubleValue();
	}

	public static boolean bool(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtBoolean))
			throw wrong(fn, i, p.get(i), "a boolean");
		return ((XdtBoolean) p.get(i)).getValue();
	}

	public static DateTime date(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtDateTime))
			throw wrong(fn, i, p.get(i), "a date");
		return ((XdtDateTime) p.get(i)).getValue();
	}

	public static XdtList list(String fn, List<XdtBase> p, int i)
	{
		if (!(p.get(i) instanceof XdtList))
			throw wrong(fn, i, p.get(i), "a list");
		return (XdtList) p.get(i);
	}

	/** A zone id such as "UTC", "Asia/Kolkata" or "+05:30", or the zone of a date argument. */
	public static DateTimeZone zone(String fn, List<XdtBase> p, int i)
	{
		if (p.get(i) instanceof XdtDateTime)
			return ((XdtDateTime) p.get(i)).getValue().getZone();
		String id = text(fn, p, i);
		try
		{
			return DateTimeZone.forID(id);
		} catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("Function " + fn + ": unknown time zone '" + id + "'!");
		}
	}
}
