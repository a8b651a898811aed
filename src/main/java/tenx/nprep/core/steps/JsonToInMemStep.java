/*
 * Collects JSON documents from a previous step's string-array output, from files in a directory,
 * or from both. It extracts rows from each document with the queryInfo instructions through
 * JsonRecordSet and inserts them into one in-memory SQLite table named JsonFetched. Execute calls
 * initialize, which parses connectionInfo and then queryInfo, loads the previous-step documents
 * first and the disk files second, and then publishes the open connection as the InMemTable
 * output. commit moves the read files to the archive directory when archiveOnSuccess is set.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.json.JsonRecordSet;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.json.JsonUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class JsonToInMemStep extends BaseStep
{
	/**
	 * Table built on first load; columns come from the first row of the first node with rows and
	 * stay fixed for every later node and file.
	 */
	private static final String CLASS_NAME = "JsonToInMemStep";
	/**
	 * A separate tree copied from queryInfo; the same instructions are passed to every
	 * JsonRecordSet, for each node and each file.
	 */
	private JsonNode _parsingInstructions;
	private String _sourceStepId;
	private String _sourceOutputType;
	private String _sourcePath;
	private String _archivePath;
	private boolean _archiveOnSuccess = false;
	private String _fileMask;
	private int _limitFiles;
	private boolean _latestFirst = false;
	/**
	 * Filled only by loadPreviousStepOut, with one parsed node per string of the source step's
	 * output.
	 */
	private ArrayList<JsonNode> _inMemJsonNodes;
	/**
	 * Stays null unless a non-empty sourcePath enabled disk loading; commit iterates it to archive
	 * the files.
	 */
	private File[] _jsonFiles;
	private ArrayList<String> _headers;
	/**
	 * Maps every header to TEXT and is handed to InMemTableOutput, so downstream steps see the
	 * column types.
	 */
	private HashMap<String, String> _headerDataTypes;
	private String _insertSql;
	private SqliteDataPipe _inMemDB;
	/**
	 * Ensures CREATE TABLE and the insert SQL are built once per step, no matter how many nodes or
	 * files yield rows.
	 */
	private boolean _tableCreated = false;
	/**
	 * Set only after sourcePath is non-empty and every required file setting has been parsed and
	 * validated.
	 */
	private boolean _useFilesFromDisk = false;

	public JsonToInMemStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception
	{
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		_inMemJsonNodes = new ArrayList<JsonNode>();
	}

	@Override
	protected void initialize() throws Exception
	{
		// Connection info is parsed before query info, so a bad connectionInfo fails before
		// queryInfo is read; either failure throws out of initialize.
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		QueryInfoJsonParser qijp = new QueryInfoJsonParser();
		qijp.ParseJson();
		
		_headers = new ArrayList<String>();
		_headerDataTypes = new HashMap<String, String>();
		// Only the pipe is created here; its in-memory database is opened when the first rows
		// arrive.
		_inMemDB = new SqliteDataPipe(_appName);
	}
	
	private void loadPreviousStepOut() throws Exception
	{
		// Nothing is loaded when sourceStepId is empty or not a UUID, and the only output type
		// accepted is StringArray.
		if ((StringUtils.isEmpty(_sourceStepId) == false) && Snippets.isUUID(_sourceStepId))
		{
			StepOutput stepOutput = _qState.GetStepOutputs().get(_sourceStepId);
			Snippets.ThrowIfNull(stepOutput, "Step Id " + _sourceStepId + " was not found in the queue state!");
			if (_sourceOutputType.equals("StringArray"))
			{
				String[] strArray = (String[]) stepOutput.GetOutput(_sourceOutputType);
				_inMemJsonNodes.addAll(JsonUtilities.getJsonNodes(strArray));
			}
			else
			{
				throw new IllegalStateException(_sourceOutputType + " is unsupported stepoutput type!");
			}
		}
	}
	
	/**
	 * Extracts rows from one JSON node with the queryInfo instructions. The first node that yields
	 * rows fixes the header set from rows.get(0); a node that yields no rows adds nothing.
	 */
	private void loadToInMemTable(JsonNode node) throws Exception
	{
		JsonRecordSet set = new JsonRecordSet(_parsingInstructions, node, _qState.getAdditionalInfo(), _appName);
		set.extract();
		List<Map<String,String>> rows = set.getResultSet();
		// Returning before table creation keeps a node with no rows from fixing the header set.
		if (rows.isEmpty())
			return;
		if (!_tableCreated )
		{
			// The key order of this first row becomes the column order and the insert value order.
			saveHeadersAndCreateTable(rows.get(0).keySet());
			_tableCreated = true;
		}
		
		loadToInMemTable(rows);
	}
	
	/**
	 * With headers [id, name] this builds CREATE TABLE JsonFetched ("id" TEXT,"name" TEXT); and
	 * INSERT INTO JsonFetched ("id","name") values (?,?).
	 */
	private void saveHeadersAndCreateTable(Collection<? extends String> headers) throws Exception 
	{
		Snippets.ThrowIfNullOrEmptyCollection(headers, "Header information is missing!");
		
		_headers.clear();
		_headers.addAll(headers);
		
		//every column is stored as TEXT...
		for(String header : headers) {
			_headerDataTypes.put(header, "TEXT");
		}
		
		//INIT TABLE...
		String create_table_sql = "CREATE TABLE JsonFetched (";
		for(String header : _headers) {
			create_table_sql += quoteIdentifier(header) + " TEXT,";
		}
		// Removes the trailing comma left by the loop so that the column list is valid SQL.
		create_table_sql = StringUtils.removeEnd(create_table_sql, ",");
		create_table_sql += ");";
		// Opens the in-memory database on this connection; the table exists only while the
		// connection stays open.
		_inMemDB.newConnection().createInMemDatabase().newQuery().setSql(create_table_sql).execute();
		
		//INIT INSERT STMT...
		_insertSql = "INSERT INTO JsonFetched (";
		String placeholders = ") values (";
		for(String header : _headers) {
			_insertSql += quoteIdentifier(header) + ",";
			placeholders += "?,";
		}
		_insertSql = StringUtils.removeEnd(_insertSql, ",");
		placeholders = StringUtils.removeEnd(placeholders, ",");
		_insertSql += placeholders + ")";
	}
	
	/**
	 * Wraps a key in double quotes and doubles any quote inside it, so a"b becomes "a""b" and keys
	 * with spaces or keywords are valid column names.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Inserts rows in the fixed header order; a row lacking a header key adds a null for that
	 * column, and keys that are not headers are dropped.
	 */
	private void loadToInMemTable(List<Map<String,String>> rows) throws Exception
	{
		Snippets.ThrowIfNull(rows, "'rows' cannot be a null object!");
		Snippets.ThrowIfNullOrEmptyCollection(_headers, "Header information is missing!");
		Snippets.ThrowIfNullOrEmptyString(_insertSql, "Insert SQL has not been generated!");
		
		//INSERT DATA...
		final int batchSize = 1000;
		// Each call starts a fresh batched prepared statement, so every node is inserted in its
		// own batch run.
		_inMemDB.newQuery().setPreparedSql(_insertSql).setBatchSize(batchSize).executeBatchStart();
		ArrayList<Object> values = new ArrayList<Object>();
		for(Map<String,String> row : rows) {
			values.clear();
			for(String header : _headers) {
				values.add(row.get(header));
			}
			_inMemDB.setBatchedValues(values).executeBatchStep();
		}
		// Flushes any rows still pending in the last batch of fewer than 1000.
		_inMemDB.executeBatchFinish();
	}
	
	@Override
	public void Execute() throws Exception
	{
		final String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try
		{
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			loadPreviousStepOut();
			
			// Previous-step nodes go before the disk files, so when they yield rows they decide
			// the table's columns.
			for(JsonNode node : _inMemJsonNodes )
			{
				loadToInMemTable(node);
			}
			
			//GET FILE LISTING (VALIDATES THE FILES)...
			if (_useFilesFromDisk )
			{
				// The directory listing is filtered by mask, ordered by latestFirst and capped at
				// limitFiles.
				_jsonFiles = FileUtilities.getValidFiles(_sourcePath, _fileMask, _latestFirst, _limitFiles);
			}
			
			//LOAD EACH FILE INTO THE IN-MEMORY TABLE...
			if ( _jsonFiles != null ) 
			{
				for(File jsonFile : _jsonFiles)
				{
					// Each file is read whole into a string and parsed as a single JSON document.
					String json = FileUtilities.readFileAsString(jsonFile.getAbsolutePath());
					JsonNode node = JsonUtilities.getJsonNode(json);
					loadToInMemTable(node);
				}
			}
			
			// The output is set before setTransaction, and each log line is written after the call
			// it reports.
			SetOutput();
			
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			
			setTransaction();
			
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e)
		{
			// Errors are logged and the step is marked as ended with errors; the exception is not
			// rethrown to the caller.
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// The connection is handed over still open, and closeAllButConnection releases the other
		// resources, so a later step can query JsonFetched.
		InMemTableOutput imto = new InMemTableOutput("JsonFetched", null, _inMemDB.tryGetConnection(), _headerDataTypes);
		_inMemDB.closeAllButConnection();
		_output.setOutput("InMemTable", imto).
			setIHadNoErrors().
			setNextStepCanProceed().
			setWriteMyLksBeforeExit();
		// Locked after the flags are set, so the output is final before the base class writes its
		// success message.
		_output.lock();
		
		//WRITE SUCCESS MESSAGE TO OUTPUT...
		super.SetOutput();
	}
	
	private class QueryInfoJsonParser implements IQueryInfoJson
	{
		@Override
		public void ParseJson() throws Exception
		{
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			Snippets.ThrowIfNotObject(qi, "'queryInfo' should be a valid JSON object!");
			
			ObjectMapper mapper = new ObjectMapper();
			// Rebuilding from the string form gives this step its own tree rather than the step
			// JSON's node.
			_parsingInstructions = mapper.readTree(qi.toString());
		}
	}
	
	/* PARSES AND SETS "CONNECTION-INFO" SPECIFIC PARAMETERS... */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson
	{
		@Override
		public void ParseJson() throws Exception
		{
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Snippets.ThrowIfNotObject(ci, "Connection info json object not found!");
			
			// sourceStepId is optional; sourceOutputType becomes required only when sourceStepId
			// is a non-empty UUID.
			JsonNode ssi = ci.path("sourceStepId");
			if (ssi.isTextual() == true)
			{
				_sourceStepId = ssi.asText();
				if ((_sourceStepId.isEmpty() == false) && Snippets.isUUID(_sourceStepId))
				{
					JsonNode souttype = ci.path("sourceOutputType");
					Snippets.ThrowIfNotTextualValueNode(souttype, "sourceOutputType was not found or it did not contain a textual value!");
					_sourceOutputType = souttype.asText();
					Snippets.ThrowIfNullOrEmptyString(_sourceOutputType, "sourceOutputType is a REQUIRED field!");
				}
			}
			
			JsonNode sp = ci.path("sourcePath");
			if (sp.isTextual() == true)
			{
				_sourcePath = sp.asText();
				// A non-empty sourcePath makes archiveOnSuccess, fileMask, limitFiles and
				// latestFirst required; an empty one skips all of them.
				if (!_sourcePath.isEmpty())
				{
					Snippets.ThrowIfNotValidDirectoryPath(_sourcePath);
					
					//REQUIRED ...
					JsonNode aos = ci.path("archiveOnSuccess");
					Snippets.ThrowIfNotBooleanValueNode(aos, "'archiveOnSuccess' needs to be a boolean value!");
					if (aos.asBoolean())
					{
						_archiveOnSuccess = true;
						JsonNode ap = ci.path("archivePath");
						Snippets.ThrowIfNotTextualValueNode(ap, "'archivePath' needs to be a textual value!");
						_archivePath = ap.asText();
						Snippets.ThrowIfNotValidDirectoryPath(_archivePath);
					}
					else
					{
						_archiveOnSuccess = false;
						// Archiving is off, so the archive path is cleared.
						_archivePath = "";
					}

					//REQUIRED ...
					JsonNode fm = ci.path("fileMask");
					Snippets.ThrowIfNotTextualValueNode(fm, "'fileMask' needs to be a textual value!");
					_fileMask = fm.asText();
					Snippets.ThrowIfNullOrEmptyString(_fileMask, "'fileMask' cannot be null or empty!");

					//REQUIRED ...
					JsonNode lf = ci.path("limitFiles");
					Snippets.ThrowIfNotNumericValueNode(lf, "'limitFiles' needs to be a numeric value!");
					_limitFiles = lf.asInt();
					Snippets.ThrowIfLessThan(1, _limitFiles);

					//REQUIRED ...
					JsonNode blf = ci.path("latestFirst");
					Snippets.ThrowIfNotBooleanValueNode(blf, "'latestFirst' needs to be a boolean value!");
					_latestFirst = blf.asBoolean();
					
					_useFilesFromDisk = true;
				}
			}
			
			// A non-empty sourceStepId that is not a UUID passes this check, but
			// loadPreviousStepOut then loads nothing.
			if (StringUtils.isEmpty(_sourcePath) && StringUtils.isEmpty(_sourceStepId))
			{
				throw new IllegalArgumentException("At least one of 'sourceStepId' or 'sourcePath' must be specified!");
			}
		}
		
	}
	
	@Override
	protected void setTransaction()
	{
	}

	@Override
	public void commit() throws Exception
	{
		final String my_name = "commit";
		// Files are moved one at a time; the first failure is logged and rethrown, so any later
		// files stay in the source directory.
		if (_archiveOnSuccess)
		{
			for (File file : _jsonFiles)
			{
				try
				{
					FileUtilities.moveFileToDirectory(file.getAbsolutePath(), _archivePath, true);
				} catch (Exception e)
				{
					_t.error(my_name, e, _instanceId);
					throw e;
				}
			}
		}
	}
	
	@Override
	public void abort() throws Exception
	{
		// Unlike SetOutput, abort also closes the connection, which discards the in-memory table.
		if (_inMemDB != null)
			_inMemDB.closeAll();
	}

	@Override
	public void rollback()
	{
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional()
	{
		return false;
	}
	
}
