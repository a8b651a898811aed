// Stand-in for the AdSense Management API: reads the publisher's report rows from a local CSV file instead of the service.
package tenx.common.plumblets;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adsense/<publisherID>.csv} and keeps the rows of
 * the date range (column {@code DATE}) with the requested dimensions then metrics (all columns when
 * none are named). Dates are {@code yyyy-MM-dd} or AdSense's relative forms, taken in the JVM's zone.
 * Sort, filters, currency, locale, timezone reporting, timeout and credentials are accepted and not
 * applied. The in-memory table is named {@code ADSENSE}.
 */
public class AdsenseDataTap {
	private String _publisherId;
	private String _startDate;
	private String _endDate;
	private List<String> _metrics;
	private List<String> _dimensions;
	private GADataTap.LocalTable _result;

	public AdsenseDataTap(String appName) {
	}

	public AdsenseDataTap newQuery() {
		_publisherId = null;
		_startDate = null;
		_endDate = null;
		_metrics = null;
		_dimensions = null;
		_result = null;
		return this;
	}

	public AdsenseDataTap setConnectionInfo(String publisherId, String clientId, String clientSecret,
			String accessToken, String refreshToken) {
		_publisherId = publisherId;
		return this;
	}

	public AdsenseDataTap startAt(String startDate) {
		_startDate = startDate;
		return this;
	}

	public AdsenseDataTap endAt(String endDate) {
		_endDate = endDate;
		return this;
	}

	public AdsenseDataTap setApplicationName(String applicationName) {
		return this;
	}

	public AdsenseDataTap SetTimezoneReporting(boolean useTimezoneReporting) {
		return this;
	}

	public AdsenseDataTap setTimeOut(int timeoutMilliseconds) {
		return this;
	}

	public AdsenseDataTap setMetrics(List<String> metrics) {
		_metrics = metrics;
		return this;
	}

	public AdsenseDataTap setDimensions(List<String> dimensions) {
		_dimensions = dimensions;
		return this;
	}

	public AdsenseDataTap setSort(List<String> sort) {
		return this;
	}

	public AdsenseDataTap setFilters(List<String> filters) {
		return this;
	}

	public AdsenseDataTap setCurrency(String currency) {
		return this;
	}

	public AdsenseDataTap setLocale(String locale) {
		return this;
	}

	/** Replaces the result with the rows of the date range. */
	public AdsenseDataTap execute() throws Exception {
		_result = GADataTap.LocalTable.read("adsense", _publisherId, "DATE", resolveDate(_startDate),
				resolveDate(_endDate), columns(_dimensions, _metrics));
		return this;
	}

	public Connection toInMemTable() throws Exception {
		return _result.toInMemTable("ADSENSE");
	}

	public int getFetchedRowsCount() {
		return _result == null ? 0 : _result.rows.size();
	}

	public HashMap<String, String> getColumnDatatypes() {
		return _result == null ? new HashMap<String, String>() : _result.columnDatatypes();
	}

	/** Dimensions then metrics, names trimmed. */
	static List<String> columns(List<String> dimensions, List<String> metrics) {
		List<String> columns = new ArrayList<String>();
		for (List<String> names : Arrays.asList(dimensions, metrics)) {
			if (names != null) {
				for (String n : names) {
					columns.addAll(GADataTap.LocalTable.splitNames(n));
				}
			}
		}
		return columns;
	}

	private static final Pattern RELATIVE = Pattern.compile(
			"today(-([0-9]+)d)?|startOfMonth(-([0-9]+)([dm]))?|startOfYear|latest(-([0-9]{2})-([0-9]{2}))?|latest-latest-([0-9]{2})");

	/**
	 * yyyy-MM-dd, or AdSense's relative dates: today, today-Nd, startOfMonth, startOfMonth-N(d|m),
	 * startOfYear, latest (today), latest-MM-dd (the latest such day not after today), latest-latest-dd
	 * (the latest such day of a month not after today).
	 */
	static LocalDate resolveDate(String text) {
		if (text == null) {
			throw new IllegalArgumentException("date range bound is not set");
		}
		Matcher m = RELATIVE.matcher(text.trim());
		if (!m.matches()) {
			return GADataTap.LocalTable.parseDate(text);
		}
		LocalDate today = LocalDate.now();
		String t = m.group();
		if (t.startsWith("today")) {
			return m.group(2) == null ? today : today.minusDays(Integer.parseInt(m.group(2)));
		}
		if (t.startsWith("startOfMonth")) {
			LocalDate som = today.withDayOfMonth(1);
			if (m.group(4) == null) {
				return som;
			}
			int n = Integer.parseInt(m.group(4));
			return "d".equals(m.group(5)) ? som.minusDays(n) : som.minusMonths(n);
		}
		if (t.equals("startOfYear")) {
			return today.withDayOfYear(1);
		}
		if (t.startsWith("latest-latest-")) {
			int day = Integer.parseInt(m.group(9));
			LocalDate d = today.withDayOfMonth(1);
			for (int i = 0; i < 3 && (day > d.dayOfMonth().getMaximumValue() || d.withDayOfMonth(day).isAfter(today)); i++) {
				d = d.minusMonths(1);
			}
			return d.withDayOfMonth(day);
		}
		if (m.group(6) != null) {
			int month = Integer.parseInt(m.group(7));
			int day = Integer.parseInt(m.group(8));
			LocalDate d = new LocalDate(today.getYear(), month, 1);
			for (int i = 0; i < 8 && (day > d.dayOfMonth().getMaximumValue() || d.withDayOfMonth(day).isAfter(today)); i++) {
				d = d.minusYears(1);
			}
			return d.withDayOfMonth(day);
		}
		return today;
	}
}
