/*
 * Runs a configurable test step whose behaviour comes from the step's JSON actions. It can sleep,
 * lock and increment a database row, publish an in-memory SQLite table as its output, or read the
 * table that a named earlier step published. Execute first parses the actions into the flag
 * fields, then runs sleep, the database write, and either producing or reading output, in that
 * order. On success it marks and locks its StepOutput and hands any transacted connection to the
 * queue state; commit() and abort() later commit or roll back that connection and close it.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.Property;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class TestStep extends BaseStep {

	
	private static final String			CLASS_NAME = "TestStep";

	
	private boolean									_shouldSleep = false;
	private int										_sleepTimeInSeconds = 0;
	
	private boolean									_shouldWriteToDB = false;
	private Connection								_mySqlDB = null;

	private boolean									_shouldProduceOutput = false;
	private String									_writeOutputType = "InMemTable";
	private Connection								_inMemDB = null;

	private boolean									_shouldReadPreviousOutput = false;
	private boolean									_shouldFailThisQueue = false;
	private String									_readOutputType = "InMemTable";
	private String									_previousStepId;
	
	public TestStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}

	@Override
	protected void initialize() throws Exception {
		ActionsJsonParser ajp = new ActionsJsonParser();
		
		ajp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception {

        String  my_name = "Execute";
        Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
    	
        try
        {
			initialize();
			
			// For a specific step id of s1 this yields local/s1/lastEndDate, the LKS path that is
			// stored with the current time.
			String keyPathLastEndDate = "local" + "/" + _stepJson.getSpecificStepId() + "/" + "lastEndDate";
	        
			if(_shouldSleep) {
				// Seconds become milliseconds in int arithmetic, so 5 gives 5000. Values above
				// 2147483 overflow to a negative number, which Thread.sleep rejects with
				// IllegalArgumentException, and that lands in the catch below.
				Thread.sleep(_sleepTimeInSeconds * 1000);
				_t.info(my_name, "Slept for " + _sleepTimeInSeconds + " seconds!", _instanceId);
			}
			
			if(_shouldWriteToDB) {
				LockedWritetoDataBase();
				_t.info(my_name, "Finished doing a locked update to the database!", _instanceId);
			}
			
			if(_shouldProduceOutput) {
				
				switch (_writeOutputType) 
				{
				case "InMemTable":
				{
					HashMap<String, String> columnDatatypes = CreateInMemoryTable();
					LoadDataIntoInMemoryTable();
					
					// The in-memory database lives only as long as _inMemDB stays open. The
					// connection is therefore passed on inside the output rather than closed,
					// which lets a later step read the table.
					InMemTableOutput imto = new InMemTableOutput("Test", null, _inMemDB, columnDatatypes);
					
					_output.setOutput("InMemTable", imto)
							.setLksStringValue(keyPathLastEndDate, DateTimeUtilities.GetNowAsString("yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));
										
					_t.info(my_name, "SUCCESS! Wrote to in-memory DB and set lks as " + keyPathLastEndDate + "=now", _instanceId);
					
					break;
				}
				default:
					throw new IllegalArgumentException("Unsupported output type encountered: " + _writeOutputType);
				}
			} else if(_shouldReadPreviousOutput) {
				switch (_readOutputType) 
				{
				case "InMemTable":
				{
					ReadAndTraceInMemoryTable();
					
					_output.setLksStringValue(keyPathLastEndDate, DateTimeUtilities.GetNowAsString("yyyy-MM-dd'T'HH:mm:ss.SSS ZZZ"));	// We may not need this but no harm in setting it.
					
					// Purposefully fail this queue if desired
					if(_shouldFailThisQueue) {
						// Thrown after the LKS value is set, so the catch below treats it like any
						// real failure and the step exits with errors.
						throw new IllegalStateException("Failing the queue on purpose...");
					}
					
					break;
				}
				default:
					throw new IllegalArgumentException("Unsupported output type encountered: " + _writeOutputType);
				}
			}
        }
        catch(Exception e)
        {
        	// This method does not lock the output on this path; PrematureExitWithErrors and
        	// SetOutput in the base class do the reporting. Returning here skips setTransaction,
        	// so no connection is handed to the queue state.
        	_t.error(my_name,  e, _instanceId);
        	super.PrematureExitWithErrors();
        	super.SetOutput();
        	bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
        	return;
        }
        
        // The flags must be set before lock(), because lock() records StepSuccess from the
        // no-errors flag and each setter passes the lock state to ThrowIfLocked.
        _output.setIHadNoErrors()
        		.setNextStepCanProceed()
				.setWriteMyLksBeforeExit()
        		.lock();
		
		super.SetOutput();
		setTransaction();
		
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
		
		bc.stepExit(_instanceId, _stepJson);
	}

	
	
	private HashMap<String, String> CreateInMemoryTable() throws SQLException, ClassNotFoundException {
		// Loading the class registers the SQLite JDBC driver. Each jdbc:sqlite::memory: connection
		// opens its own fresh, empty database.
		Class.forName("org.sqlite.JDBC");
		
		_inMemDB =  DriverManager.getConnection("jdbc:sqlite::memory:");

		Statement statement = _inMemDB.createStatement();
		String tableName = "temp_test_table";
		String create = "CREATE TABLE " + tableName + "(uuid TEXT,date TEXT);" ;

		statement.executeUpdate(create);
		
		HashMap<String, String> colDts = new HashMap<String, String>();
		colDts.put("uuid", "TEXT");
		colDts.put("date", "TEXT");
		return colDts;
	}
	
	private void LoadDataIntoInMemoryTable() throws SQLException {
		String  my_name = "LoadDataIntoInMemoryTable";
		String tableName = "temp_test_table";
		String insert = "INSERT INTO " + tableName + " (uuid,date) values (?, ?)";
		PreparedStatement ps = _inMemDB.prepareStatement(insert);
		
		// Inserts exactly one row holding a random UUID and the current Joda DateTime in its ISO
		// string form, so each run writes different values.
		String uuid = UUID.randomUUID().toString();
		String date = DateTime.now().toString();
		
		ps.setString(1, uuid);
		ps.setString(2, date);
		
		ps.executeUpdate();

		_t.info(my_name, "Wrote to in-memory table: uuid=" + uuid + ", date=" + date, _instanceId);
	}
	
	
	private void ReadAndTraceInMemoryTable() throws SQLException {
		String  my_name = "ReadAndTraceInMemoryTable";
		
		// Looks up the earlier step's output by _previousStepId. If that output has no InMemTable
		// entry, GetOutput returns null and this call fails with NullPointerException, which
		// Execute's catch reports as a failed step.
		Connection previousInMemDB = ((InMemTableOutput)_qState.GetStepOutputs().get(_previousStepId).GetOutput("InMemTable")).tryGetConnection();

		Statement statement = previousInMemDB.createStatement();
		
		String tableName = "temp_test_table";
		String select = "SELECT * FROM " + tableName;
		ResultSet rs = statement.executeQuery(select);

		_t.info(my_name, "Reading from in-memory table...", _instanceId);

		boolean atleastOneRow = false;
		while (rs.next()) {
			_t.info(my_name, "uuid=" + rs.getString("uuid") + " date=" + rs.getString("date"), _instanceId);
			atleastOneRow = true;
		}
		
		// An empty table is only logged as an error; the step continues and can still succeed.
		if(false == atleastOneRow) {
			_t.error(my_name, "Did not read even a single row from the in-memory database!", _instanceId);
		}
	}
	
	
	/**
	 * Locks one random row of test_actions and increments its processed_count. In a transacted
	 * queue autocommit is off and the connection stays open until commit() or abort(). Otherwise
	 * autocommit has committed it and it is closed here, also on failure.
	 */
	private void LockedWritetoDataBase() throws Exception  {
		
		String 		dbConnectionURL = AppConfig.getString(Property.COMMON_BREADCRUMBDB_JDBC_URL);
		String 		dbUserName = AppConfig.getString(Property.COMMON_BREADCRUMBDB_DB_USER);
		String 		dbPassword = AppConfig.getString(Property.COMMON_BREADCRUMBDB_DB_PASSWORD);
		String 		dbDriverName = AppConfig.getString(Property.COMMON_BREADCRUMBDB_JDBC_DRIVER);
		
		
		String query; 
		PreparedStatement preparedStatement = null;

		try  {
			// FOR UPDATE locks the chosen row until its transaction ends. With autocommit on, that
			// happens right after the statement; with it off, the lock is held until commit or
			// rollback.
			query = "SELECT * FROM test_actions  ORDER BY RAND() LIMIT 1  FOR UPDATE";
			
			Class.forName(dbDriverName);
			_mySqlDB = DriverManager.getConnection(dbConnectionURL, dbUserName, dbPassword);
			
			if(_qState.IsQueueTransacted()) {
				_mySqlDB.setAutoCommit(false);
			}
			else {
				_mySqlDB.setAutoCommit(true);
			}
			
			preparedStatement = _mySqlDB.prepareStatement(query);

			ResultSet r = preparedStatement.executeQuery(); 
			
			// The first column's name becomes the key for the update, so that column has to
			// identify rows.
			String colName = r.getMetaData().getColumnName(1);
			String ColValue = "";
			
			// With LIMIT 1 the loop sees at most one row. On an empty table ColValue keeps its
			// initial value, and the update matches only rows whose key column equals it, if there
			// are any.
			while(r.next()){
				ColValue = r.getString(1);
			}
			query = "update test_actions set processed_count=processed_count+1 where "+ colName +" = ?";
			preparedStatement = _mySqlDB.prepareStatement(query);
			preparedStatement.setString(1, ColValue);
			preparedStatement.executeUpdate(); 
			
			if( _mySqlDB != null && _qState.IsQueueTransacted() == false ) {
				// A non-transacted connection is closed here. A transacted one stays open in
				// _mySqlDB for setTransaction and later commit or abort.
				if(_mySqlDB.getAutoCommit() == false)
					_mySqlDB.commit(); 
				_mySqlDB.close();
			} 

		} catch(Exception ex) {
			// A transacted connection is rolled back but left open, while any other connection is
			// closed. The exception is rethrown so that Execute records the failure.
			if(_mySqlDB != null && _qState.IsQueueTransacted())
				_mySqlDB.rollback(); 
			else if(_mySqlDB != null)
				_mySqlDB.close();
			throw ex;		
		} 
	}
	
    @Override
	protected void setTransaction() {
		// All three conditions must hold, so a non-transacted queue, or a step without a DB write,
		// hands nothing to the queue state. The connection is keyed by the specific step id.
		if(_mySqlDB != null && _shouldWriteToDB && _qState.IsQueueTransacted()) {
			_qState.putConnection(_stepJson.getSpecificStepId(), _mySqlDB);
		}
	}
    
	private class ActionsJsonParser implements IActionsJson {
		
		public void ParseJson() {

			// Actions are handled in array order, and a later action of the same type overwrites
			// the fields set by an earlier one.
			ArrayList<JsonNode> actions = (ArrayList<JsonNode>)_stepJson.GetActionsAsObjects();
			
			for(JsonNode action : actions) {
				JsonNode type = action.path("type");
				// Every action needs a textual type and a boolean shouldRun. The extra fields are
				// checked only when shouldRun is true, so a disabled action may omit them.
				Snippets.ThrowIfNotTextualValueNode(type, "Actions have to have a textual 'type' specified!");
				
				JsonNode shouldRun = action.path("shouldRun");
				Snippets.ThrowIfNotBooleanValueNode(shouldRun, "shouldRun needs to be a boolean value!");

				switch(type.asText()) {
					case "sleep-in-seconds":
						_shouldSleep = shouldRun.asBoolean();
						
						if(_shouldSleep) {
							JsonNode value = action.path("value");
							Snippets.ThrowIfNotNumericValueNode(value, "value needs to be a numeric value!");
							
							// asInt truncates a fractional number, so a value of 2.9 sleeps for 2
							// seconds.
							_sleepTimeInSeconds = value.asInt();
						}

						break;
						
					case "locked-write-to-DB":
						_shouldWriteToDB = shouldRun.asBoolean();
						break;
						
					case "produce-step-output": {
						_shouldProduceOutput = shouldRun.asBoolean();
						
						if(_shouldProduceOutput) {
							JsonNode value = action.path("value");
							Snippets.ThrowIfNotTextualValueNode(value, "value needs to be textual!");
							_writeOutputType = value.asText();
						}
							
						break;
					}
					
					case "read-previous-step-output": {						
						_shouldReadPreviousOutput = shouldRun.asBoolean();
						
						if(_shouldReadPreviousOutput) {
							// Type to read
							JsonNode value = action.path("value");
							Snippets.ThrowIfNotTextualValueNode(value, "value needs to be textual!");
							_readOutputType = value.asText();
							
							// Do we have to purposefully fail this queue?
							JsonNode shouldFail = action.path("shouldFail");
							Snippets.ThrowIfNotBooleanValueNode(shouldFail, "shouldFail needs to be a boolean value!");
							_shouldFailThisQueue = shouldFail.asBoolean();
							
							// Which step's output to read?
							JsonNode previousStep = action.path("previousStep");
							Snippets.ThrowIfNotTextualValueNode(previousStep, "previousStep needs to be textual!");
							_previousStepId = previousStep.asText();
						}
							
						break;
					}
					
					default:
						throw new IllegalArgumentException("Unknown action type encountered: " + type.asText() + "!!");
				}
			}
		
		}
	}
	
	
	
	@Override
	public void commit() throws Exception {
		// Acts only when this step wrote through its own connection in a transacted queue; in
		// every other case commit is a no-op.
		if(_mySqlDB != null && _shouldWriteToDB && _qState.IsQueueTransacted()) {
			_mySqlDB.commit(); 
			_mySqlDB.close();
		}
	}	
	
	@Override
	public void abort() throws Exception {
		if(_mySqlDB != null && _shouldWriteToDB && _qState.IsQueueTransacted()) {
			_mySqlDB.rollback();
			_mySqlDB.close();
		}
	}
	
	@Override
	public void rollback() {
		throw new NotImplementedException();
	}
	
	@Override
	public boolean isTransactional() {
		// Reports true whatever the configuration. Whether a connection is actually held is
		// decided by the guards in setTransaction, commit and abort.
		return true;
	}
}
