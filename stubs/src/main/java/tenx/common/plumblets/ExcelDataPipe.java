// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tenx.common.utils.logs.Tracer;

/**
 * Writes result sets into sheets of an Excel workbook (.xlsx, Apache POI). A file starts from its template (read,
 * never changed); saveWorkBook writes it to the qualified file name. After close(), the next writeData on the same
 * file reopens the saved output, so several actions can write one file.
 */
public class ExcelDataPipe {
	private static final String CLASS_NAME = "ExcelDataPipe";
	private Tracer _t;
	private String _template;
	private String _qualifiedFileName;
	private Workbook _workbook;
	private boolean _saved;
	private CellStyle _dateStyle;
	private CellStyle _timestampStyle;

	public ExcelDataPipe(String appName) {
		_t = new Tracer(appName, CLASS_NAME);
	}

	/**
	 * Starts a new file: an open workbook is dropped unsaved.
	 */
	public ExcelDataPipe newFile() throws Exception {
		close();
		_template = null;
		_qualifiedFileName = null;
		_saved = false;
		return this;
	}

	public ExcelDataPipe setTemplate(String template) {
		_template = template;
		return this;
	}

	public ExcelDataPipe setQualifiedFileName(String fileName) {
		_qualifiedFileName = fileName;
		return this;
	}

	/**
	 * Writes every row of rs to the sheet (made when missing). With append and a sheet that has rows, the rows go
	 * below the last one; otherwise the sheet is cleared and gets a header of the column labels first.
	 */
	public ExcelDataPipe writeData(String sheetName, ResultSet rs, boolean appendIfSheetExists) throws Exception {
		final String my_name = "writeData";
		open();
		Sheet sheet = _workbook.getSheet(sheetName);
		if (sheet == null)
			sheet = _workbook.createSheet(sheetName);
		boolean hasRows = sheet.getPhysicalNumberOfRows() > 0;
		if (hasRows && !appendIfSheetExists) {
			for (int i = sheet.getLastRowNum(); i >= 0; i--) {
				Row row = sheet.getRow(i);
				if (row != null)
					sheet.removeRow(row);
			}
			hasRows = false;
		}
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount();
		int rowIndex = hasRows ? sheet.getLastRowNum() + 1 : 0;
		if (!hasRows) {
			Row header = sheet.createRow(rowIndex++);
			for (int c = 1; c <= columns; c++)
				header.createCell(c - 1).setCellValue(md.getColumnLabel(c));
		}
		int written = 0;
		while (rs.next()) {
			Row row = sheet.createRow(rowIndex++);
			for (int c = 1; c <= columns; c++)
				setCell(row, c - 1, rs, c, md.getColumnType(c));
			written++;
		}
		_t.info(my_name, written + " rows written to sheet " + sheetName + " of " + _qualifiedFileName);
		return this;
	}

	private void setCell(Row row, int index, ResultSet rs, int column, int type) throws Exception {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			double d = rs.getDouble(column);
			if (!rs.wasNull())
				row.createCell(index).setCellValue(d);
			break;
		case Types.DATE:
			java.sql.Date date = rs.getDate(column);
			if (date != null) {
				Cell cell = row.createCell(index);
				cell.setCellValue(date);
				cell.setCellStyle(style(false));
			}
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			java.sql.Timestamp ts = rs.getTimestamp(column);
			if (ts != null) {
				Cell cell = row.createCell(index);
				cell.setCellValue(ts);
				cell.setCellStyle(style(true));
			}
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			boolean b = rs.getBoolean(column);
			if (!rs.wasNull())
				row.createCell(index).setCellValue(b);
			break;
		default:
			String s = rs.getString(column);
			if (s != null)
				row.createCell(index).setCellValue(s);
		}
	}

	private CellStyle style(boolean timestamp) {
		if (timestamp && _timestampStyle == null) {
			_timestampStyle = _workbook.createCellStyle();
			_timestampStyle.setDataFormat(_workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		}
		if (!timestamp && _dateStyle == null) {
			_dateStyle = _workbook.createCellStyle();
			_dateStyle.setDataFormat(_workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		}
		return timestamp ? _timestampStyle : _dateStyle;
	}

	/**
	 * Opens the saved output when this file was saved before, else the template (a new workbook without one).
	 */
	private void open() throws Exception {
		if (_workbook != null)
			return;
		if (_qualifiedFileName == null || _qualifiedFileName.isEmpty())
			throw new IllegalStateException("The qualified file name was not set!");
		String source = _saved && new File(_qualifiedFileName).isFile() ? _qualifiedFileName : _template;
		if (source == null || source.isEmpty()) {
			_workbook = new XSSFWorkbook();
		} else {
			try (InputStream in = new FileInputStream(source)) {
				_workbook = WorkbookFactory.create(in);
			}
		}
		_dateStyle = null;
		_timestampStyle = null;
	}

	public ExcelDataPipe saveWorkBook() throws Exception {
		open();
		try (OutputStream out = new FileOutputStream(_qualifiedFileName)) {
			_workbook.write(out);
		}
		_saved = true;
		return this;
	}

	public void close() throws Exception {
		if (_workbook != null) {
			_workbook.close();
			_workbook = null;
		}
	}
}
