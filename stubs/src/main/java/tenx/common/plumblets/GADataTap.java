// Stand-in for Google Analytics Core Reporting: reads the view's rows from a local CSV file instead of the service.
package tenx.common.plumblets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import tenx.common.utils.config.AppConfig;

/**
 * Reads {@code <common.plumblets.local.data.folder>/ga/<profileID>.csv}. Each {@link #execute()} adds
 * the rows of the current date range (column {@code ga:date}, {@code yyyy-MM-dd} or {@code yyyyMMdd})
 * with the requested dimensions then metrics. Sort, filters, segments, sampling, paging, timeout and
 * credentials are accepted and not applied. The in-memory table is named {@code GA}.
 */
public class GADataTap {
	private final String _appName;
	private String _profileId;
	private String _startDate;
	private String _endDate;
	private String _metrics;
	private String _dimensions;
	private LocalTable _result;

	public GADataTap(String appName) {
		_appName = appName;
	}

	public GADataTap newQuery() {
		_profileId = null;
		_startDate = null;
		_endDate = null;
		_metrics = null;
		_dimensions = null;
		_result = null;
		return this;
	}

	public GADataTap setConnectionInfo(String profileId, String clientId, String clientSecret, String accessToken,
			String refreshToken) {
		_profileId = profileId;
		return this;
	}

	public GADataTap setConnectionInfo(String profileId, String serviceEmail, String keyFilePath) {
		_profileId = profileId;
		return this;
	}

	public GADataTap startAt(String startDate) {
		_startDate = startDate;
		return this;
	}

	public GADataTap endAt(String endDate) {
		_endDate = endDate;
		return this;
	}

	public GADataTap setMetrics(String metrics) {
		_metrics = metrics;
		return this;
	}

	public GADataTap setDimensions(String dimensions) {
		_dimensions = dimensions;
		return this;
	}

	public GADataTap setApplicationName(String applicationName) {
		return this;
	}

	public GADataTap setSort(String sort) {
		return this;
	}

	public GADataTap setFilters(String filters) {
		return this;
	}

	public GADataTap setSegments(String segments) {
		return this;
	}

	public GADataTap setMaxResults(int maxResults) {
		return this;
	}

	public GADataTap setSamplingLevel(String samplingLevel) {
		return this;
	}

	public GADataTap setTimeOut(int timeoutMilliseconds) {
		return this;
	}

	/** Adds the rows of the current date range to the result. */
	public GADataTap execute() throws Exception {
		List<String> columns = new ArrayList<String>();
		columns.addAll(LocalTable.splitNames(_dimensions));
		columns.addAll(LocalTable.splitNames(_metrics));
		LocalTable range = LocalTable.read("ga", _profileId, "ga:date", LocalTable.parseDate(_startDate),
				LocalTable.parseDate(_endDate), columns);
		if (_result == null) {
			_result = range;
		} else {
			_result.rows.addAll(range.rows);
		}
		return this;
	}

	public int getFetchedRowsCount() {
		return _result == null ? 0 : _result.rows.size();
	}

	public Connection toInMemTable() throws Exception {
		return result().toInMemTable("GA");
	}

	public HashMap<String, String> getColumnDatatypes() {
		return _result == null ? new HashMap<String, String>() : _result.columnDatatypes();
	}

	private LocalTable result() {
		if (_result == null) {
			throw new IllegalStateException("execute() was not called");
		}
		return _result;
	}

	/**
	 * The rows of one local service file, kept by date range and projected on the requested
	 * columns; shared by the local service stand-ins of this package.
	 */
	static final class LocalTable {
		static final String FOLDER_SETTING = "common.plumblets.local.data.folder";

		final List<String> columns;
		final String dateColumn;
		final List<String[]> rows = new ArrayList<String[]>();

		private LocalTable(List<String> columns, String dateColumn) {
			this.columns = columns;
			this.dateColumn = dateColumn;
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
					table.rows.add(row);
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

		/** INTEGER or REAL where every non-empty value of the column is such a number, else TEXT. */
		HashMap<String, String> columnDatatypes() {
			HashMap<String, String> types = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.size(); i++) {
				String type = columns.get(i).equals(dateColumn) ? "TEXT" : null;
				for (int r = 0; r < rows.size() && !"TEXT".equals(type); r++) {
					String v = rows.get(r)[i].trim();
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
				types.put(columns.get(i), type == null ? "TEXT" : type);
			}
			return types;
		}

		/** A new in-memory SQLite database with one table holding the rows. */
		Connection toInMemTable(String tableName) throws Exception {
			HashMap<String, String> types = columnDatatypes();
			Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
			StringBuilder create = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
			StringBuilder insert = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES (");
			for (int i = 0; i < columns.size(); i++) {
				create.append(i == 0 ? "" : ", ").append('"').append(columns.get(i).replace("\"", "\"\"")).append("\" ")
						.append(types.get(columns.get(i)));
				insert.append(i == 0 ? "?" : ", ?");
			}
			try (Statement st = conn.createStatement()) {
				st.executeUpdate(create.append(")").toString());
			}
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(insert.append(")").toString())) {
				for (String[] row : rows) {
					for (int i = 0; i < row.length; i++) {
						String type = types.get(columns.get(i));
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
	}
}
