// Stand-in for the AdWords report download: writes the report from the account's local CSV file instead of the service.
package tenx.common.plumblets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adwords/<clientCustomerId>.csv}, keeps the rows of
 * the AWQL's DURING range (column {@code Date}) with the AWQL's selected columns, and writes them with
 * a column header to the given path in the given format (CSV, CSVFOREXCEL, TSV, XML, GZIPPED_CSV,
 * GZIPPED_XML). The AWQL's WHERE, timeout and credentials are accepted and not applied.
 */
public class AdWordsDataTap {
	private static final Pattern AWQL = Pattern.compile(
			"\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)(?:\\s+WHERE\\s+(.+?))?\\s+DURING\\s+([^,\\s]+)\\s*,\\s*(\\S+)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private String _clientCustomerId;
	private String _awql;
	private String _format;
	private String _fullPath;
	private String _downloadedPath;

	public AdWordsDataTap(String appName) {
	}

	public AdWordsDataTap newQuery() {
		_clientCustomerId = null;
		_awql = null;
		_format = null;
		_fullPath = null;
		_downloadedPath = null;
		return this;
	}

	public AdWordsDataTap setConnectionInfo(String clientId, String clientSecret, String clientCustomerId,
			String refreshToken, String developerToken) {
		_clientCustomerId = clientCustomerId;
		return this;
	}

	public AdWordsDataTap setAWQLQuery(String awql) {
		_awql = awql;
		return this;
	}

	public AdWordsDataTap setReportDownloadFormat(String format) {
		_format = format;
		return this;
	}

	public AdWordsDataTap setReportDownloadFullPath(String fullPath) {
		_fullPath = fullPath;
		return this;
	}

	public AdWordsDataTap setTimeOut(int timeoutMilliseconds) {
		return this;
	}

	public AdWordsDataTap execute() throws Exception {
		Matcher m = AWQL.matcher(_awql == null ? "" : _awql);
		if (!m.matches()) {
			throw new IllegalArgumentException("not an AWQL report query (SELECT ... FROM ... DURING start,end): " + _awql);
		}
		LocalTable table = LocalTable.read("adwords", _clientCustomerId, "Date", LocalTable.parseDate(m.group(4)),
				LocalTable.parseDate(m.group(5)), LocalTable.splitNames(m.group(1)));
		String format = _format == null ? "" : _format;
		File file = new File(_fullPath);
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream out = format.startsWith("GZIPPED_") ? new GZIPOutputStream(new FileOutputStream(file))
				: new FileOutputStream(file)) {
			switch (format) {
			case "CSV":
			case "CSVFOREXCEL":
			case "GZIPPED_CSV":
			case "TSV":
				Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
				// Only the column-name row and the data rows are written; AdWords itself also
				// writes a report-name and date-range line first and a Total line last, unless the
				// download is told to skip them.
				CSVPrinter printer = new CSVPrinter(w, "TSV".equals(format) ? CSVFormat.TDF : CSVFormat.RFC4180);
				printer.printRecord(table._columns);
				for (String[] row : table._rows) {
					printer.printRecord((Object[]) row);
				}
				printer.flush();
				break;
			case "XML":
			case "GZIPPED_XML":
				XMLStreamWriter x = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
				x.writeStartDocument("UTF-8", "1.0");
				// The XML here holds only the columns and the rows, and each column has just a
				// name attribute; an AdWords XML report also has report-name and date-range
				// elements, and its columns carry display names.
				x.writeStartElement("report");
				x.writeStartElement("table");
				x.writeStartElement("columns");
				for (String c : table._columns) {
					x.writeEmptyElement("column");
					x.writeAttribute("name", c);
				}
				x.writeEndElement();
				for (String[] row : table._rows) {
					x.writeEmptyElement("row");
					for (int i = 0; i < row.length; i++) {
						x.writeAttribute(table._columns.get(i), row[i]);
					}
				}
				x.writeEndElement();
				x.writeEndElement();
				x.writeEndDocument();
				x.flush();
				break;
			}
		}
		_downloadedPath = file.getPath();
		return this;
	}

	public String getDownloadedReportFullPath() {
		return _downloadedPath;
	}
}
