/*
 * Copies every row of in-memory tables produced by earlier steps into tables of a destination
 * database. Execute first calls initialize, which reads the step's connectionInfo JSON into a list
 * of source/destination pairs and either destination connection settings or a connection an
 * earlier step stored in the queue state. For each pair it runs SELECT * on the source, builds a
 * parameterized INSERT from the source's column names and sends the rows through batched inserts.
 * In a transacted queue, a connection this step opened stays open and is registered in the queue
 * state under this step's id so that commit or abort can finish it; otherwise Execute closes it.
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

import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.plumblets.DBDataPipeFactory;
import tenx.common.plumblets.SqliteDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class LoadInMemTablesToDBStep extends BaseStep{
	private static final String CLASS_NAME = "LoadInMemTablesToDBStep";
	
	  
	/**
	 * One entry per element of the "from" array, appended during parsing and never cleared.
	 */
	private ArrayList<FromItem> _fromItems;
	private String _toHostname;
	private int _toPort;
	private String _toDatabaseName;	
	private String _toUser;
	private String _toPassword;
	/**
	 * Either opened in Execute or taken from the queue state when reusing; in the reuse case this
	 * step never commits, closes or registers it.
	 */
	private Connection _toConnection;
	private String _dbType;
	
	/**
	 * Becomes true only when the queue is transacted, "reuseConnectionFrom" is textual and the
	 * queue state returns a non-null connection for that id.
	 */
	private boolean _reusingToConnection = false;
	private String _stepIdForReusedConnection;
		
  public LoadInMemTablesToDBStep(StepJson s, BasicQueueState q, String appName) throws Exception {
	  super(s, q, appName); 
	  _fromItems = new ArrayList<FromItem>();
	  _t = new Tracer(_appName, CLASS_NAME, this._taskId);
  }

  @SuppressWarnings("unused")
  protected void initialize() throws Exception{
	  IConnectionInfoJson cijp = new ConnectionInfoJsonParser();
	  cijp.ParseJson();
	    
	  // Guards the rule that reusing always implies a connection is present before any rows are
	  // loaded.
	  if(_reusingToConnection && _toConnection == null){
		  throw new IllegalStateException("Was supposed to reuse database connection, but it was found to be null!");
	  }
  }
  
@Override
  public void Execute() throws Exception {
	  final String my_name = "Execute";
	  Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		  
	  try{	
		  initialize();
		  bc.stepEnter(_instanceId, _stepJson);

		  // The pipe is created even when reusing, because the loop below attaches it to
		  // _toConnection in both cases.
		  BaseDBDataPipe dbdp = DBDataPipeFactory.getDBDataPipe(_dbType, _appName);
		  if(!_reusingToConnection){
			  //establish connection to destination database
			  dbdp.newConnection().setHostname(_toHostname).setPort(_toPort).setDatabaseName(_toDatabaseName)
					  .setUser(_toUser).setPassword(_toPassword);
			  // With auto-commit off, inserts stay pending until commit() or abort() ends the
			  // queue transaction.
			  if(_qState.IsQueueTransacted()){
				  dbdp.setDoNotAutoCommit();
			  }else{
				  dbdp.setAutoCommit();
			  }
			
			  _toConnection = dbdp.connect().tryGetConnection();
			  _t.info(my_name, "Created new connection to hostname=" + _toHostname + ",port=" + _toPort + ",databaseName=" + _toDatabaseName, _instanceId);
	  
			  // Snippets.ThrowIfNull throws here, so a failed connect goes to the catch block
			  // before any source table is read.
			  Snippets.ThrowIfNull(_toConnection, "Could not connect to hostname=" + _toHostname + ":" + _toPort + " database=" + _toDatabaseName);
			  dbdp.closeAllButConnection();
		  }else{
			  _t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);
		  }
		 
		  for(FromItem fi : _fromItems){
			  //obtain in memory Sqlite connection from in memory table output
			  Connection source = ((InMemTableOutput)(_qState.GetStepOutputs().get(fi._sourceSpecificStepId).GetOutput("InMemTable"))).tryGetConnection();
			  // A null source connection is treated as a step that fetched zero rows; it is logged
			  // and skipped rather than failing the step.
			  if(source != null){
				  SqliteDataPipe sdp = new SqliteDataPipe(_appName);
				  sdp.newConnection().setConnection(source)
				  	.newQuery().setSql("SELECT * FROM " + fi._sourceTable)
				  	.execute();
				  ResultSet sourceData = sdp.getResultSet();
				  // The destination table must have columns with the same names as the source,
				  // since the INSERT reuses them as they are.
				  String[] columns = GetColumnList(sourceData);
				  String insertSql = GetInsertPreparedStatement(fi._destinationTable, columns);
				  int batchSize = 1000;
				  dbdp.newConnection().setConnection(_toConnection)
					.newQuery().setPreparedSql(insertSql)
					.setBatchSize(batchSize).executeBatchStart();
				  _t.info(my_name, "Loading batches of " + batchSize + " into MySql... Source s-step-id=" + fi._sourceSpecificStepId, _instanceId);
				  _t.info(my_name, "Using insertSql=" + insertSql, _instanceId);  
				  int rowCount = 0;
					java.util.List<Object> row = new ArrayList<Object>();
					// Every value is read with getString whatever its column type, and the row
					// list is cleared after each step, so each batched entry has exactly
					// columns.length values.
					while(sourceData.next()){
						for(int i=1; i<= columns.length; i++){
							row.add(sourceData.getString(i));					
						}
						dbdp.setBatchedValues(row).executeBatchStep();
						++rowCount;
						row.clear();
					}
					// Runs even when the source had no rows, so each opened batch is always
					// finished before the pipe is closed.
					dbdp.executeBatchFinish();	
					_t.info(my_name, "SUCCESS: Wrote " + rowCount + " rows from Source s-step-id=" + fi._sourceSpecificStepId + " to table=" + fi._destinationTable, _instanceId);
				  dbdp.closeAllButConnection();
			  }else{
				  _t.warn(my_name, "Found NULL in-memory connection object for specific-step-id=" + fi._sourceSpecificStepId + ". Assume 0 rows were fetched by that step!");
			  }
		  }
		  //close the destination connection only once every source table has been loaded
		  if(!_qState.IsQueueTransacted() && !_reusingToConnection){
			  _toConnection.close();
			  _t.info(my_name, "Closed the database connection!", _instanceId);
		  }
		  
		  // Only reached after every pair has loaded, so a failure in any table leaves the output
		  // set by PrematureExitWithErrors instead.
		  SetOutput();
		  bc.stepExit(_instanceId, _stepJson);
	  }catch(Exception e){
		  _t.error(my_name, e, _instanceId);
		  PrematureExitWithErrors();
		  bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		  // The null check covers failures during parsing or connecting, before _toConnection was
		  // assigned.
		  if(!_qState.IsQueueTransacted() && !_reusingToConnection && _toConnection != null){
			  _toConnection.close();
		  }
	  }
  }
  
  /**
   * Calls the base SetOutput directly, skipping this class's success flags, but still registers
   * the connection so a transacted queue can abort it.
   */
  protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException{
	  super.PrematureExitWithErrors();
	  super.SetOutput();
	  setTransaction();
  }
  
  protected void SetOutput() throws IllegalArgumentException, ParseException{
	  final String my_name = "SetOutput";
		
	  // The flags are set before lock() and before the base SetOutput runs.
	  _output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
	  super.SetOutput();
	  setTransaction();
	  _t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
  }
  
  private String[] GetColumnList(ResultSet rs) throws SQLException{
	  Snippets.ThrowIfNull(rs, "Resultset cannot be null!");
	  int colCount = rs.getMetaData().getColumnCount();
	  ArrayList<String> columns = new ArrayList<String>();
	  
	  // JDBC column indexes are 1-based, so the loop runs from 1 through colCount inclusive.
	  for(int i = 1; i<=colCount; i++){
		  columns.add(rs.getMetaData().getColumnName(i));
	  }
	  return columns.toArray(new String[0]);
  }
  
  /**
   * For table t and columns a,b the loop builds "INSERT INTO t (`a`,`b`," and ") values (?,?,";
   * trimming one character from each and appending ")" gives "INSERT INTO t (`a`,`b`) values
   * (?,?)". Column names are backquoted, the table name is not.
   */
  private String GetInsertPreparedStatement(String destinationTable, String[] columns){
	  Snippets.ThrowIfNullOrEmptyString(destinationTable, "destinationTable cannot be null or empty!");
	  Snippets.ThrowIfNull(columns, "columns cannot be null!");
	  // At least one column guarantees a trailing comma exists for the substring trims below.
	  if(columns.length < 1) throw new IllegalArgumentException("There has to be at least one item in the columns list!");
	  
	  String insert_sql = "INSERT INTO " + destinationTable + " (";
	  String placeholders = ") values (";
	  for(String column : columns){
		  column = "`" + column + "`,";
		  insert_sql+= column;
		  placeholders += "?,";
	  }
	  
	  //remove the last comma
	  insert_sql = insert_sql.substring(0, insert_sql.length()-1);
	  placeholders = placeholders.substring(0, placeholders.length()-1);
	  
	  //compose final SQL
	  insert_sql+=placeholders + ")";
	  
	  return insert_sql;
  }
  
  //--private classes/interfaces------------------------------------------------
  private class FromItem{
	  public String _sourceSpecificStepId;
	  public String _sourceTable;
	  public String _destinationTable;
	
	 public FromItem(String sourceSpecificStepId, String sourceTable, String destinationTable){
		  _sourceSpecificStepId = sourceSpecificStepId;
		  _sourceTable = sourceTable;
		  _destinationTable = destinationTable;
	 }
  }

  private class ConnectionInfoJsonParser implements IConnectionInfoJson{
	@Override
	public void ParseJson() throws Exception {
		// Parsing fills the outer step's fields directly, so it must run before Execute reads any
		// of them.
		JsonNode ci = _stepJson.GetConnectionInfoAsObject();
		Properties cryptoProp = CryptoUtilities.getCryptoProperties();
	
		Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
		
		JsonNode f = ci.path("from"); //array
		Snippets.ThrowIfNotArrayNode(f, "from has to be an array of objects!");
		Iterator<JsonNode> fitems = f.elements();
		while(fitems.hasNext()){
			JsonNode fitem = fitems.next();				
				JsonNode sssi = fitem.path("sourceSpecific-step-id");
				Snippets.ThrowIfNotTextualValueNode(sssi, "sourceSpecific-step-id was not found or was not textual!");
				JsonNode st = fitem.path("sourceTable");
				Snippets.ThrowIfNotTextualValueNode(st, "sourceTable was not found or was not textual!");
				JsonNode dt = fitem.path("destinationTable");
				Snippets.ThrowIfNotTextualValueNode(dt, "destinationTable was not found or was not textual!");
				_fromItems.add(new FromItem(sssi.asText(),st.asText(), dt.asText())); 
		}	
					
		JsonNode t = ci.path("to");
		Snippets.ThrowIfNotObject(t, "to was not found or was not an object!");			
			JsonNode rcf = t.path("reuseConnectionFrom"); //optional JSON field
				JsonNode h,port,dn,u,p,d;
				_reusingToConnection = false;
				// Reuse is considered only in a transacted queue; without a transaction a textual
				// reuseConnectionFrom is ignored and the full connection fields are required.
				if(rcf.isTextual() && _qState.IsQueueTransacted()){ //reusing connection only present if the flag & transactions are on
					_stepIdForReusedConnection =  rcf.asText();//rcf is the specific step id corresponding to a previous step that had output a to-db connection
					_toConnection = _qState.getConnection(_stepIdForReusedConnection);	
					
					// If no connection was stored for that id, parsing falls back to opening a new
					// one, so hostname, port and the other fields below must then be present.
					if(_toConnection != null){
						_reusingToConnection = true;
					}else{
						_reusingToConnection = false;
					}
				}
							
			if(!_reusingToConnection){
				h = t.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");	
				_toHostname = h.asText();				
				port = t.path("port");
				// The port must be a JSON number; asInt converts it to an int.
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				_toPort = port.asInt();
				dn = t.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");	
				_toDatabaseName = dn.asText();
				u = t.path("user");
				Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");	
				_toUser = u.asText();
				// The password is read from the key "password.xkcd" and passed through
				// CryptoUtilities.decrypt with the loaded crypto properties before use.
				p = t.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
				_toPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);
				d = t.path("dbType");
				Snippets.ThrowIfNotTextualValueNode(d, "dbType was not found or was not textual!");	
				_dbType = d.asText();
			}
			
	}
  }
  
  /**
   * Registers only connections this step opened, and is called on both the success and failure
   * paths so the queue can later commit or abort them.
   */
  public void setTransaction(){
  	String my_name = "SetTransaction";
  	
		 if(_qState.IsQueueTransacted() && !_reusingToConnection){
				_qState.putConnection(_stepJson.getSpecificStepId(), _toConnection);
			 	_t.info(my_name, "Adding the current connection to the queue transactions list! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
			}
	  }

@Override
  public void commit() throws Exception{
    // Commits and closes only a connection this step owns; a reused one is left to the step that
    // opened it.
    if(_qState.IsQueueTransacted() && !_reusingToConnection){
	    _toConnection.commit();
	    _toConnection.close();
    }
  }

  @Override
  public void abort() throws Exception{
    // The connection is null when the step failed before opening it.
    if(_qState.IsQueueTransacted() && !_reusingToConnection && _toConnection != null){
      _toConnection.rollback();
      _toConnection.close();
    }
  }

  @Override
  public void rollback(){
    // Always throws; abort is the route that undoes this step's pending inserts.
    throw new NotImplementedException();
  }

  @Override
  public boolean isTransactional(){
    // Always true, as Execute's behaviour depends on whether the queue is transacted.
    return true;
  }
}
