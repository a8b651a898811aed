// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads or writes one CSV file with commons-csv. Read: existingFile(f).inReadMode(), a format,
 * options, open(), then getHeaders() and toInMemTable(..), which copies the rows into the table
 * CSV of an in-memory SQLite database. Write: newOrExistingFile(f).inWriteMode(append), a format,
 * withHeader(..), open(), then writeRecord(..)/writeRecords(..). close() ends either.
 */
public class CsvDataPipe
{
	/** The table toInMemTable fills. */
	public static final String IN_MEM_TABLE = "CSV";
	private static final int BATCH_SIZE = 1000;

	private String _filePath;
	private boolean _readMode = true;
	private boolean _append = false;
	private CSVFormat _format = CSVFormat.DEFAULT;
	private Boolean _ignoreEmptyLines = null;
	private boolean _firstRecordAsHeader = false;
	private ResultSetMetaData _headerMetaData = null;
	private CSVParser _parser = null;
	private CSVPrinter _printer = null;
	private List<String> _headers = new ArrayList<String>();

	public CsvDataPipe(String appName)
	{
	}

	/** Starts on a file that has to exist; closes what the pipe had open. */
	public CsvDataPipe existingFile(String filePath) throws IOException
	{
		if (filePath == null || !new File(filePath).isFile())
		{
			throw new FileNotFoundException("CSV file '" + filePath + "' does not exist!");
		}
		return startFile(filePath);
	}

	/** Starts on a file that may or may not exist; closes what the pipe had open. */
	public CsvDataPipe newOrExistingFile(String filePath) throws IOException
	{
		if (filePath == null || filePath.isEmpty())
		{
			throw new IllegalArgumentException("CSV file path can not be empty!");
		}
		return startFile(filePath);
	}

	private CsvDataPipe startFile(String filePath) throws IOException
	{
		close();
		_filePath = filePath;
		_readMode = true;
		_append = false;
		_format = CSVFormat.DEFAULT;
		_ignoreEmptyLines = null;
		_firstRecordAsHeader = false;
		_headerMetaData = null;
		_headers = new ArrayList<String>();
		return this;
	}

	public CsvDataPipe inReadMode()
	{
		_readMode = true;
		return this;
	}

	public CsvDataPipe inWriteMode(boolean append)
	{
		_readMode = false;
		_append = append;
		return this;
	}

	public CsvDataPipe setCsvFormatToEXCEL()
	{
		_format = CSVFormat.EXCEL;
		return this;
	}

	public CsvDataPipe setCsvFormatToMYSQL()
	{
		_format = CSVFormat.MYSQL;
		return this;
	}

	public CsvDataPipe setCsvFormatToTDF()
	{
		_format = CSVFormat.TDF;
		return this;
	}

	public CsvDataPipe setCsvFormatToRFC4180()
	{
		_format = CSVFormat.RFC4180;
		return this;
	}

	public CsvDataPipe withIgnoreEmptyLines()
	{
		return withIgnoreEmptyLines(true);
	}

	public CsvDataPipe withIgnoreEmptyLines(boolean ignoreEmptyLines)
	{
		_ignoreEmptyLines = ignoreEmptyLines;
		return this;
	}

	/** Read mode: the first record names the columns. */
	public CsvDataPipe withFirstRecordAsHeader()
	{
		_firstRecordAsHeader = true;
		return this;
	}

	/** Write mode: the header line is made of the column labels. */
	public CsvDataPipe withHeader(ResultSetMetaData metaData)
	{
		_headerMetaData = metaData;
		return this;
	}

	/**
	 * Read mode opens the parser (and reads the header); write mode opens the printer, which writes
	 * the header unless it appends to a file that already has content.
	 */
	public CsvDataPipe open() throws IOException, SQLException
	{
		if (_filePath == null)
		{
			throw new IllegalStateException("No CSV file was given to the pipe!");
		}
		close();
		CSVFormat.Builder builder = _format.builder();
		if (_ignoreEmptyLines != null)
		{
			builder.setIgnoreEmptyLines(_ignoreEmptyLines);
		}
		if (_readMode)
		{
			if (_firstRecordAsHeader)
			{
				builder.setHeader().setSkipHeaderRecord(true);
			}
			Reader reader = Files.newBufferedReader(new File(_filePath).toPath(), StandardCharsets.UTF_8);
			_parser = new CSVParser(reader, builder.build());
			_headers = new ArrayList<String>(_parser.getHeaderNames());
		}
		else
		{
			File file = new File(_filePath);
			if (_headerMetaData != null)
			{
				builder.setHeader(_headerMetaData);
				_headers = new ArrayList<String>();
				for (int i = 1; i <= _headerMetaData.getColumnCount(); i++)
				{
					_headers.add(_headerMetaData.getColumnLabel(i));
				}
				if (_append && file.length() > 0)
				{
					builder.setSkipHeaderRecord(true);
				}
			}
			Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, _append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
			_printer = new CSVPrinter(writer, builder.build());
		}
		return this;
	}

	/** The column names of the opened file (read) or of the header (write), in file order. */
	public List<String> getHeaders()
	{
		return new ArrayList<String>(_headers);
	}

	/**
	 * Copies the rows of the opened file into table CSV of a new in-memory SQLite database and
	 * returns its connection.
	 */
	public Connection toInMemTable(List<String> signature) throws IOException, SQLException
	{
		checkSignature(signature);
		Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		try
		{
			return toInMemTable(signature, connection);
		}
		catch (IOException | SQLException | RuntimeException e)
		{
			connection.close();
			throw e;
		}
	}

	/**
	 * Copies the rows of the opened file into table CSV of the given database (created when
	 * missing), one TEXT column per signature name, and returns the connection. Every signature name
	 * has to be a column of the file (other columns are left out); otherwise nothing is copied and
	 * an IllegalArgumentException starting with "Signature-Not-Matching" is thrown.
	 */
	public Connection toInMemTable(List<String> signature, Connection connection) throws IOException, SQLException
	{
		checkSignature(signature);
		StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + IN_MEM_TABLE + " (");
		StringBuilder insert = new StringBuilder("INSERT INTO " + IN_MEM_TABLE + " (");
		StringBuilder values = new StringBuilder(") VALUES (");
		for (int i = 0; i < signature.size(); i++)
		{
			String sep = i == 0 ? "" : ",";
			create.append(sep).append(quote(signature.get(i))).append(" TEXT");
			insert.append(sep).append(quote(signature.get(i)));
			values.append(sep).append("?");
		}
		try (Statement st = connection.createStatement())
		{
			st.execute(create.append(")").toString());
		}
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try (PreparedStatement ps = connection.prepareStatement(insert.append(values).append(")").toString()))
		{
			int pending = 0;
			for (CSVRecord record : _parser)
			{
				for (int i = 0; i < signature.size(); i++)
				{
					ps.setString(i + 1, record.get(signature.get(i)));
				}
				ps.addBatch();
				if (++pending >= BATCH_SIZE)
				{
					ps.executeBatch();
					pending = 0;
				}
			}
			if (pending > 0)
			{
				ps.executeBatch();
			}
			connection.commit();
		}
		catch (SQLException | RuntimeException e)
		{
			connection.rollback();
			throw e;
		}
		finally
		{
			connection.setAutoCommit(autoCommit);
		}
		return connection;
	}

	private void checkSignature(List<String> signature)
	{
		if (_parser == null)
		{
			throw new IllegalStateException("The CSV file was not opened in read mode!");
		}
		if (signature == null || signature.isEmpty())
		{
			throw new IllegalArgumentException("The header signature can not be empty!");
		}
		List<String> missing = new ArrayList<String>();
		for (String h : signature)
		{
			if (!_headers.contains(h))
			{
				missing.add(h);
			}
		}
		if (!missing.isEmpty())
		{
			throw new IllegalArgumentException("Signature-Not-Matching : columns " + missing + " are not in the header "
					+ _headers + " of '" + _filePath + "'");
		}
	}

	private static String quote(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public CsvDataPipe writeRecord(List<String> values) throws IOException
	{
		printer().printRecord(values);
		return this;
	}

	public CsvDataPipe writeRecords(ResultSet resultSet) throws IOException, SQLException
	{
		printer().printRecords(resultSet);
		return this;
	}

	private CSVPrinter printer()
	{
		if (_printer == null)
		{
			throw new IllegalStateException("The CSV file was not opened in write mode!");
		}
		return _printer;
	}

	/** Closes the parser or printer; the file name and options stay for another open(). */
	public void close() throws IOException
	{
		if (_parser != null)
		{
			CSVParser p = _parser;
			_parser = null;
			p.close();
		}
		if (_printer != null)
		{
			CSVPrinter p = _printer;
			_printer = null;
			p.close(true);
		}
	}
}
