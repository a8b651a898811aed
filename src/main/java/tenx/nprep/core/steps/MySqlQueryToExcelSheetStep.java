/*
 * A pipeline step that runs configured SQL statements against a MySQL database and writes their
 * result sets into sheets of Excel workbooks built from templates. Execute first calls initialize,
 * where the inner ConnectionInfo parser fills the outer connection fields and the _toItems list
 * from the step JSON. Execute then either opens its own connection or uses one that an earlier
 * step in a transacted queue left in the queue state. For each output target it runs every action
 * in order, saves and closes the workbook, and on success publishes the output file names under
 * "ExcelFiles".
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.ExcelDataPipe;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

//
// Sample step template
//
// 'mysqlQueryToExcelSheetStep' executes the query on FROM database and outputs results to an EXCEL file according
//	to names specified
//
// *** this step DOES NOT participate in the transaction
//
// - Creates new MySQL connection (or reuses one from a prior step)
// - Creates Excel template
// - Does SQLs and writes to excel
// - Adds file names to the step output
//
// {
//	..other things...
//
// 	"connectionInfo":
// 	{
// 		"from":
// 		{
//			"reuseConnectionFrom": "...",
//			"hostname": "...",
//			"port": 3306,
//			"databaseName": "...",			
//			"user": "...",
//			"password.xkcd": "..."
//		},
//		"to":
//		[
//			{
// 				"inputExcelTemplate": "C:\\templates\\Excel-1.xlsx",
// 				"outputExcel": "C:\\output\\Excel-1-$(dateYYYYMMDD)$-$(timeHHmmss)$.xlsx",
//				"actions": 
//				[
//					{
//						"sourceSql": "SELECT * FROM 'some_schema'.'SOME_TABLE'", 
//						"destinationSheetName": "Anything-10",
//						"appendIfSheetExists": true
//					}
//				]
// 			},
// 		]	
// 	}
// 
public class MySqlQueryToExcelSheetStep extends BaseStep
{
	// 
	private static final String CLASS_NAME = "MySqlQueryToExcelSheetStep";

	//
	private String _fromHostname;
	/**
	 * These connection settings are filled only when no earlier connection is reused, and they are
	 * read only to open a new connection.
	 */
	private int _fromPort;
	private String _fromDatabaseName;
	private String _fromUser;
	private String _fromPassword;
	/**
	 * Holds either a connection taken from the queue state or one opened in Execute; the finally
	 * block closes it only in the second case.
	 */
	private Connection _fromConnection;
	private boolean _reusingFromConnection = false;
	/**
	 * Set whenever reuse is requested in a transacted queue, even if the lookup then finds no
	 * connection and a new one is opened.
	 */
	private String _stepIdForReusedConnection;
	
	
	//
	private ArrayList<ToExcel> _toItems;

	//
	public MySqlQueryToExcelSheetStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception
	{
		super(stepJson, qState, appName);
		
		// 
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		
		//
		_toItems = new ArrayList<ToExcel>();
	}

	/**
	 * Parsing writes straight into the outer fields, and each call appends to _toItems, which is
	 * never cleared; because Execute calls it inside its try, a config error becomes a premature
	 * error exit rather than an exception from the constructor.
	 */
	@Override
	protected void initialize() throws Exception
	{
		//
		ConnectionInfo ci = new ConnectionInfo();
		ci.ParseJson();
	}
	
	/**
	 * Exceptions are logged and turned into an error output through PrematureExitWithErrors, not
	 * rethrown, so callers see failure only in the step output.
	 */
	@Override
	public void Execute() throws Exception
	{
		// 
		final String my_name = "Execute";
		
		//
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);

		// 
		try
		{			
			// 
			this.initialize();
			
			//
			bc.stepEnter(_instanceId, _stepJson);
			
			//
			ExcelDataPipe edp = new ExcelDataPipe(_appName);
			// One data pipe serves both to open the connection and, re-pointed with setConnection,
			// to run every action's query on the same connection.
			MySqlDataPipe msdp = new MySqlDataPipe(_appName);
						
			//
			if(_reusingFromConnection == false)
			{				
				
				msdp.newConnection()
				.setHostname(_fromHostname)
				.setPort(_fromPort)
				.setDatabaseName(_fromDatabaseName)
				.setUser(_fromUser)
				.setPassword(_fromPassword);
				
				//
				if(_qState.IsQueueTransacted())
				{
					// The commit mode of a newly opened connection follows the queue: manual
					// commit when the queue is transacted, auto-commit otherwise.
					msdp.setDoNotAutoCommit();
				}
				else
				{
					msdp.setAutoCommit();
				}
				
				// A null result from tryGetConnection is turned into an exception by the check two
				// statements below.
				_fromConnection = msdp.connect().tryGetConnection();
					
				// 
				_t.info(my_name, "Created new connection to hostname=" + _fromHostname + ",port=" + _fromPort + ",databaseName=" + _fromDatabaseName, _instanceId);
								
				// 
				Snippets.ThrowIfNull(_fromConnection, "Could not connect to hostname=" + _fromHostname + ":" + _fromPort + " database=" + _fromDatabaseName);

				// Only do this after the connection is established!
				msdp.closeAllButConnection();
			}
			else
			{
				// 
				_t.info(my_name, "Reusing connection from specific-step-id=" + _stepIdForReusedConnection, _instanceId);				
			}
			
			// 
			for(ToExcel toItem : _toItems)
			{
				//
				edp
				.newFile()
				.setTemplate(toItem.getTemplate())
				.setQualifiedFileName(toItem.getQualifiedFilename());
							
				//
				ArrayList<Action> actions = toItem.getActions();
				// Actions run in config order on the shared connection, so later SQL sees any
				// changes made by earlier SQL in the same target.
				for(Action action : actions) 
				{
					//
					boolean isRS = msdp
					.newConnection()
					.setConnection(_fromConnection)
					.newQuery()
					.setSql(action.getSourceSql())
					.execute();	
					
					// Update counts before or between the result sets are skipped.
					while (isRS || msdp.getUpdateCount() != -1) 
					{
				    	// Every result set the statement produces is written to the same sheet
				    	// with the same append flag. If the statement yields no result set, nothing
				    	// is written for this action.
				    	if (!isRS) { isRS = msdp.getMoreResults(); continue; }
				    	ResultSet rs = msdp.getResultSet();
					    
				    	// 
						edp.writeData(action.getSheetName(), rs, action.AppendIfSheetExists());
						
						//
					    rs.close();
					    // Under the usual JDBC convention the loop ends when there is no result
					    // set and the update count is -1; for an UPDATE followed by a SELECT,
					    // execute returns false, the skip branch advances to the SELECT, its rows
					    // are written, and the next advance ends the loop.
					    isRS = msdp.getMoreResults();
					}

				    // Releases the query's resources but keeps the connection open for the next
				    // action and the next target.
				    msdp.closeAllButConnection();
				}

				// Saved once all actions are written, so a file without actions is still made.
				edp.saveWorkBook();
				// Closed only after saving, so each target gets a fresh file from the next newFile
				// call.
				edp.close();
			}			
	
			// 
			SetOutput();			
				
			//				
			bc.stepExit(_instanceId, _stepJson);
		} 			
		catch (Exception e) 
		{ 
			// 
			_t.error(my_name, e, _instanceId); 
			
			// 
			PrematureExitWithErrors();
			
			//
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e); 
		} 
		finally
		{
			// Only a connection this step opened is closed; a reused one belongs to its step.
			if (_reusingFromConnection == false && _fromConnection != null)
				_fromConnection.close();
		}
	}

	/**
	 * Calls the base SetOutput directly, skipping this class's override, so a failed run neither
	 * lists ExcelFiles nor marks the output as successful.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException
	{
		//
		super.PrematureExitWithErrors();
				
		// NOTE: Since the step had errors, let the base-class mark it as NO_GO, not us!
		super.SetOutput();

		//
		setTransaction();	
	}	
	
	/**
	 * Runs on the success path only after every workbook has been saved; the flags are set and the
	 * output locked before the base class finishes.
	 */
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException
	{
		// 
		final String my_name = "SetOutput";
		
		// 
		ArrayList<String> outputFiles = new ArrayList<String>();
		
		//
		for(ToExcel toItem : _toItems) 
		{
			// One name per target in config order, using the realized output name, so two targets
			// with the same name appear twice.
			outputFiles.add(toItem.getQualifiedFilename())	;
		}
		
		//
		_output.setOutput("ExcelFiles", outputFiles.toArray(new String[0]));
		
		// Mark output as success!
		_output.setIHadNoErrors().setNextStepCanProceed().setWriteMyLksBeforeExit().lock();
		
		// 
		super.SetOutput();

		//
		setTransaction();
		
		// 
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id=" + _stepJson.getSpecificStepId(), _instanceId);
	}
	
	//
	private class ToExcel
	{
		//
		private String _template;
		/**
		 * Both paths are already realized by ParseJson, so they hold concrete file names, not
		 * expressions.
		 */
		private String _qualifiedFilename;
		
		//
		private ArrayList<Action> _actions;
		
		//
		public ToExcel(String template, String qualifiedFilename, ArrayList<Action> actions)
		{
			//
			Snippets.ThrowIfNullOrEmptyString(template, "'template' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(qualifiedFilename, "'qualifiedFilename' cannot be null or empty!");
			// Only null is rejected here; an empty list is accepted.
			Snippets.ThrowIfNull(actions, "'actions' cannot be null or empty!");
			
			//
			_template = template;
			_qualifiedFilename = qualifiedFilename;
			_actions = actions;
		}
		
		//
		public String getTemplate() 
		{
			return _template;
		}
		
		public String getQualifiedFilename() 
		{
			return _qualifiedFilename;
		}
		
		public ArrayList<Action> getActions()
		{
			return _actions;
		}
	}
	
	//
	private class Action
	{
		// {
		// 		"sourceSql": "SELECT * FROM 'some_schema'",
		//		"destinationSheetName": "Anything-10"
		//		"appendIfSheetExists": true		
		// }
		//
		private String _sourceSql;
		private String _sheetName;
		/**
		 * When false, the sheet-writing call is told not to append if the sheet already exists;
		 * what it does then is decided by ExcelDataPipe.
		 */
		private boolean _appendIfSheetExists;
		
		//
		public Action(String sourceSql, String sheetName, boolean appendIfSheetExists)
		{
			//
			Snippets.ThrowIfNullOrEmptyString(sourceSql, "'sourceSql' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(sheetName, "'sheetName' cannot be null or empty!");
			
			_sourceSql = sourceSql;
			_sheetName = sheetName;
			_appendIfSheetExists = appendIfSheetExists;
		}

		//
		public String getSourceSql() 
		{
			return _sourceSql;
		}
		
		public String getSheetName() 
		{
			return _sheetName;
		}
		
		public boolean AppendIfSheetExists()
		{
			return _appendIfSheetExists;
		}
	}

	//
	private class ConnectionInfo implements IConnectionInfoJson
	{
		/**
		 * Order matters: the reuse decision is made first, and it decides whether the host, port,
		 * database, user and password keys are required at all.
		 */
		@Override
		public void ParseJson() throws Exception
		{
			//
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			
			// 
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
			
			// 
			JsonNode from = ci.path("from");
			
			// 
			Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");
			
			// Can we reuse connection from prior step?
			JsonNode rcf = from.path("reuseConnectionFrom");
			// Reset on each parse so that a stale value cannot skip the connection settings.
			_reusingFromConnection = false;
			// Reuse needs both a textual reuseConnectionFrom and a transacted queue; a textual id
			// in a non-transacted queue is ignored, and the full settings are then required.
			if((rcf.isTextual() == true) && (_qState.IsQueueTransacted() == true))
			{
				_stepIdForReusedConnection = rcf.asText();
				// If no connection is stored under that id, this stays null and parsing falls back
				// to requiring the settings for a new connection.
				_fromConnection = _qState.getConnection(_stepIdForReusedConnection);
				
				if(_fromConnection != null)
				{
					_reusingFromConnection = true;
				}
				else
				{
					_reusingFromConnection = false;
				}
			}

			// 
			if(_reusingFromConnection == false)
			{				
				//			
				JsonNode h = from.path("hostname");
				Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
				_fromHostname = h.asText();
	
				// 
				JsonNode port = from.path("port");
				Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
				// Only the node type is checked, so any number passes the check before conversion
				// to int.
				_fromPort = port.asInt();
				
				//
				JsonNode dn = from.path("databaseName");
				Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
				_fromDatabaseName = dn.asText();
	
				// 
				JsonNode u = from.path("user");
				Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
				_fromUser = u.asText();
	
				//
				JsonNode p = from.path("password.xkcd");
				Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
				
				// Only the password is encrypted!
				Properties cryptoProp = CryptoUtilities.getCryptoProperties();
				// Only this value goes through decryption, using the properties CryptoUtilities
				// supplies; the other settings are used as written.
				_fromPassword = CryptoUtilities.decrypt(p.asText(), cryptoProp);
			}			
			
			//
			JsonNode to = ci.path("to");
			
			// 
			Snippets.ThrowIfNotArrayNode(to, "to has to be an array of objects!");
			
			//
			Iterator<JsonNode> toItemNodes = to.elements();			
			// Each array element becomes one ToExcel; the first invalid element throws, leaving
			// the targets read before it already in _toItems.
			while (toItemNodes.hasNext())
			{
				//
				JsonNode toItemNode = toItemNodes.next();

				// 
				JsonNode iet = toItemNode.path("inputExcelTemplate");
				Snippets.ThrowIfNotTextualValueNode(iet, "inputExcelTemplate was not found or was not textual!");
				
				// 
				String ietText = _realizeString
				.newString()
				.putState("queueState", _qState)
				.putAdditionalInfo(_qState.getAdditionalInfo())
				.setUnrealizedString(iet.asText())
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.realize()
				.getRealizedString();
				
				//
				Snippets.ThrowIfNullOrEmptyString(ietText, "'inputExcelTemplate' was not found after realizing!");
				
				// 
				JsonNode oe = toItemNode.path("outputExcel");
				Snippets.ThrowIfNotTextualValueNode(oe, "outputExcel was not found or was not textual!");
				
				// 
				String oeText = _realizeString
				.newString()
				.putState("queueState", _qState)
				.putAdditionalInfo(_qState.getAdditionalInfo())
				.setUnrealizedString(oe.asText())
				.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
				.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
				.realize()
				.getRealizedString();;
				
				//
				Snippets.ThrowIfNullOrEmptyString(oeText, "'output ExcelTemplate' was not found after realizing!");
				
				// The array may be empty, which gives a target with no actions.
				JsonNode actionsNode = toItemNode.path("actions");
				Snippets.ThrowIfNotArrayNode(actionsNode, "'actions' has to be an array of objects!");
								
				// 
				ArrayList<Action> itemActions = new ArrayList<Action>();
				
				//
				Iterator<JsonNode> actions = actionsNode.elements();			
				while (actions.hasNext())
				{
					//
					JsonNode action = actions.next();
					
					// 
					JsonNode ss = action.path("sourceSql");
					// The SQL text is realized later without the queueState entry that the two
					// file names get, so only the additional info is available to its expressions.
					Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");
					
					// 
					JsonNode dsn = action.path("destinationSheetName");
					// The sheet name is used as written, without expression realization.
					Snippets.ThrowIfNotTextualValueNode(dsn, "'destinationSheetName' was not found or was not textual!");
					
					// 
					JsonNode aise = action.path("appendIfSheetExists");
					// The append flag has no default; a missing or non-boolean value fails the
					// whole parse.
					Snippets.ThrowIfNotBooleanValueNode(aise, "'appendIfSheetExists' was not found or was not boolean value!");
					
					// NOTE: Source sql may contain expressions, so it has to be realized!
					String srcSql = _realizeString
					.newString()
					.putAdditionalInfo(_qState.getAdditionalInfo())
					.setUnrealizedString(ss.asText())
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					.realize()
					.getRealizedString();
										
					//
					Action itemAction = new Action(srcSql, dsn.asText(), aise.asBoolean());
					itemActions.add(itemAction);
				}
				
				//
				ToExcel toItem = new ToExcel(ietText, oeText, itemActions);
				// Targets keep config order, which is both the order of writing in Execute and the
				// order of names in SetOutput.
				_toItems.add(toItem);				
			}			
		}		
	}	
	
	/**
	 * Nothing is held back for a later commit; with auto-commit off in a transacted queue,
	 * committing is left to whatever owns the connection.
	 */
	@Override
	public void commit() throws Exception 
	{
		// NOTE: NOT Transactional!
	}

	@Override
	public void abort() throws Exception
	{
		// NOTE: NOT Transactional!
	}

	/**
	 * Rollback is unsupported and always throws, unlike commit and abort, which return quietly.
	 */
	@Override
	public void rollback() 
	{
		// NOTE: NOT Transactional!
		throw new NotImplementedException();
	}

	/**
	 * Reports the step as non-transactional.
	 */
	@Override
	public boolean isTransactional() 
	{
		// NOTE: NOT Transactional!
		return false;
	}

	/**
	 * Called from both SetOutput and PrematureExitWithErrors; it registers nothing with the queue.
	 */
	@Override
	protected void setTransaction() 
	{
		// NOTE: NOT Transactional, nothing to register!
	}
}
