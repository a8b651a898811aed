/*
 * Runs each configured MySQL query and copies every result set it returns into a table of one
 * in-memory SQLite database, which becomes the step's InMemTable output. initialize parses
 * connectionInfo into source settings and a list of Action pairs (source SQL, output table name).
 * Execute then either opens its own MySQL connection or reuses one that the queue state holds for
 * another step. For each result set, GetCreateTableStatement and GetInsertRecordPreparedStatement
 * build SQL from the metadata of _rs, and pushToInMemTable streams the rows into the table. commit
 * and abort finish a source connection only when this step opened it.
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
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class MySqlQueryToInMemTable extends BaseStep {

	private final static String CLASS_NAME = "MySqlQueryToInMemTable";
	
	/**
	 * Set by the first result set copied and passed back in for every later one, so all output
	 * tables share one in-memory database; it stays null when no query yields a result set, and it
	 * is what SetOutput publishes.
	 */
	private Connection _sqliteConnection;
	
    private String _fromHostname;
    private int _fromPort;
    private String _fromDatabaseName;
    private String _fromUser;
    private String _fromPassword;
    private Connection _fromConnection;
    /**
     * True only when ParseJson found a connection in the queue state under the configured step id;
     * Execute then opens no connection of its own, and commit and abort leave that connection to
     * its owner.
     */
    private boolean _reusingFromConnection = false;

    private String _stepIdForReusedConnection;
    private ArrayList<Action> _actions;
	/**
	 * Column names of the current result set, in the order used both for the insert column list
	 * and for the values bound to each row.
	 */
	private List<String> _headers;
	/**
	 * Shared SQLite pipe that the toInMemTable overloads point at the in-memory database before
	 * each copy.
	 */
	private SqliteDataPipe _sdp;
	private String _inMemTableName;
	/**
	 * Result set currently being copied; getHeaders, GetCreateTableStatement and pushToInMemTable
	 * all read it, so it must be set before any of them runs.
	 */
	private ResultSet _rs;

    public MySqlQueryToInMemTable(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
        super(stepJson, qState, appName);
        _t = new Tracer(_appName, CLASS_NAME, _taskId);
        _actions = new ArrayList<>();
        _sdp = new SqliteDataPipe(_appName);
    }

    @Override
    protected void initialize() throws Exception {
        // Parsing fills the source fields and _actions, so it must run before the query loop in
        // Execute.
        ConnectionInfo ci = new ConnectionInfo();
        ci.ParseJson();
    }

    /**
     * Ends and closes a source connection this step opened itself.
     */
    @Override
    public void commit() throws Exception {
        // A reused connection belongs to the step that opened it, so it is neither committed nor
        // closed here.
        if (!_reusingFromConnection && _fromConnection != null) {
            // On a transacted queue the connection was opened without auto-commit, so an explicit
            // commit is needed before closing.
            if (_qState.IsQueueTransacted())
                _fromConnection.commit();
            _fromConnection.close();
        }
    }

    @Override
    public void abort() throws Exception {
        // Same ownership rule as commit, but it rolls back instead of committing when the queue is
        // transacted.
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

    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    public void Execute() throws Exception {
        String my_name = "Execute";

        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
        
        try {
            initialize();

            // Create a breadcrumb to record the step enter
            bc.stepEnter(_instanceId, _stepJson);

            MySqlDataPipe msdp = new MySqlDataPipe(_appName);

            // Auto-commit is turned off on a transacted queue so that commit or abort decides the
            // outcome of the work.
            if (!_reusingFromConnection) {
                msdp.newConnection().setHostname(_fromHostname).setPort(_fromPort).setDatabaseName(_fromDatabaseName).setUser(_fromUser).setPassword(_fromPassword);
                if (_qState.IsQueueTransacted()) {
                	msdp.setDoNotAutoCommit();
                } else {
                	msdp.setAutoCommit();
                }
                _fromConnection = msdp.connect().tryGetConnection();
                _t.info(my_name, "Created new connection to hostname=" + _fromHostname + ",port="+ _fromPort + ",databaseName=" + _fromDatabaseName, _instanceId);
                Snippets.ThrowIfNull(_fromConnection, "Could not connect to hostname=" + _fromHostname + ":" + _fromPort + " database=" + _fromDatabaseName);
                // Releases the pipe's other resources but keeps _fromConnection open for the
                // queries below.
                msdp.closeAllButConnection();
            } else {
                _t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
            }

                for (Action action : _actions) {
                    // execute returns true when the first result is a result set; getMoreResults
                    // then moves through each further result of the same SQL, so one action with
                    // several statements can fill its output table more than once.
                    boolean isRS = msdp.newConnection().setConnection(_fromConnection).newQuery().setSql(action.getSourceSql()).execute();
		    	    while(isRS) {
		                _rs = msdp.getResultSet();
				        SqliteDataPipe sdp = new SqliteDataPipe(_appName);
						_headers = null;
						// Every result set of one action goes to the same table name, and because
						// the create statement uses IF NOT EXISTS, later rows are added to the
						// existing table.
						_inMemTableName = action.getOutputInMemName();
						try {
							if (_headers == null) {
								_headers = new ArrayList<String>(getHeaders()); 
						   	}
						    // The first copy creates the in-memory database; every later copy,
						    // including those of other actions, reuses its connection.
						    if (_sqliteConnection == null) {
								_sqliteConnection = toInMemTable();
						    }
							else {
							    _sqliteConnection = toInMemTable(_sqliteConnection);
							}							   
						}catch (Exception e) {
							throw e;
						}
						// Closed before advancing because getMoreResults moves the statement on to
						// its next result.
						_rs.close();
						isRS = msdp.getMoreResults();
		    		}
		    		// Frees this action's statement state while keeping the source connection open
		    		// for the next action.
		    		msdp.closeAllButConnection();
		 		}
		    	 // Store result from step into Queue's state
           
		     SetOutput();

                // Create a breadcrumb to record the step exit
                bc.stepExit(_instanceId, _stepJson);
        } catch (Exception e) {
            // Exceptions are not rethrown: the step logs them, records the errors through
            // PrematureExitWithErrors and leaves a premature-exit breadcrumb.
            _t.error(my_name, e, _instanceId);
            PrematureExitWithErrors();
            bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
        }
	
	}
	
	/**
	 * Collects the column names from the metadata of _rs into a set, so their order follows
	 * HashSet iteration rather than column position, and duplicate names collapse into one; the
	 * insert statement and the row reader both use this same order, so names and values stay
	 * matched.
	 */
	public Set<String> getHeaders() throws SQLException {
    	Set<String> headers = new HashSet<String>();
		ResultSetMetaData rsmd = _rs.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++)
		{
			headers.add(rsmd.getColumnName(i));
		}
	        
		return headers;
	}

	private Connection pushToInMemTable() throws Exception
	{
		String my_name = "pushToInMemTable";
		try {
			_sdp.newQuery().setSql(GetCreateTableStatement(_inMemTableName)).execute();
			_sdp.newQuery().setPreparedSql(GetInsertRecordPreparedStatement(_inMemTableName)).setBatchSize(500).executeBatchStart();
	
			List<Object> vals = new ArrayList<Object>();
		
			// With no headers the table is still created, but no rows are inserted.
			if(_headers != null && _headers.size() > 0) {
				while(_rs.next()) {
					for(String header : _headers) {
							try {
								// Every value is read as a string by column name, whatever its
								// source type.
								vals.add(_rs.getString(header));
							} catch ( IllegalArgumentException e) {
								vals.clear();
								 // The error is rethrown with a message prefixed by
								 // Signature-Not-Matching.
								 throw new IllegalArgumentException("Signature-Not-Matching : " + e.getMessage());
							}
                 	}
					// Values are bound in _headers order, which matches the column list that
					// GetInsertRecordPreparedStatement built.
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
		// The connection is taken before closeAllButConnection so the in-memory database survives
		// for later actions and for the step output.
		Connection ret = _sdp.tryGetConnection();
		_sdp.closeAllButConnection();
		return ret;
			
	}

	private String GetInsertRecordPreparedStatement(String tableName) throws SQLException {

		// Falls back to reading the headers from _rs when none were set.
		if(_headers == null || _headers.size() <= 0) { 
	       _headers = new ArrayList<String>(getHeaders());  
		}
		if(_headers == null) {
			throw new IllegalStateException("Unable to find headers!!!");
		}
		// Names are wrapped in square brackets; for headers a and b this builds INSERT INTO t
		// ([a],[b]) values (?,?).
		String insert_sql = "INSERT INTO " + tableName + " (";
		String placeholders = ") values (";

	    for(String h : _headers) {
			String tblColName = h;
			tblColName = "[" + tblColName + "],";
			insert_sql = insert_sql + tblColName;
			placeholders = placeholders + "?,";
		}
		insert_sql = insert_sql.substring(0, insert_sql.length() - 1); // -1 for trailing comma
		// Drops the trailing comma from the placeholder list in the same way.
		placeholders = placeholders.substring(0, placeholders.length() - 1);
		insert_sql = insert_sql + placeholders + ")";
		return insert_sql;	
	}

	/**
	 * Both overloads lock this step instance, so their uses of the shared _sdp do not interleave.
	 */
	public synchronized Connection toInMemTable() throws Exception {
		 _sdp.newConnection().createInMemDatabase();
		return pushToInMemTable();
	}

	/**
	 * Reuses an existing in-memory database so that new tables sit alongside the earlier ones.
	 */
	public synchronized Connection toInMemTable(Connection  inMemDBConnection) throws Exception {
		 _sdp.newConnection().setConnection(inMemDBConnection);
		return pushToInMemTable();
	}

	/**
	 * Columns come from metadata by index, and each source type name is passed through unchanged.
	 * For id INT and name VARCHAR this gives "CREATE TABLE IF NOT EXISTS t ([id] INT,[name]
	 * VARCHAR);". Because of IF NOT EXISTS, a second result set with the same output name adds
	 * rows to the existing table.
	 */
	private String GetCreateTableStatement(String tableName) throws SQLException {
	   ResultSetMetaData rsmd = _rs.getMetaData();
		String create_table_sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
		for (int i = 1; i <= rsmd.getColumnCount(); i++)
		{
	        String tblColName = rsmd.getColumnName(i);
			tblColName = "[" + tblColName + "] " + rsmd.getColumnTypeName(i) + ",";
			create_table_sql = create_table_sql + tblColName;
		}
		create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1); // -1 for trailing comma
		create_table_sql = create_table_sql + ");";
		return create_table_sql;
	}
	@Override
    protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
        super.PrematureExitWithErrors();
        super.SetOutput();
        setTransaction();
    }
    @Override
    protected void SetOutput() throws IllegalArgumentException, ParseException {
		// The connection may hold tables from every action; it is null when no result set was
		// copied.
		InMemTableOutput imto = new InMemTableOutput("mysql", null, this._sqliteConnection, null);
        _output.setOutput("InMemTable", imto)
        		.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit();
		_output.lock();
        super.SetOutput();
    }
    @Override
    protected void setTransaction() {
    }

    /**
     * Reads connectionInfo, which holds a from object describing the MySQL source and a to object
     * holding the action list.
     */
    private class ConnectionInfo implements BaseStep.IConnectionInfoJson {
        @Override
        public void ParseJson() throws Exception {
            // Get the "connectionInfo" json object
            JsonNode ci = _stepJson.GetConnectionInfoAsObject();
            Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
            
	    // Get the "connectionInfo.from" json object
            JsonNode from = ci.path("from");
            Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");

            JsonNode rcf = from.path("reuseConnectionFrom");
            
            _reusingFromConnection = false;
        	
            // A connection is reused only on a transacted queue and only when the queue state
            // holds one under that step id; otherwise the host, port, database, user and password
            // below become required.
            if (rcf.isTextual() && _qState.IsQueueTransacted()) {
                _stepIdForReusedConnection = rcf.asText();
                _fromConnection = _qState.getConnection(_stepIdForReusedConnection);
                if (_fromConnection != null) {
                	_reusingFromConnection = true;
                }
                else {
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
    
                // The password is stored encrypted under the key password.xkcd and is decrypted
                // with the shared crypto properties.
                JsonNode p = from.path("password.xkcd");
                Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
                Properties cryptoProp = CryptoUtilities.getCryptoProperties();
                _fromPassword =  CryptoUtilities.decrypt(p.asText(),cryptoProp);
            
            }
         
			JsonNode to = ci.path("to");
            Snippets.ThrowIfNotObject(to, "to has to be an object!");

		    JsonNode actions = to.path("actions");
            Snippets.ThrowIfNotArrayNode(actions, "actions has to be an array of objects!");
            	
			Iterator<JsonNode> actionNodes = actions.elements();
			 while (actionNodes.hasNext()) {
	              JsonNode actionNode = actionNodes.next();
	              JsonNode ss = actionNode.path("sourceSql");
	              Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");
					
			      JsonNode oin = actionNode.path("outputInMemName");
	              Snippets.ThrowIfNotTextualValueNode(oin, "'outputInMemName' was not found or was not textual!");

	              // Both strings are expanded with the queue's additional info and the default
	              // function and operator maps, so each action may contain expressions.
	              String srcSql = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
	                      .setUnrealizedString(ss.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
	                      .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize()
	                      .getRealizedString();
					 
	              String oinMem = _realizeString.newString().putAdditionalInfo(_qState.getAdditionalInfo())
	                      .setUnrealizedString(oin.asText()).setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
	                      .setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP).realize()
	                      .getRealizedString();
					 
				  // Actions keep the order of the JSON array, and Execute runs them in that order.
				  _actions.add(new Action(srcSql,oinMem));
		    }		
        }

       
    }

    /**
     * Pairs one source query with the in-memory table that receives its result sets; the
     * constructor rejects null or empty values after expansion.
     */
    private class Action  {
        private String _sourceSql;
        private String _outputInMemName;

        public Action(String sourceSql,String outputInMemName ) {
        	
			Snippets.ThrowIfNullOrEmptyString(sourceSql,"'sourceSql' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(outputInMemName,"'outputInMemName' cannot be null or empty!");
	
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

}
