/*
 * Copies the rows returned by configured SQL queries on a source database into tables of one
 * in-memory SQLite database. The initialize method parses the connectionInfo JSON into two things:
 * either a connection reused from the queue or the credentials plus dbType for a new one, and a
 * list of actions that each pair a source query with a table name. Execute then runs each action's
 * query. Every result set it returns gets its table created if absent and its rows batch-inserted,
 * all through the shared _sdp pipe, and the connection is kept in _sqliteConnection. SetOutput
 * publishes that connection as "InMemTable". The commit and abort methods end only a source
 * connection this step opened itself.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.plumblets.DBDataPipeFactory;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class DBToInMemTables extends BaseStep {

	private final static String CLASS_NAME = "DBToInMemTables";

	// Step specific instance fields
	private Connection _sqliteConnection;
	private String _fromHostname;
	private int _fromPort;
	private String _fromDatabaseName;
	private String _fromUser;
	private String _fromPassword;
	private Connection _fromConnection;
	private String _dbType;

	/**
	 * True only when initialize found a reusable connection in a transacted queue. Execute then
	 * skips opening a connection, and commit and abort leave that connection untouched.
	 */
	private boolean _reusingFromConnection = false;
	private String _stepIdForReusedConnection;
	private ArrayList<Action> _actions;
	private List<String> _headers;
	/**
	 * A single pipe shared by both toInMemTable overloads and pushToInMemTable, so all tables land
	 * in the database it is pointed at.
	 */
	private SqliteDataPipe _sdp;
	private String _inMemTableName;
	/**
	 * The result set currently being copied. getHeaders, GetCreateTableStatement and
	 * pushToInMemTable all read from it, so it must be set before they run.
	 */
	private ResultSet _rs;

	public DBToInMemTables(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		_actions = new ArrayList<Action>();
		_sdp = new SqliteDataPipe(_appName);
	}

	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			this.initialize();
			bc.stepEnter(_instanceId, _stepJson);
			BaseDBDataPipe dbdp = DBDataPipeFactory.getDBDataPipe(_dbType, _appName);
			if (! _reusingFromConnection) {
				dbdp
					.newConnection()
					.setHostname(_fromHostname)
					.setPort(_fromPort)
					.setDatabaseName(_fromDatabaseName)
					.setUser(_fromUser)
					.setPassword(_fromPassword);
	
				// In a transacted queue autocommit is off, so the work stays open until commit or
				// abort ends it.
				if (_qState.IsQueueTransacted()) {
					dbdp.setDoNotAutoCommit();
				} else {
					dbdp.setAutoCommit();
				}
				
				_fromConnection = 
					dbdp
						.connect()
						.tryGetConnection();
				
				_t.info(my_name, "Created new connection to hostname=" + _fromHostname + ",port=" + _fromPort + ",databaseName=" + _fromDatabaseName, this._instanceId);
				
				Snippets.ThrowIfNull(_fromConnection, "Could not connect to hostname=" + _fromHostname + ":" + _fromPort + " database=" + _fromDatabaseName);
				
				// Frees the pipe's other resources but keeps _fromConnection open, so the action
				// loop below can reuse it.
				dbdp.closeAllButConnection();
			} else 
			{
				_t.info(my_name, "Reusing connection from specific-step-id=" + this._stepIdForReusedConnection, this._instanceId);
			}
			for (Action action : _actions) {
				// Each action runs on the same source connection. The value of execute() seeds the
				// loop below, which copies the first result set and then any further ones.
				boolean isRS = dbdp
						.newConnection()
						.setConnection(_fromConnection)
						.newQuery()
						.setSql(action.getSourceSql())
						.execute();
				
				while (isRS) {
					_rs = dbdp.getResultSet();
					SqliteDataPipe sdp = new SqliteDataPipe(_appName);
					_headers = null;
					_inMemTableName = action.getOutputInMemName();
					try {
						if (_headers == null) {
							_headers = new ArrayList<String>(getHeaders());
						}
						// The first result set creates the in-memory database. Every later one,
						// including those from later actions, is added to that same connection, so
						// repeated table names append rows to one table.
						if (_sqliteConnection == null) {
							_sqliteConnection = toInMemTable();
						} else {
							_sqliteConnection = toInMemTable(_sqliteConnection);
						}
					} catch (Exception e) {
						throw e;
					}
					_rs.close();
					// The loop ends when getMoreResults reports false.
					isRS = dbdp.getMoreResults();
				}
				dbdp.closeAllButConnection();				
			}
			// Runs even when there are no actions. In that case _sqliteConnection is still null
			// and is published as is.
			SetOutput();
			
			bc.stepExit(_instanceId, _stepJson);
		}

		catch (Exception e) {
			// Errors are logged and handled here rather than rethrown, so the caller sees a
			// premature exit instead of an exception.
			_t.error(my_name, e, _instanceId);
			this.PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}
	}

	// Returns the unique column names of the current result set
	public Set<String> getHeaders() throws SQLException {
		// A HashSet drops duplicate column names and does not keep metadata order. The insert
		// statement names its columns explicitly, so rows still land in the right columns.
		Set<String> headers = new HashSet<String>();
		ResultSetMetaData rsmd = _rs.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			headers.add(rsmd.getColumnName(i));
		}
		return headers;
	}

	private Connection pushToInMemTable() throws Exception {
		String my_name = "pushToInMemTable";
		try {
			_sdp
			   .newQuery()
			   .setSql(this.GetCreateTableStatement(_inMemTableName))
			   .execute();
			_sdp
				.newQuery()
				.setPreparedSql(this.GetInsertRecordPreparedStatement(_inMemTableName))
				.setBatchSize(500)
				.executeBatchStart();
			List<Object> vals = new ArrayList<Object>();
			// If there are no headers, no rows are read, but the table was already created and the
			// batch is still finished.
			if(_headers!=null && _headers.size()>0){
				while (_rs.next()) {
					for(String header:_headers){
						try{
							// Every value is read as a string by column name. A name the result
							// set cannot resolve turns into a "Signature-Not-Matching" error.
							vals.add(_rs.getString(header));
						}catch(IllegalArgumentException e){
							vals.clear();
							throw new IllegalArgumentException("Signature-Not-Matching : " + e.getMessage());
						}
					}
					// Rows are queued one at a time. The batch size of 500 set above controls how
					// often they are flushed, and executeBatchFinish pushes the remainder.
					_sdp.setBatchedValues(vals);
					_sdp.executeBatchStep();
					vals.clear();
				}
			}
			_sdp.executeBatchFinish();
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

		// Only the connection is kept open, because an in-memory SQLite database lasts only as
		// long as its connection. Callers receive it and must close it.
		Connection ret = _sdp.tryGetConnection();
		_sdp.closeAllButConnection();
		return ret;
	}

	/**
	 * For headers id and name, this builds "INSERT INTO t ([id],[name]) values (?,?)". The column
	 * order follows the header list's iteration order.
	 */
	private String GetInsertRecordPreparedStatement(String tableName) throws SQLException {
		if(_headers==null || _headers.size()<=0){
			_headers = new ArrayList<String>(getHeaders());
		}
		if (_headers == null) {
			throw new IllegalStateException("Unable to find headers!!!");
		}
		String insert_sql = "INSERT INTO " + tableName + " (";
		String placeholders = ") values (";
		for (String h : _headers) {
			String tblColName = h;
			tblColName = "[" + tblColName + "],";
			insert_sql += tblColName;
			placeholders += "?,";
		}
		// Removes the trailing comma the loop leaves after the last column and after the last
		// placeholder.
		insert_sql = insert_sql.substring(0, insert_sql.length() - 1);
		placeholders = placeholders.substring(0, placeholders.length() - 1);
		insert_sql += placeholders + ")";
		return insert_sql;
	}

	/**
	 *
	 * This will provide an in memory table of the data coming out of your
	 * query, in a newly created in memory database.
	 *
	 * @return An instance of Connection to an SQLite database to which you
	 * should definitely close at the end of your use
	 */
	public synchronized Connection toInMemTable() throws Exception {
		// Points _sdp at a fresh in-memory database, so any tables made earlier through another
		// connection are not visible here.
		_sdp.newConnection().createInMemDatabase();
		return pushToInMemTable();
	}

	/**
	 *
	 * @param inMemDBConnection Add the ResultSet to this connection
	 * @return The connection to the SQLite database holding the table
	 */
	public synchronized Connection toInMemTable(Connection inMemDBConnection) throws Exception {
		// Reuses an existing in-memory connection, so new tables sit beside the earlier ones.
		_sdp.newConnection().setConnection(inMemDBConnection);
		return pushToInMemTable();
	}

	/**
	 * Create the table create sql statement using the ResultSet metadata
	 *
	 * @param tableName Name of the in memory table
	 *
	 * @return Return the table creation statement
	 */
	private String GetCreateTableStatement(String tableName) throws SQLException {
		ResultSetMetaData rsmd = _rs.getMetaData();
		// Columns follow metadata order, with source type names. For id INT and name VARCHAR this
		// gives "CREATE TABLE IF NOT EXISTS t ([id] INT,[name] VARCHAR);". If a table name repeats,
		// rows are appended to the existing table.
		String create_table_sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String tblColName = rsmd.getColumnName(i);
			tblColName = "[" + tblColName + "] " + rsmd.getColumnTypeName(i) + ",";
			create_table_sql += tblColName;
		}
		create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1);
		create_table_sql += ");";
		return create_table_sql;
	}

	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		// This calls the base SetOutput directly, so the "InMemTable" output set by this class's
		// override is not published on error.
		super.PrematureExitWithErrors();
		super.SetOutput();
		this.setTransaction();
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		// The SQLite connection is handed on to later steps inside the output, so this step does
		// not close it.
		InMemTableOutput imto = new InMemTableOutput("mysql", null, this._sqliteConnection, null);
		_output.setOutput("InMemTable", imto)
				.setIHadNoErrors()
				.setNextStepCanProceed()
				.setWriteMyLksBeforeExit();
		// The output is locked before the base SetOutput runs.
		_output.lock();
		super.SetOutput();
	}

	@Override
	protected void setTransaction() {
		// Do nothing!
	}

	private class ConnectionInfo implements IConnectionInfoJson {
		public ConnectionInfo() {

		}

		@Override
		public void ParseJson() throws Exception {
			// First, get the connectionInfo object
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");

			// Lets process the "from" object
			JsonNode from = ci.path("from");
			Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");

			JsonNode rcf = from.path("reuseConnectionFrom");
			_reusingFromConnection = false;
			// A connection is reused only when reuseConnectionFrom is text and the queue is
			// transacted. If the queue has no connection under that step id, the code falls back
			// to the credentials below, which then become required.
			if (rcf.isTextual() && _qState.IsQueueTransacted()) {
				_stepIdForReusedConnection = rcf.asText();
				_fromConnection = _qState.getConnection(_stepIdForReusedConnection);
				if (_fromConnection != null) {
					_reusingFromConnection = true;
				} else {
					_reusingFromConnection = false;
				}
			}

			if (!_reusingFromConnection) {
				JsonNode h = from.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
				_fromHostname = h.asText();

				JsonNode port = from.path("port");
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				_fromPort = port.asInt();

				JsonNode dn = from.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
				_fromDatabaseName = dn.asText();

				JsonNode u = from.path("user");
				Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
				_fromUser = u.asText();

				// The password is read from the key "password.xkcd" and decrypted with the crypto
				// properties loaded above.
				JsonNode p = from.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
				_fromPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);

				JsonNode d = from.path("dbType");
				Snippets.ThrowIfNotTextualValueNode(d, "dbType was not found or was not textual!");
				_dbType = d.asText();

			}

			JsonNode to = ci.path("to");
			Snippets.ThrowIfNotObject(to, "to has to be an object!");
			JsonNode actions = to.path("actions");
			// An empty actions array is accepted, and Execute then copies nothing.
			Snippets.ThrowIfNotArrayNode(actions, "actions has to be an array of objects!");
			Iterator<JsonNode> actionNodes = actions.elements();
			while (actionNodes.hasNext()) {
				JsonNode actionNode = actionNodes.next();

				JsonNode ss = actionNode.path("sourceSql");
				Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");

				JsonNode oin = actionNode.path("outputInMemName");
				Snippets.ThrowIfNotTextualValueNode(oin, "'outputInMemName' was not found or was not textual!");

				// Both the SQL and the table name are realized against the queue's additional info
				// with the default function and operator maps. The Action constructor then checks
				// the realized text, not the raw JSON.
				String srcSql = _realizeString
						.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
						.setUnrealizedString(ss.asText())
						.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
						.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
						.realize()
						.getRealizedString();

				String oinMem = _realizeString
						.newString()
						.putAdditionalInfo(_qState.getAdditionalInfo())
						.setUnrealizedString(oin.asText())
						.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
						.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
						.realize()
						.getRealizedString();
				
				_actions.add(new Action(srcSql, oinMem));
			}
		}

	}

	/**
	 * Holds one realized source query and the in-memory table it fills. Its constructor rejects
	 * null or empty values.
	 */
	private class Action {

		private String _sourceSql;
		private String _outputInMemName;

		public Action(String sourceSql, String outputInMemName) {
			// Parameter validation
			Snippets.ThrowIfNullOrEmptyString(sourceSql, "'sourceSql' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(outputInMemName, "'outputInMemName' cannot be null or empty!");

			_sourceSql = sourceSql;
			_outputInMemName = outputInMemName;
		}

		public String getSourceSql() {
			return _sourceSql;
		}

		public String getOutputInMemName() {
			return _outputInMemName;
		}
	}

	@Override
	public void commit() throws Exception {
		// A reused connection belongs to another step, so only a connection opened here is
		// committed and closed. The commit happens only in a transacted queue, because otherwise
		// autocommit is on.
		if (!_reusingFromConnection && _fromConnection != null) {
			if (_qState.IsQueueTransacted())
				_fromConnection.commit();
			_fromConnection.close();
		}
	}

	@Override
	public void abort() throws Exception {
		// Mirrors commit: a connection opened here is rolled back when the queue is transacted,
		// then closed.
		if (!_reusingFromConnection && _fromConnection != null) {
			if (_qState.IsQueueTransacted())
				_fromConnection.rollback();
			_fromConnection.close();
		}
	}
	
	@Override
	public void rollback() {
		throw new NotImplementedException();
	}

	/**
	 * This step reports itself as non-transactional, and setTransaction does nothing. commit and
	 * abort end and close a source connection the step opened itself.
	 */
	@Override
	public boolean isTransactional() {
		return false;
	}

	@Override
	protected void initialize() throws Exception {
		// Parses the step JSON, filling the connection fields and _actions. Execute calls it
		// before anything else.
		ConnectionInfo ci = new ConnectionInfo();
		ci.ParseJson();
	}

}
