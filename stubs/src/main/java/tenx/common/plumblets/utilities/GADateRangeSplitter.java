// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets.utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Splits a date range into consecutive ranges of a given number of days. Bounds are calendar dates:
 * a DateTime gives its date in its own zone; text is today, yesterday, NdaysAgo (in the JVM's zone) or
 * yyyy-MM-dd. A split size of 0 or less gives the whole range as one pair.
 */
public class GADateRangeSplitter {
	private static final Pattern DAYS_AGO = Pattern.compile("([0-9]+)daysAgo");

	private LocalDate _start;
	private LocalDate _end;
	private int _splitSizeInDays;
	private String _outputDateFormat;
	private boolean _enforceChronology;

	public GADateRangeSplitter() {
		newDateRange();
	}

	public GADateRangeSplitter newDateRange() {
		_start = null;
		_end = null;
		_splitSizeInDays = 0;
		_outputDateFormat = "yyyy-MM-dd";
		_enforceChronology = false;
		return this;
	}

	public GADateRangeSplitter setSplitSizeInDays(int splitSizeInDays) {
		_splitSizeInDays = splitSizeInDays;
		return this;
	}

	public GADateRangeSplitter setOutputDateFormat(String outputDateFormat) {
		_outputDateFormat = outputDateFormat;
		return this;
	}

	/** A start after the end then fails split(); without it, such a range gives no pairs. */
	public GADateRangeSplitter enforceChronology() {
		_enforceChronology = true;
		return this;
	}

	public GADateRangeSplitter setStartDate(DateTime startDate) {
		_start = startDate.toLocalDate();
		return this;
	}

	public GADateRangeSplitter setStartDate(String startDate) {
		_start = toDate(startDate);
		return this;
	}

	public GADateRangeSplitter setEndDate(DateTime endDate) {
		_end = endDate.toLocalDate();
		return this;
	}

	public GADateRangeSplitter setEndDate(String endDate) {
		_end = toDate(endDate);
		return this;
	}

	public ArrayList<Pair<String, String>> split() throws Exception {
		if (_start == null || _end == null) {
			throw new IllegalStateException("start and end dates must both be set");
		}
		ArrayList<Pair<String, String>> ranges = new ArrayList<Pair<String, String>>();
		if (_start.isAfter(_end)) {
			if (_enforceChronology) {
				throw new IllegalArgumentException("start date " + _start + " is after end date " + _end);
			}
			return ranges;
		}
		if (_splitSizeInDays <= 0) {
			ranges.add(Pair.of(format(_start), format(_end)));
			return ranges;
		}
		for (LocalDate s = _start; !s.isAfter(_end); s = s.plusDays(_splitSizeInDays)) {
			LocalDate e = s.plusDays(_splitSizeInDays - 1);
			ranges.add(Pair.of(format(s), format(e.isAfter(_end) ? _end : e)));
		}
		return ranges;
	}

	private String format(LocalDate date) {
		return DateTimeFormat.forPattern(_outputDateFormat).print(date);
	}

	private static LocalDate toDate(String text) {
		LocalDate today = LocalDate.now();
		if ("today".equals(text)) {
			return today;
		}
		if ("yesterday".equals(text)) {
			return today.minusDays(1);
		}
		Matcher m = DAYS_AGO.matcher(text);
		if (m.matches()) {
			return today.minusDays(Integer.parseInt(m.group(1)));
		}
		if (text != null && text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
			return LocalDate.parse(text);
		}
		throw new IllegalArgumentException("'" + text + "' is not today, yesterday, NdaysAgo or yyyy-MM-dd");
	}
}
