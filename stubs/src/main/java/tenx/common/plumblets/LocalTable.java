// Stand-in for the services of this package: the local data folder, the tables read from it and the parts the stand-ins share.
package tenx.common.plumblets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.config.AppConfig;

/**
 * The rows of one local service file, kept by date range and projected on the requested columns;
 * with the local data folder's files, the TEXT tables and the base classes the stand-ins of this
 * package share.
 */
final class LocalTable {
	static final String FOLDER_SETTING = "common.plumblets.local.data.folder";

	final List<String> _columns;
	final String _dateColumn;
	final List<String[]> _rows = new ArrayList<String[]>();
	final Set<String> _metrics = new HashSet<String>();

	private LocalTable(List<String> columns, String dateColumn) {
		_columns = columns;
		_dateColumn = dateColumn;
	}

	/** "a, b,c" gives [a, b, c]; null or blank gives an empty list. */
	static List<String> splitNames(String names) {
		List<String> out = new ArrayList<String>();
		if (names != null) {
			for (String n : names.split(",")) {
				if (!n.trim().isEmpty()) {
					out.add(n.trim());
				}
			}
		}
		return out;
	}

	/** yyyy-MM-dd or yyyyMMdd. */
	static LocalDate parseDate(String text) {
		if (text == null) {
			throw new IllegalArgumentException("date range bound is not set");
		}
		String t = text.trim();
		if (t.matches("[0-9]{8}")) {
			return LocalDate.parse(t, DateTimeFormat.forPattern("yyyyMMdd"));
		}
		if (t.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
			return LocalDate.parse(t, DateTimeFormat.forPattern("yyyy-MM-dd"));
		}
		throw new IllegalArgumentException("'" + text + "' is not a date (yyyy-MM-dd or yyyyMMdd)");
	}

	static File localFile(String service, String account, String extension) {
		String folder = AppConfig.getString(FOLDER_SETTING);
		if (folder == null || folder.isEmpty()) {
			throw new IllegalStateException("setting " + FOLDER_SETTING + " is not set");
		}
		return new File(new File(folder, service), account + extension);
	}

	/** The local data folder, for the stand-ins that answer JSON or sheets. */
	static File folder() {
		String folder = AppConfig.getString(FOLDER_SETTING);
		if (folder == null) throw new IllegalStateException("The setting " + FOLDER_SETTING + " is missing!");
		return new File(folder);
	}

	/** {@code <folder>/<service>/<name>}, which must exist. */
	static File dataFile(String service, String name) throws FileNotFoundException {
		File f = new File(new File(folder(), service), name);
		if (!f.isFile()) throw new FileNotFoundException("no local data file " + f.getPath());
		return f;
	}

	/**
	 * Reads {@code <folder>/<service>/<account>.csv} and keeps the rows whose date column lies in
	 * [from, to]. With no requested columns, all columns of the file are kept.
	 */
	static LocalTable read(String service, String account, String dateColumn, LocalDate from, LocalDate to,
			List<String> requested) throws Exception {
		if (from.isAfter(to)) {
			throw new IllegalArgumentException("start date " + from + " is after end date " + to);
		}
		File file = localFile(service, account, ".csv");
		if (!file.isFile()) {
			throw new FileNotFoundException("no local " + service + " data for account '" + account + "': "
					+ file.getAbsolutePath() + " does not exist");
		}
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			List<CSVRecord> records = CSVFormat.RFC4180.builder().setIgnoreEmptyLines(true).build().parse(in)
					.getRecords();
			if (records.isEmpty()) {
				throw new IllegalArgumentException(file.getAbsolutePath() + " has no header row");
			}
			List<String> header = new ArrayList<String>();
			for (String h : records.get(0)) {
				header.add(h.trim());
			}
			int dateIndex = indexOf(header, dateColumn, file);
			List<String> columns = requested == null || requested.isEmpty() ? header : requested;
			int[] indexes = new int[columns.size()];
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = indexOf(header, columns.get(i), file);
			}
			LocalTable table = new LocalTable(new ArrayList<String>(columns),
					columns.contains(header.get(dateIndex)) ? header.get(dateIndex) : null);
			for (CSVRecord r : records.subList(1, records.size())) {
				LocalDate day = parseDate(r.get(dateIndex));
				if (day.isBefore(from) || day.isAfter(to)) {
					continue;
				}
				String[] row = new String[indexes.length];
				for (int i = 0; i < indexes.length; i++) {
					row[i] = indexes[i] < r.size() ? r.get(indexes[i]) : "";
				}
				table._rows.add(row);
			}
			return table;
		}
	}

	private static int indexOf(List<String> header, String column, File file) {
		int i = header.indexOf(column);
		if (i < 0) {
			for (int j = 0; j < header.size() && i < 0; j++) {
				if (header.get(j).equalsIgnoreCase(column)) {
					i = j;
				}
			}
		}
		if (i < 0) {
			throw new IllegalArgumentException(
					"column '" + column + "' is not in " + file.getAbsolutePath() + " (it has " + header + ")");
		}
		return i;
	}

	/** A metric column is INTEGER or REAL where every non-empty value is such a number; other columns are TEXT. */
	HashMap<String, String> columnDatatypes() {
		HashMap<String, String> types = new LinkedHashMap<String, String>();
		for (int i = 0; i < _columns.size(); i++) {
			String type = _columns.get(i).equals(_dateColumn) || !_metrics.contains(_columns.get(i)) ? "TEXT" : null;
			for (int r = 0; r < _rows.size() && !"TEXT".equals(type); r++) {
				String v = _rows.get(r)[i].trim();
				if (v.isEmpty()) {
					continue;
				}
				if (v.matches("-?[0-9]{1,18}")) {
					type = type == null ? "INTEGER" : type;
				} else if (v.matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")) {
					type = "REAL";
				} else {
					type = "TEXT";
				}
			}
			types.put(_columns.get(i), type == null ? "TEXT" : type);
		}
		return types;
	}

	/** A new in-memory SQLite database with one table holding the rows. */
	Connection toInMemTable(String tableName) throws Exception {
		HashMap<String, String> types = columnDatatypes();
		Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES (");
		for (int i = 0; i < _columns.size(); i++) {
			create.append(i == 0 ? "" : ", ").append('"').append(_columns.get(i).replace("\"", "\"\"")).append("\" ")
					.append(types.get(_columns.get(i)));
			insert.append(i == 0 ? "?" : ", ?");
		}
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(create.append(")").toString());
		}
		conn.setAutoCommit(false);
		try (PreparedStatement ps = conn.prepareStatement(insert.append(")").toString())) {
			for (String[] row : _rows) {
				for (int i = 0; i < row.length; i++) {
					String type = types.get(_columns.get(i));
					String v = row[i].trim();
					if ("TEXT".equals(type)) {
						ps.setString(i + 1, row[i]);
					} else if (v.isEmpty()) {
						ps.setObject(i + 1, null);
					} else if ("INTEGER".equals(type)) {
						ps.setLong(i + 1, Long.parseLong(v));
					} else {
						ps.setDouble(i + 1, Double.parseDouble(v));
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
		}
		conn.commit();
		conn.setAutoCommit(true);
		return conn;
	}

	/**
	 * Creates the table (name as written into the SQL) with the given TEXT columns in conn and inserts
	 * the rows, a missing cell as {@code missing}; gives conn back.
	 */
	static Connection textTable(Connection conn, String table, List<String> names, Iterable<? extends Iterable<String>> rows,
			String missing) throws SQLException {
		StringJoiner cols = new StringJoiner(",");
		StringJoiner marks = new StringJoiner(",");
		for (String n : names) {
			cols.add("\"" + n.replace("\"", "\"\"") + "\" TEXT");
			marks.add("?");
		}
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE " + table + " (" + cols + ")");
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (Iterable<String> row : rows) {
				Iterator<String> cells = row.iterator();
				for (int i = 1; i <= names.size(); i++) ps.setString(i, cells.hasNext() ? cells.next() : missing);
				ps.addBatch();
			}
			ps.executeBatch();
		}
		return conn;
	}

	/** What the stand-ins that answer JSON text share: the answers of the last request. */
	abstract static class Answers {
		static final ObjectMapper MAPPER = new ObjectMapper();
		List<String> _results = new ArrayList<String>();

		Answers(String appName) {
		}

		public List<String> getResults() {
			return _results;
		}
	}

	/** What the stand-ins that take an HTTP request share: its end point and query parameters (method and headers are not kept). */
	abstract static class Request<T extends Request<T>> extends Answers {
		String _endPoint;
		Map<String, String> _queryParams = new HashMap<String, String>();

		Request(String appName) {
			super(appName);
		}

		public T newRequest() {
			_endPoint = null;
			_queryParams = new HashMap<String, String>();
			_results = new ArrayList<String>();
			return self();
		}

		@SuppressWarnings("unchecked")
		final T self() {
			return (T) this;
		}

		public T setEndPoint(String endPoint) { _endPoint = endPoint; return self(); }
		public T setHttpMethod(String httpMethod) { return self(); }
		public T setHeaders(Map<String, String> headers) { return self(); }
		public T putQueryParams(Map<String, String> queryParams) { _queryParams.putAll(queryParams); return self(); }
	}

	/**
	 * The query of the AdSense and Ad Exchange Seller stand-ins, which differ only in their folder and
	 * table: {@code <folder>/<service>/<publisherID>.csv}, rows of the date range (column {@code DATE}),
	 * the requested dimensions then metrics (all columns when none are named), at most maxResults rows
	 * when it is above 0.
	 */
	abstract static class PublisherReport<T extends PublisherReport<T>> {
		private static final Pattern RELATIVE = Pattern.compile(
				"today(-([0-9]+)d)?|startOfMonth(-([0-9]+)([dm]))?|startOfYear|latest(-([0-9]{2})-([0-9]{2}))?|latest-latest-([0-9]{2})");

		private final String _service;
		private final String _table;
		private String _publisherId;
		private String _startDate;
		private String _endDate;
		private List<String> _metrics;
		private List<String> _dimensions;
		private int _maxResults;
		LocalTable _result;

		PublisherReport(String service, String table) {
			_service = service;
			_table = table;
		}

		@SuppressWarnings("unchecked")
		final T self() {
			return (T) this;
		}

		public T newQuery() {
			_publisherId = null;
			_startDate = null;
			_endDate = null;
			_metrics = null;
			_dimensions = null;
			_maxResults = 0;
			_result = null;
			return self();
		}

		public T setConnectionInfo(String publisherId, String clientId, String clientSecret, String accessToken, String refreshToken) { _publisherId = publisherId; return self(); }
		public T startAt(String startDate) { _startDate = startDate; return self(); }
		public T endAt(String endDate) { _endDate = endDate; return self(); }
		public T setApplicationName(String applicationName) { return self(); }
		public T setTimeOut(int timeoutMilliseconds) { return self(); }
		public T setMetrics(List<String> metrics) { _metrics = metrics; return self(); }
		public T setDimensions(List<String> dimensions) { _dimensions = dimensions; return self(); }
		public T setSort(List<String> sort) { return self(); }
		public T setFilters(List<String> filters) { return self(); }
		public T setLocale(String locale) { return self(); }
		public T setMaxResults(int maxResults) { _maxResults = maxResults; return self(); }

		/** Replaces the result with the rows of the date range, the first maxResults of them when it is above 0. */
		public T execute() throws Exception {
			_result = read(_service, _publisherId, "DATE", resolveDate(_startDate), resolveDate(_endDate),
					columns(_dimensions, _metrics));
			_result._metrics.addAll(columns(null, _metrics));
			if (_maxResults > 0 && _result._rows.size() > _maxResults) {
				_result._rows.subList(_maxResults, _result._rows.size()).clear();
			}
			return self();
		}

		public Connection toInMemTable() throws Exception {
			return _result.toInMemTable(_table);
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
						columns.addAll(splitNames(n));
					}
				}
			}
			return columns;
		}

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
				return parseDate(text);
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
}
