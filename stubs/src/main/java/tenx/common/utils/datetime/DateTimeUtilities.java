// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.datetime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Dates and periods as text. A date text may also be "now &lt;zone&gt;"; a period is an ISO period
 * (PT1H), optionally signed ("+ PT1H", "-P1D"), or the short form "1h" (s, m, h, d, w).
 */
public final class DateTimeUtilities {
	private static final Pattern NOW = Pattern.compile("now\\s+(\\S+)");
	private static final Pattern SIGNED = Pattern.compile("([+-])\\s*(P.*)");
	private static final Pattern SHORT = Pattern.compile("([+-]?\\d+)\\s*([smhdw])");

	private DateTimeUtilities() {
	}

	public static DateTime GetNowAsDateTime() {
		return DateTime.now(DateTimeZone.UTC);
	}

	public static DateTime GetNowAsDateTime(String timezone) {
		return DateTime.now(DateTimeZone.forID(timezone));
	}

	public static String GetNowAsString(String pattern) {
		return GetStringFromDate(GetNowAsDateTime(), pattern);
	}

	public static String GetStringFromDate(DateTime date, String pattern) {
		return DateTimeFormat.forPattern(pattern).print(date);
	}

	public static DateTime GetDateFromString(String text, String pattern) {
		return GetDateFromString(text, new String[] { pattern });
	}

	/** The date in the first pattern that parses it, keeping the zone the text names. */
	public static DateTime GetDateFromString(String text, String[] patterns) {
		if (text == null)
			throw new IllegalArgumentException("A date text cannot be null!");
		Matcher now = NOW.matcher(text.trim());
		if (now.matches())
			return GetNowAsDateTime(now.group(1));
		for (String pattern : patterns) {
			try {
				return DateTimeFormat.forPattern(pattern).withOffsetParsed().parseDateTime(text);
			} catch (IllegalArgumentException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("'" + text + "' is not a date in any of the patterns given!");
	}

	public static String GetStringFromPeriod(Period period) {
		return ISOPeriodFormat.standard().print(period);
	}

	public static Period GetPeriodFromString(String text) {
		if (text == null)
			throw new IllegalArgumentException("A period text cannot be null!");
		String t = text.trim();
		Matcher signed = SIGNED.matcher(t);
		if (signed.matches()) {
			Period p = ISOPeriodFormat.standard().parsePeriod(signed.group(2));
			return signed.group(1).equals("-") ? p.negated() : p;
		}
		Matcher shortForm = SHORT.matcher(t);
		if (shortForm.matches()) {
			int n = Integer.parseInt(shortForm.group(1).replace("+", ""));
			switch (shortForm.group(2)) {
			case "s":
				return Period.seconds(n);
			case "m":
				return Period.minutes(n);
			case "h":
				return Period.hours(n);
			case "d":
				return Period.days(n);
			default:
				return Period.weeks(n);
			}
		}
		return ISOPeriodFormat.standard().parsePeriod(t);
	}
}
