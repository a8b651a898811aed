// Stand-in for the Google Sheets API: reads the sheet from a CSV file in the local data folder into the in-memory table GS.
package tenx.common.plumblets;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads {@code <common.plumblets.local.data.folder>/googlesheets/<spreadsheetId>/<sheetName>.csv}
 * (no header of its own: row 1 of the file is row 1 of the sheet). The A1 range ("A1:C4", "B:D",
 * "" for the whole sheet) is cut out, turned for majorDimension COLUMNS, the top rows to ignore are
 * dropped, and the next row names the columns (a blank or repeated name becomes
 * {@code column_<n>}). The rows under it are the fetched rows; {@link #toInMemTable()} loads them
 * into the in-memory SQLite table {@code GS} with TEXT columns. Credentials, render options and the
 * timeout are accepted and not used.
 */
public class GoogleSheetsDataTap {

	private static final Pattern CELL = Pattern.compile("([A-Za-z]*)([0-9]*)");
	private String _spreadsheetId;
	private String _sheetName;
	private String _range = "";
	private String _majorDimension = "";
	private int _ignoreTopRows;
	private List<String> _header;
	private List<List<String>> _rows;

	public GoogleSheetsDataTap(String appName) {
	}

	public void setConnectionInfo(String spreadsheetId, String clientId, String clientSecret, String accessToken, String refreshToken) { _spreadsheetId = spreadsheetId; }
	public void setApplicationName(String applicationName) { }
	public void setSheetName(String sheetName) { _sheetName = sheetName; }
	public void setRange(String range) { _range = range == null ? "" : range; }
	public void setMajorDimension(String majorDimension) { _majorDimension = majorDimension == null ? "" : majorDimension; }
	public void setValueRenderOption(String valueRenderOption) { }
	public void setDateTimeRenderOption(String dateTimeRenderOption) { }
	public void setIgnoreTopRows(int ignoreTopRows) { _ignoreTopRows = ignoreTopRows; }
	public void setTimeOutInMilliseconds(int timeout) { }

	public void execute() throws Exception {
		List<List<String>> sheet = new ArrayList<List<String>>();
		File f = LocalTable.dataFile("googlesheets", _spreadsheetId + File.separator + _sheetName + ".csv");
		try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			for (CSVRecord r : CSVFormat.DEFAULT.parse(in)) sheet.add(r.toList());
		}

		// range bounds, 0-based and inclusive; a missing part means the sheet's edge
		int r1 = 0, r2 = Integer.MAX_VALUE, c1 = 0, c2 = Integer.MAX_VALUE;
		if (!_range.isEmpty()) {
			String[] ends = _range.split(":", -1);
			Matcher a = CELL.matcher(ends[0]);
			Matcher b = CELL.matcher(ends[1]);
			a.matches();
			b.matches();
			if (!a.group(1).isEmpty()) c1 = column(a.group(1));
			if (!a.group(2).isEmpty()) r1 = Integer.parseInt(a.group(2)) - 1;
			if (!b.group(1).isEmpty()) c2 = column(b.group(1));
			if (!b.group(2).isEmpty()) r2 = Integer.parseInt(b.group(2)) - 1;
		}
		int width = 0;
		for (List<String> row : sheet) width = Math.max(width, row.size());
		List<List<String>> cut = new ArrayList<List<String>>();
		for (int r = r1; r <= Math.min(r2, sheet.size() - 1); r++) {
			List<String> row = new ArrayList<String>();
			for (int c = c1; c <= Math.min(c2, width - 1); c++) row.add(c < sheet.get(r).size() ? sheet.get(r).get(c) : "");
			cut.add(row);
		}
		if ("COLUMNS".equals(_majorDimension)) {
			List<List<String>> turned = new ArrayList<List<String>>();
			for (int c = 0; !cut.isEmpty() && c < cut.get(0).size(); c++) {
				List<String> col = new ArrayList<String>();
				for (List<String> row : cut) col.add(row.get(c));
				turned.add(col);
			}
			cut = turned;
		}

		_header = new ArrayList<String>();
		_rows = new ArrayList<List<String>>();
		if (cut.size() > _ignoreTopRows) {
			Set<String> seen = new HashSet<String>();
			List<String> names = cut.get(_ignoreTopRows);
			for (int i = 0; i < names.size(); i++) {
				String n = names.get(i).trim();
				if (n.isEmpty() || !seen.add(n.toLowerCase())) n = "column_" + (i + 1);
				_header.add(n);
			}
			_rows.addAll(cut.subList(_ignoreTopRows + 1, cut.size()));
		}
	}

	public int getFetchedRowsCount() {
		return _rows == null ? 0 : _rows.size();
	}

	public Connection toInMemTable() throws Exception {
		if (_rows == null) throw new IllegalStateException("Please call execute() successfully before calling this method!");
		if (_header.isEmpty()) throw new IllegalStateException("The range of sheet " + _sheetName + " holds no header row!");
		return LocalTable.textTable(DriverManager.getConnection("jdbc:sqlite::memory:"), "GS", _header, _rows, "");
	}

	private static int column(String letters) {
		int n = 0;
		for (char ch : letters.toUpperCase().toCharArray()) n = n * 26 + (ch - 'A' + 1);
		return n - 1;
	}
}
