/*
 * Turns per-crawl audit results, stored as JSON in a MySQL table, into a flat in-memory SQLite
 * table with one row per crawl and one TEXT column per rule, and publishes it as the "InMemTable"
 * output. initialize parses the connection and query info and prepares the header list and SQLite
 * pipe. Execute then reads every row of "<auditId>_report_data", derives the columns from the
 * first row's rules, creates the table and inserts each crawl's results in header order. The MySQL
 * connection is either borrowed from another step in a transacted queue or opened from
 * connectionInfo, and only an opened one is closed at the end. The SQLite connection stays open
 * inside the output for later steps.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class AuditReportGenerationStep extends BaseStep {
	private static final String CLASS_NAME = "AuditReportGenerationStep";
	
	/**
	 * True only when the connection came from another step's entry in the queue state. It decides
	 * whether the connection fields are parsed and whether finally closes _connection.
	 */
	private boolean _reusingConnection = false;
	private String _stepIdForReusedConnection;
	private Connection _connection;
	
	private String _hostname;
	private int _port;
	private String _databaseName;
	private String _user;
	private String _password;
	private String _auditId;
	
	private static String TABLE_NAME_SUFFIX = "_report_data";
	private ArrayList<String> _headers;
	/**
	 * Never filled here; it is handed empty to InMemTableOutput.
	 */
	private HashMap<String, String> _headerDataTypes;
	private String _insertSql;
	private SqliteDataPipe _inMemDB;

	private List<CrawlReportData> _liCrawlReportData;
	
	// constructor
	public AuditReportGenerationStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}

	@Override
	protected void initialize() throws Exception {  
		AuditReportGenerationStep.ConnectionInfoJsonParser cijp = new AuditReportGenerationStep.ConnectionInfoJsonParser();
		cijp.ParseJson();

		//Parse the query info
		AuditReportGenerationStep.QueryInfoJsonParser qijp = new AuditReportGenerationStep.QueryInfoJsonParser();
		qijp.ParseJson();
		_headers = new ArrayList<String>();
		_headerDataTypes = new HashMap<String,String>();

		_inMemDB = new SqliteDataPipe(_appName);
	}

	/**
	 * Opens a MySQL connection when none is reused, with auto-commit off for a transacted queue,
	 * then reads crawl_id, url and report_data from every row of the audit's table. An empty table
	 * yields an empty list. closeAllButConnection releases query resources but leaves _connection
	 * open for the finally block in Execute or for the step that owns it.
	 */
	private List<CrawlReportData> getCrawlsReportDataForGivenAudit () throws Exception {
		String my_name = "getCrawlIdsForGivenAudit";
		
		List<CrawlReportData> liCrawlData = new ArrayList<CrawlReportData>();
		
		MySqlDataPipe msdp = new MySqlDataPipe(_appName);
		if (!_reusingConnection) {
			msdp.newConnection()
				.setHostname(_hostname)
				.setPort(_port)
				.setDatabaseName(_databaseName)
				.setUser(_user)
				.setPassword(_password);

			if (_qState.IsQueueTransacted()) {
				msdp.setDoNotAutoCommit();
			} else {
				msdp.setAutoCommit();
			}

			_connection = msdp.connect().tryGetConnection();

			_t.info(my_name, "Created new connection to hostname=" + _hostname + ",port=" + _port + ",databaseName=" + _databaseName, _instanceId);
			Snippets.ThrowIfNull(_connection, "Could not connect to hostname=" + _hostname + ":" + _port + " database=" + _databaseName);
			msdp.closeAllButConnection();
		} else {
			_t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
		}
		
		// For example, auditId "42" reads from table "42_report_data".
		String table = _auditId + TABLE_NAME_SUFFIX;
		_t.debug(my_name, "Read data from table : " + table);

		// backticks in the identifier are doubled so it stays a single quoted name
		boolean isRS = msdp.newConnection().setConnection(_connection).newQuery()
			.setSql("SELECT crawl_id,url,report_data FROM `" + table.replace("`", "``") + "`;")
			.execute();

		if(isRS) {
			ResultSet rs = msdp.getResultSet();
			while(rs.next()) {
				CrawlReportData crawl = new CrawlReportData();
				crawl.setCrawlId(rs.getString("crawl_id"));
				crawl.setCrawlURL(rs.getString("url"));
				crawl.setReportData(rs.getString("report_data"));

				liCrawlData.add(crawl);
			}

			rs.close(); 
		}
		
		msdp.closeAllButConnection();

		return liCrawlData;
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

		try {
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			_liCrawlReportData = getCrawlsReportDataForGivenAudit();
			JsonNode rules = null;
			
			// Columns come only from the first row's rules, deduplicated by name. Rules that
			// appear only in later rows get no column, and a rule missing from a row reads "no
			// result". For example, first-row rules title and h1 give headers url, title, h1; a
			// later row with only title yields its url, its title result and "no result". With no
			// rows, no table is created, but SetOutput still runs.
			if (_liCrawlReportData.size() > 0) {
				//first column would always url
				_headers.add("url");

				String data = _liCrawlReportData.get(0).getReportData();
				ObjectMapper mapper = new ObjectMapper();
				rules = mapper.readTree(data).get("rules");

				for(final JsonNode node : rules){
					final JsonNode rule = node.get("rule");
					if(!_headers.contains(rule.asText())){
						_headers.add(rule.asText());						
					}
				}

				// Creates the in-memory database and table. It must come before loadToInMemTable,
				// which uses the _insertSql built here.
				createOutPutInMemTable();

				// create a row and add data in headers order
				for (CrawlReportData crawlReportData : _liCrawlReportData) {
					List<Object> reportTableData = new ArrayList<Object>();

					String crawlURL = crawlReportData.getCrawlURL();
					String reportData = crawlReportData.getReportData();

					reportTableData.add(crawlURL);

					mapper = new ObjectMapper();
					rules = mapper.readTree(reportData).get("rules");

					// Values are appended in _headers order so they line up with the insert's
					// placeholders; url was already added first.
					for(String header : _headers){
						if(header != "url") {
							reportTableData.add(tryReadJsonNode(rules, header));
						}
					}
					
					loadToInMemTable(reportTableData);
				}
			}
			
			SetOutput();
			_t.info(my_name, "Setting the step output in queue state...", _instanceId);
			setTransaction();
			_t.info(my_name, "Setting transaction in queue state...", _instanceId);
			bc.stepExit(_instanceId, _stepJson);
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		} finally {
			// Only a connection this step opened is closed; a reused one belongs to its step.
			if (!_reusingConnection && _connection != null)
				_connection.close();
		}
		
	}
	/**
	 * Returns the result of the first rule named exactly as the key, or "no result" if none is.
	 */
	private String tryReadJsonNode(JsonNode rulesJsonNode, String searchKey){
		String result = "no result";      //Initialize the result 
      	for(final JsonNode node : rulesJsonNode){
         	if(node.get("rule").asText().equals(searchKey)){
				return node.get("result").asText();
         	} 
      }
      return result;
	}
	
	/**
	 * Builds both statements from _headers in the same order, doubling backticks as the MySQL
	 * query does. For example, headers url and title give "CREATE TABLE AuditJobReport (`url`
	 * TEXT,`title` TEXT);" and "INSERT INTO AuditJobReport (`url`,`title`) values (?,?)", with
	 * removeEnd dropping each trailing comma.
	 */
	private void createOutPutInMemTable() throws SQLException, Exception {
		// Create in-memory SQLite table
		String create_table_sql = "CREATE TABLE AuditJobReport (";
		for (String header : _headers) {
			create_table_sql = create_table_sql + "`" + header.replace("`", "``") + "` TEXT,";
		}
		create_table_sql = StringUtils.removeEnd(create_table_sql, ",");
		create_table_sql = create_table_sql + ");";

		_inMemDB.newConnection()
			.createInMemDatabase()
			.newQuery()
			.setSql(create_table_sql)
			.execute();
		
		// Create a prepared SQL statement
		_insertSql = "INSERT INTO AuditJobReport (";
		String placeholders = ") values (";
		for (String header : _headers) {

			_insertSql = _insertSql +"`" + header.replace("`", "``") + "`" +  ",";
			placeholders = placeholders +  "?,";
		}
		_insertSql = StringUtils.removeEnd(_insertSql, ",");
		placeholders =	StringUtils.removeEnd(placeholders, ",");
		_insertSql = _insertSql + placeholders + ")";
	}

	/**
	 * Each call starts a batch, adds the one given row and finishes, so each crawl is inserted in
	 * its own batch.
	 */
	private void loadToInMemTable(List<Object> values) throws Exception {

		int batchSize = 1000;	
		_inMemDB.newQuery()
			.setPreparedSql(this._insertSql)
			.setBatchSize(batchSize)
			.executeBatchStart();
		
		_inMemDB.setBatchedValues(values)
			.executeBatchStep();	
		_inMemDB.executeBatchFinish();
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithErrors";
		// Uses super.SetOutput rather than this class's SetOutput, which would mark the output
		// error-free and able to proceed. The base call only stores the already locked output in
		// the queue state.
		super.PrematureExitWithErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);	
	}

	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name = "PrematureExitWithoutErrors";
		// Follows the same order as the error path but flags no errors; it still logs at error
		// level.
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		setTransaction();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);	
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		InMemTableOutput imto = new InMemTableOutput(
				"AuditJobReport", null, _inMemDB.tryGetConnection(), _headerDataTypes);
		// Releases query resources but keeps the SQLite connection, which the InMemTableOutput
		// carries to the next step.
		_inMemDB.closeAllButConnection();
		_output.setOutput("InMemTable", imto).setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
		_output.lock();
		super.SetOutput();
	}

	@Override
	public void setTransaction() {
		return;
	}

	/**
	 * Reuse needs a transacted queue, a textual reuseConnectionFrom, and a connection stored in
	 * the queue state for that step id. Otherwise hostname, port, databaseName, user and the
	 * encrypted password all become required.
	 */
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		public void ParseJson() throws Exception {

			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
			
			JsonNode rcf = ci.path("reuseConnectionFrom");
			_reusingConnection = false;
			
			if (rcf.isTextual() && _qState.IsQueueTransacted()) {
				_stepIdForReusedConnection = rcf.asText();
				_connection = _qState.getConnection(_stepIdForReusedConnection);
				
				if (_connection != null) {
					_reusingConnection = true;
				} else {
					_reusingConnection = false;
				}
			} 

			if (!_reusingConnection) {
				JsonNode h = ci.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
				_hostname = h.asText();

				JsonNode port = ci.path("port");
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				_port = port.asInt();

				JsonNode dn = ci.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
				_databaseName = dn.asText();

				JsonNode u = ci.path("user");
				Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
				_user = u.asText();

				JsonNode p = ci.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
				// Decrypted with the crypto properties loaded at the start of ParseJson.
				_password = CryptoUtilities.decrypt(p.asText(), cryptoProp);
			}
			
		}
	}

	@Override
	public void commit() {	
	}
	@Override
	public void abort() {
	}

	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isTransactional() {
		return false;
	}

	/**
	 * auditId is realized against the queue state and its additional info using the common
	 * function and operator maps. The realized text must be non-empty because it prefixes the
	 * table name.
	 */
	private class QueryInfoJsonParser implements IQueryInfoJson {
		public void ParseJson() throws Exception {
			JsonNode qi = _stepJson.GetQueryInfoAsObject();
			
			Snippets.ThrowIfNotObject(qi, "Query info json object not found!");
	
			JsonNode e = qi.path("auditId");
			Snippets.ThrowIfNotTextualValueNode(e, "auditId was not found or it did not contain a textual value!");

			_auditId = _realizeString
				.newString()
				.putState("queueState", _qState)
				.putAdditionalInfo(_qState.getAdditionalInfo())
				.setUnrealizedString(e.asText())
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.realize()
				.getRealizedString();

			Snippets.ThrowIfNullOrEmptyString(_auditId, "auditId is a REQUIRED field!");
		}
	}

	/**
	 * Holds one row of the audit table while Execute builds the report rows.
	 */
	private class CrawlReportData {
		
		private String _crawlId;
		private String _crawlURL;
		private String _reportData;
		
		public void setCrawlId(final String crawlId) { 
			_crawlId = crawlId; 
		}
		
		public void setReportData(String reportData) {
			_reportData = reportData;
		}
		
		public void setCrawlURL(String url) {
			_crawlURL = url;
		}
		
		public String getCrawlURL() {
			return _crawlURL;
		}

		public String getReportData() {
			return _reportData;
		}

	}
}
