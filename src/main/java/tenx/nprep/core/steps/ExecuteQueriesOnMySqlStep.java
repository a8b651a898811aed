package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * Runs the SQL of each action, in order, on one MySQL connection. It either opens that connection
 * itself or borrows one that an earlier step of a transacted queue stored under its specific step
 * id.
 */
public class ExecuteQueriesOnMySqlStep extends BaseStep {
	private final static String CLASS_NAME = 
			ExecuteQueriesOnMySqlStep.class.getSimpleName();

	/**
	 * True only when the connection was borrowed from another step. A borrowing step never
	 * commits, closes or re-registers that connection.
	 */
	private boolean _reusingConnection = false;
	private String _stepIdForReusedConnection;
	
	private Connection _connection;
	private String _hostname;
	private int _port;
	private String _databaseName;
	private String _user;
	private String _password;
	private String[] _sqls;
	
	public ExecuteQueriesOnMySqlStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}
	
	@Override
	protected void initialize() throws Exception{
		ConnectionInfoJsonParser cijp = new ConnectionInfoJsonParser();
		cijp.ParseJson();
		
		ActionsJsonParser ajp = new ActionsJsonParser();
		ajp.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception {
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		try {
			
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			
			MySqlDataPipe msdp = new MySqlDataPipe(_appName);
			
			// When borrowing, _connection was already set by ConnectionInfoJsonParser, and no host
			// or credential fields were read.
			if (_reusingConnection == false)
			{
				msdp.newConnection()
					.setHostname(_hostname)
					.setPort(_port)
					.setDatabaseName(_databaseName)
					.setUser(_user)
					.setPassword(_password);
			
				// On a transacted queue auto-commit is off, so nothing becomes permanent until
				// commit() or abort() runs for the whole queue.
				if (_qState.IsQueueTransacted())
					msdp.setDoNotAutoCommit();
				else
					msdp.setAutoCommit();
				
				_connection = msdp.connect().tryGetConnection();
				_t.info(my_name, "Created new connection to " + 
						"hostname="+_hostname+
						",port="+_port+
						",databaseName="+_databaseName, 
						_instanceId);
				Snippets.ThrowIfNull(_connection, 
						"Could not connect to hostname="+
						_hostname+
						":"+
						_port+
						" database="+
						_databaseName);	
				// Releases the pipe's other resources but keeps the connection open for the
				// statements below.
				msdp.closeAllButConnection();
			} else {
				_t.info(
						my_name, 
						"Reusing connection from specific-step-id=" + _stepIdForReusedConnection,
						_instanceId);
			}
			
			// Statements run in action order. The first failure throws, so the later statements
			// are skipped. An empty action list runs nothing.
			for(String sql : _sqls)
			{
				msdp.newConnection()
					.setConnection(_connection)
					.newQuery()
					.setSql(sql)
					.execute();
				_t.info(my_name, "Successfully executed sql=" + sql, _instanceId);
				msdp.closeAllButConnection();
			}
			
			//we can't close the connection if this queue is transactional! that would 
			//invalidate the JDBC transaction in the connection!
			if(_qState.IsQueueTransacted() == false && _reusingConnection == false)
			{
				// Only a self-opened connection on a non-transacted queue is closed here.
				// Auto-commit has already made each statement permanent.
				_connection.close();
				_t.info(my_name, "Closed the database connection!", _instanceId);
			}
			
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
			
		} catch (Exception e) {
			_t.error(my_name, e, _instanceId);
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
			if (_qState.IsQueueTransacted() == false && _reusingConnection == false && _connection != null)
				_connection.close();
			return;
		}
	}
	
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		super.PrematureExitWithErrors();
		super.SetOutput();
		// The connection is registered even on failure, so the queue can still roll it back
		// through abort().
		setTransaction();
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		String my_name = "SetOutput";
		_output
			.setIHadNoErrors()
			.setNextStepCanProceed()
			.setWriteMyLksBeforeExit()
			.lock();
		super.SetOutput();
		setTransaction();
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
	}
	
	@Override
	protected void setTransaction() {
		String my_name = "SetTransaction";
		// Only the step that opened the connection registers it, under its own step id. This lets
		// later steps borrow it and keeps commit and close to a single owner.
		if (this._qState.IsQueueTransacted() && 
			_reusingConnection == false)
		{
			_qState.putConnection(
					_stepJson.getSpecificStepId(), 
					_connection);
			_t.info(
					my_name, 
					"Adding the current connection to the queue transactions list! s-step-id=" + _stepJson.getSpecificStepId(),
					_instanceId);
		}
	}
	
	//STEP_SPECIFIC INTERNAL CLASSES ********************************************************
	private class ConnectionInfoJsonParser implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties cryptoProp = CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
			
			JsonNode rcf = ci.path("reuseConnectionFrom");
			// Reset on every parse so a value left over from an earlier run is not kept.
			_reusingConnection = false;
			// Borrowing is honoured only on transacted queues. If no connection is stored under
			// the given id, the step falls back to opening its own, and all host and credential
			// fields become required.
			if (rcf.isTextual() && _qState.IsQueueTransacted())
			{
				_stepIdForReusedConnection = rcf.asText();
				_connection = _qState.getConnection(_stepIdForReusedConnection);
				if (_connection != null) _reusingConnection = true;
				else _reusingConnection = false;
			}
			
			if (_reusingConnection == false)
			{
				JsonNode hostnameNode = ci.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(hostnameNode, "hostname was not found or was not textual!");
				_hostname = hostnameNode.asText();
				
				JsonNode port = ci.path("port");
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				_port = port.asInt();
				
				JsonNode databaseNameNode = ci.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(databaseNameNode, "databaseName was not found or was not textual!");
				_databaseName = databaseNameNode.asText();
				
				JsonNode userNode = ci.path("user");
				Snippets.ThrowIfNotTextualValueNode(userNode, "user was not found or was not textual!");
				_user = userNode.asText();
				
				// The password is read encrypted from "password.xkcd" and decrypted with the
				// crypto properties.
				JsonNode passwordNode = ci.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(passwordNode, "password was not found or was not textual!");
				_password = CryptoUtilities.decrypt(passwordNode.asText(), cryptoProp);
			}
		}
	}
	
	private class ActionsJsonParser implements IActionsJson {
		@Override
		public void ParseJson() throws Exception {
			ArrayList<String> sqls = new ArrayList<String>();
			ArrayList<JsonNode> actions= (ArrayList<JsonNode>) _stepJson.GetActionsAsObjects();
			
			// Non-object actions and actions without a textual "sql" are skipped without error.
			for (JsonNode action : actions) {
				if (action.isObject())
				{
					JsonNode sql = action.path("sql");
					if(sql.isTextual())
					{
						// Placeholders in the SQL are expanded from the queue's additional info
						// before the statement runs.
						String sqlValue = _realizeString
							.newString()
							.putAdditionalInfo(_qState.getAdditionalInfo())
							.setUnrealizedString(sql.asText())
							.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
							.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
							.realize()
							.getRealizedString();
						sqls.add(sqlValue);
					}
				}
			}
			_sqls = sqls.toArray(new String[0]);
		}
	}
	
	//STEP TRANSACTION IMPLEMENTATION ***************************************************
	@Override
	public void commit() throws Exception {
		// Borrowing steps skip this. The owning step commits and closes once for all of them.
		if(_qState.IsQueueTransacted() && !_reusingConnection)
		{
			_connection.commit();
			_connection.close();
		}
	}

	@Override
	public void abort() throws Exception {
		// The null check covers a failure that happened before any connection was opened.
		if(_qState.IsQueueTransacted() && 
		   !_reusingConnection &&
		   _connection != null)
		{
			_connection.rollback();
			_connection.close();
		}
	}
	
	@Override
	public void rollback() { throw new NotImplementedException(); }
	
	@Override
	public boolean isTransactional() { return true; }
}
