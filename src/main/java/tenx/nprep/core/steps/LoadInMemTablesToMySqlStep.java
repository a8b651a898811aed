/*
 * Copies whole tables held in in-memory SQLite connections, produced by earlier steps of the same
 * queue, into MySQL tables. initialize() parses the step's connectionInfo into a list of from
 * items and into either a reused queue connection or the target's host, port, database, user and
 * decrypted password. Execute() then opens or reuses the MySQL connection, selects every row of
 * each source table and inserts the rows through a batched prepared statement. When the queue is
 * transacted, the connection is registered with the queue state under this step's id, so that
 * commit() or abort() can end it later; otherwise Execute() closes it itself.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class LoadInMemTablesToMySqlStep extends BaseStep 
{
  //Members
  private static final String CLASS_NAME = "LoadInMemTablesToMySqlStep";

  /**
   * Filled by ConnectionInfoJsonParser during initialize(), one entry per element of the from
   * array, and walked in that order by Execute(); an empty array leaves it empty and no rows are
   * copied.
   */
  private ArrayList<FromItem> _fromItems;
  
  private String _toHostname;
  private int    _toPort;
  private String _toDatabaseName;
  private String _toUser;
  private String _toPassword;
  
  /**
   * Either opened by Execute() or taken from the queue state in ParseJson(); when it is reused,
   * this step never commits, rolls back, closes or registers it.
   */
  private java.sql.Connection _toConnection;
  
  /**
   * True only when the queue is transacted, reuseConnectionFrom is textual and the queue state
   * holds a connection for that step id.
   */
  private boolean _reusingToConnection = false;
  private String  _stepIdForReusedConnection;
  

  //ctor
  public LoadInMemTablesToMySqlStep(StepJson stepJson,
                                    BasicQueueState qState,
                                    String appName) throws Exception
  {
    super(stepJson, qState, appName);
    
    _fromItems = new ArrayList<FromItem>();
    
    //Logger
    _t = new Tracer(_appName, CLASS_NAME, _taskId);
  }
  
  @Override
  protected void initialize() throws Exception 
  {
    ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
    cijp.ParseJson();
    
    // initialize() runs before bc.stepEnter, so this exception reaches the catch in Execute()
    // before any breadcrumb is written.
    if (_reusingToConnection)
      if (_toConnection == null)
        throw new IllegalStateException("Was supposed to reuse database connection, but it was found to be null!");
  }

  @Override
  public void Execute() throws Exception 
  {
    String my_name = "Execute";
    Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
    
    try
    {
      //Initialize and verify step.
      initialize();
      
      bc.stepEnter(_instanceId, _stepJson);
      
      // Connect to MySql Database
      MySqlDataPipe msdp = new MySqlDataPipe(_appName);
      
      if (!_reusingToConnection)
      {
        msdp.newConnection()
            .setHostname(_toHostname)
            .setPort(_toPort)
            .setDatabaseName(_toDatabaseName)
            .setUser(_toUser)
            .setPassword(_toPassword);
        
        // In a transacted queue the inserts stay uncommitted until the queue calls commit() or
        // abort(); otherwise each statement commits on its own.
        if (_qState.IsQueueTransacted())
          msdp.setDoNotAutoCommit();
        else
          msdp.setAutoCommit();
        
        _toConnection = msdp.connect().tryGetConnection();
        
        _t.info(my_name, "Created new connection to hostname=" + _toHostname + ",port=" + _toPort + ",databaseName=" + _toDatabaseName, _instanceId);

        // tryGetConnection() can hand back null rather than throw; this turns that case into an
        // exception that the catch below handles.
        Snippets.ThrowIfNull(_toConnection, 
                             "Could not connect to hostname=" + _toHostname + ":" + _toPort + 
                             " database=" + _toDatabaseName);
        
        // Releases the pipe's other resources but keeps _toConnection open, because the same pipe
        // is pointed back at it for each insert batch.
        msdp.closeAllButConnection();
      }
      else
      {
        _t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
      }
            
      
      SqliteDataPipe sdp;
      
      //For every from entry...
      for (FromItem fromItem : _fromItems)
      {
        // Looks up the InMemTable output of the step named by the from item; the cast assumes that
        // output is an InMemTableOutput.
        Connection source = 
            ((InMemTableOutput)_qState.GetStepOutputs().get(fromItem._sourceSpecificStepId).GetOutput("InMemTable")).tryGetConnection();
        
        // A null source is logged and skipped, so that from item contributes zero rows without
        // failing the step.
        if (source == null)
        {
          _t.warn(my_name, 
                  "Found NULL in-memory connection object for specific-step-id=" + fromItem._sourceSpecificStepId + 
                  ". Assume 0 rows were fetched by that step!");
        }
        else
        {
          
          //Connect to SQLite input DB and get the result set.
          sdp = new SqliteDataPipe(_appName);
          
          sdp.newConnection()
             .setConnection(source)
             .newQuery()
             .setSql("SELECT * FROM " + fromItem._sourceTable)
             .execute();
          // The column names come from this result set's metadata, so the destination table must
          // have columns with the same names as the source table.
          ResultSet sourceData = sdp.getResultSet();
          
          // Get list of columns
          String[] columns = GetColumnList(sourceData);
          
          // Get INSERT statement
          String insertSql = GetInsertPreparedStatement(fromItem._destinationTable, columns);
          
          // Write in batches of whatever
          int batchSize = 1000;
          
          // Points the same pipe at _toConnection and prepares the INSERT with a batch size of
          // 1000 rows.
          msdp.newConnection()
              .setConnection(_toConnection)
              .newQuery()
              .setPreparedSql(insertSql)
              .setBatchSize(batchSize)
              .executeBatchStart();
          
          _t.info(my_name, "Loading batches of " + batchSize + " into MySql... Source s-step-id=" + fromItem._sourceSpecificStepId, _instanceId);
          _t.info(my_name, "Using insertSql=" + insertSql, _instanceId);
          
          int rowCount = 0;
          List<Object> row = new ArrayList<Object>();
          // Every value is read with getString, which yields null for SQL NULL, so values are
          // passed on as strings or nulls.
          while (sourceData.next())
          {
            for (int i=1; i<=columns.length; i++)
              row.add(sourceData.getString(i));
            
            msdp.setBatchedValues(row).executeBatchStep();
            
            ++rowCount;
            
            // The same list is reused for every row, so it must be cleared here; otherwise the
            // next row would carry the previous row's values ahead of its own.
            row.clear();
          }
          
          msdp.executeBatchFinish();
          
          _t.info(my_name, "SUCCESS: Wrote " + rowCount + " rows from Source s-step-id=" + fromItem._sourceSpecificStepId + " to table=" + fromItem._destinationTable, _instanceId);
          
          //Cleanup
          msdp.closeAllButConnection();
        }
      }
      
      // In a transacted queue the connection stays open for commit() or abort(); a reused
      // connection belongs to the step that opened it.
      if (!_qState.IsQueueTransacted() && !_reusingToConnection) //if transacted let commit() close the connection.
      {
        _toConnection.close();
        
        _t.info(my_name, "Closed the database connection!", _instanceId);
      }
      
      SetOutput();
      
      bc.stepExit(_instanceId, _stepJson);
    }
    catch (Exception e)
    {
      _t.error(my_name, e, _instanceId);
      
      // Marks the output as failed and still registers an opened connection with the queue, so a
      // transacted queue can roll it back through abort().
      PrematureExitWithErrors();
      
      bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
      
      // Same condition as the success path: only a connection this step opened in a non-transacted
      // queue is closed here.
      if (!_qState.IsQueueTransacted() && !_reusingToConnection && _toConnection != null)
        _toConnection.close();
    }
  }
  
  @Override
  protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
  {
    // Calls the base SetOutput directly instead of this class's override, so the success flags are
    // not set, while setTransaction still hands the connection to the queue.
    super.PrematureExitWithErrors();
    super.SetOutput();
    setTransaction();
  }
  
  @Override
  protected void SetOutput() throws IllegalArgumentException, ParseException
  {
    String my_name = "SetOutput";
    
    // The flags are set and the output is locked before the base SetOutput writes it.
    _output.setIHadNoErrors()
           .setNextStepCanProceed()
           .setWriteMyLksBeforeExit()
           .lock();
    
    super.SetOutput();
    
    setTransaction();
    
    _t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
  }
  
  /**
   * Obtains list of column names.
   * @param rs The result set from which to obtain the column list.
   * @return Column list.
   * @throws SQLException RS had issues.
   */
  private String[] GetColumnList(ResultSet rs) throws SQLException
  {
    Snippets.ThrowIfNull(rs, "Resultset cannot be null!");
   
    int colCount = rs.getMetaData().getColumnCount();
    
    ArrayList<String> columns = new ArrayList<String>();
    
    // JDBC metadata columns are numbered from 1, so the loop runs from 1 to colCount inclusive.
    for (int i=1; i<=colCount; i++)
      columns.add(rs.getMetaData().getColumnName(i));
    
    return columns.toArray(new String[0]);
  }
  
  /**
   * Constructs the prepared insert statement.
   * @param destinationTable The table to insert into.
   * @param columns The column names, quoted with backticks in the statement.
   * @return INSERT statement with one placeholder per column.
   */
  private String GetInsertPreparedStatement(String destinationTable, String[] columns)
  {
    Snippets.ThrowIfNullOrEmptyString(destinationTable, "destinationTable cannot be null or empty!");
    Snippets.ThrowIfNull(columns, "columns cannot be null!");
    
    // Without a column the substrings below would cut off the opening parenthesis and yield
    // malformed SQL.
    if (columns.length < 1)
      throw new IllegalArgumentException("There has to be at least one item in the columns list!");
    
    // For table t and columns a and b the loop builds "INSERT INTO t (`a`,`b`," and ") values
    // (?,?,"; each substring drops the trailing comma, giving "INSERT INTO t (`a`,`b`) values
    // (?,?)". The table name is inserted as given, without backticks.
    String insert_sql = "INSERT INTO " + destinationTable + " (";
    String placeholders = ") values (";
    
    for (String column : columns)
    {
      column = "`" + column + "`" + ",";
      insert_sql = insert_sql + column;
      placeholders = placeholders + "?,";
    }
    
    insert_sql = insert_sql.substring(0, insert_sql.length()-1);
    placeholders = placeholders.substring(0, placeholders.length()-1);
    
    insert_sql = insert_sql + placeholders + ")";
    
    return insert_sql;
  }
  
  @Override
  public void setTransaction()
  {
    String my_name = "SetTransaction";

    // Registers only a connection this step opened, keyed by this step's specific step id, which
    // is the id a later step names in reuseConnectionFrom.
    if (_qState.IsQueueTransacted() && !_reusingToConnection)
    {
      _qState.putConnection(_stepJson.getSpecificStepId(), _toConnection);

      _t.info(my_name, "Adding the current connection to the queue transactions list! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
    }
  }
  
  @Override
  public void commit() throws Exception 
  {
    if (_qState.IsQueueTransacted() && !_reusingToConnection)
    {
      // Commits the whole load of this step at once, then closes the connection, which Execute()
      // left open for this call.
      _toConnection.commit();
      _toConnection.close();
    }
  }

  @Override
  public void abort() throws Exception 
  {
    // The null check covers a failure before Execute() opened the connection.
    if (_qState.IsQueueTransacted() && !_reusingToConnection)
      if (_toConnection != null)
      {
        _toConnection.rollback();
        _toConnection.close();
      }
  }

  @Override
  public void rollback() 
  { 
    throw new NotImplementedException(); 
  }
  
  @Override
  public boolean isTransactional() { return true; }

  /**
   * One element of the from array: the earlier step whose in-memory connection is read, the table
   * selected there, and the MySQL table written to.
   */
  private class FromItem
  {
    public String _sourceSpecificStepId;
    public String _sourceTable;
    public String _destinationTable;
    
    public FromItem(String sourceSpecificStepId, String sourceTable, String destinationTable)
    {
      _sourceSpecificStepId = sourceSpecificStepId;
      _sourceTable          = sourceTable;
      _destinationTable     = destinationTable;
    }
  }
  
  private class ConnectionInfoJsonParser implements IConnectionInfoJson
  {
    @Override
    public void ParseJson() throws Exception 
    {
      //Extract items from the connectionInfoJSON element
      JsonNode ci = _stepJson.GetConnectionInfoAsObject();
      
      // Loaded before any check, though only the password decryption below uses it.
      Properties cryptoProp = CryptoUtilities.getCryptoProperties();
      
      Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
      
        JsonNode f = ci.path("from");
        Snippets.ThrowIfNotArrayNode(f, "from has to be an array of objects!");
          Iterator<JsonNode> fitems = f.elements();
          while (fitems.hasNext())
          {
            JsonNode fitem = fitems.next();

            JsonNode sssi = fitem.path("sourceSpecific-step-id");
            Snippets.ThrowIfNotTextualValueNode(sssi, "sourceSpecific-step-id was not found or was not textual!");

            JsonNode st = fitem.path("sourceTable");
            Snippets.ThrowIfNotTextualValueNode(st, "sourceTable was not found or was not textual!");

            JsonNode dt = fitem.path("destinationTable");
            Snippets.ThrowIfNotTextualValueNode(dt, "destinationTable was not found or was not textual!");

            _fromItems.add(new FromItem(sssi.asText(), st.asText(), dt.asText()));
          }
          
        JsonNode t = ci.path("to");
        Snippets.ThrowIfNotObject(t, "to was not found or was not an object!");
          JsonNode rcf = t.path("reuseConnectionFrom");
          // Reset before the lookup so each parse starts from no reuse.
          _reusingToConnection = false;
          // Reuse needs both a textual reuseConnectionFrom and a transacted queue; if the named
          // step has no registered connection, parsing falls back to the explicit settings below,
          // which then must all be present.
          if (rcf.isTextual() && _qState.IsQueueTransacted())
          {
            _stepIdForReusedConnection = rcf.asText();
            _toConnection = _qState.getConnection(_stepIdForReusedConnection);
            if (_toConnection != null) 
              _reusingToConnection = true;
            else
              _reusingToConnection = false;
          }
          
          if (!_reusingToConnection)
          {
            JsonNode h = t.path("hostname");
            Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
            _toHostname = h.asText();
            
            JsonNode port = t.path("port");
            Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
            _toPort = port.asInt();
            
            JsonNode dn = t.path("databaseName");
            Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
            _toDatabaseName = dn.asText();
            
            JsonNode u = t.path("user");
            Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
            _toUser = u.asText();
            
            // The password is read from the key password.xkcd and decrypted with the crypto
            // properties; the decrypted text is kept in _toPassword for the connection.
            JsonNode p = t.path("password.xkcd");
            Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
            _toPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);          
          }
      }
  }
}
