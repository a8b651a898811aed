/*
 * Reads database connection details and a list of Excel outputs from the step's JSON, runs each
 * configured SQL statement, and writes its result sets into sheets of workbooks built from
 * templates. Execute first calls initialize, whose ConnectionInfo fills the connection fields and
 * the ToExcel/Action lists. It then either opens its own connection or uses one that the queue
 * state holds for another step id. For each ToExcel, every action's SQL runs on that one
 * connection before the workbook is saved and closed. SetOutput then publishes the file names, and
 * the step reports itself as not transactional.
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
import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.plumblets.DBDataPipeFactory;
import tenx.common.plumblets.ExcelDataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

public class DBToExcelSheetStep extends BaseStep {

	private static final String CLASS_NAME="DBToExcelSheetStep";
	/**
	 * The _from fields and _dbType are set by ParseJson only when no connection is being reused.
	 */
	private String _fromHostname;
	private int _fromPort;
	private String _fromDatabaseName;
	private String _fromUser;
	private String _fromPassword;
	/**
	 * Either borrowed from the queue state or opened in Execute; only the second kind is closed by
	 * this step.
	 */
	private Connection _fromConnection;
	private String _dbType;
	
	/**
	 * Set true only when reuseConnectionFrom is text, the queue is transacted, and the queue state
	 * returned a non-null connection for that id.
	 */
	private boolean _reusingFromConnection=false;
	private String _stepIdForReusedConnection;
	
	/**
	 * One entry per element of the "to" array, in array order; Execute writes from it and
	 * SetOutput lists its file names.
	 */
	private ArrayList<ToExcel> _toItems;
	
	public DBToExcelSheetStep(StepJson stepJson, BasicQueueState qState, String appName) throws Exception {
		super(stepJson, qState, appName);
		_t=new Tracer(_appName, CLASS_NAME, _taskId);
		_toItems=new ArrayList<ToExcel>();
	}

	@Override
	protected void initialize() throws Exception {
		ConnectionInfo ci=new ConnectionInfo();
		ci.ParseJson();		
	}

	@Override
	public void Execute() throws Exception {
		final String my_name="Execute";
		Breadcrumbs bc=new Breadcrumbs(CLASS_NAME, _appName);
		
		try{
			// Parsing runs inside the try, so malformed JSON reaches the catch block and marks the
			// step failed before stepEnter is ever recorded.
			initialize();
			bc.stepEnter(_instanceId, _stepJson);
			ExcelDataPipe edp=new ExcelDataPipe(_appName);
			BaseDBDataPipe dbdp=DBDataPipeFactory.getDBDataPipe(_dbType, _appName);

			if(_reusingFromConnection==false){
					dbdp.newConnection()
						.setHostname(_fromHostname)
						.setPort(_fromPort)
						.setDatabaseName(_fromDatabaseName)
						.setUser(_fromUser)
						.setPassword(_fromPassword);
					// On a transacted queue auto-commit is turned off, so work is committed
					// outside this step rather than per statement.
					if(_qState.IsQueueTransacted()==true)
						dbdp.setDoNotAutoCommit();
					else
						dbdp.setAutoCommit();
					
					_fromConnection=dbdp.connect().tryGetConnection();
					_t.info(my_name, "Created new connection to hostname="+_fromHostname+",port="+_fromPort+",databaseName="+_fromDatabaseName,_instanceId);
					Snippets.ThrowIfNull(_fromConnection, "Could not connect to hostname="+_fromHostname+":"+_fromPort+" database="+_fromDatabaseName);
					// Releases the pipe's other resources but keeps the connection open for the
					// queries below.
					dbdp.closeAllButConnection();
			}else{
					_t.info(my_name, "Reusing connection from specific-step-id="+_stepIdForReusedConnection,_instanceId);
			}
			for(ToExcel toItem:_toItems){
				// The same ExcelDataPipe is reused for every file; each file is started from its
				// template and saved and closed before the next one begins.
				edp.newFile()
					.setTemplate(toItem.getTemplate())
					.setQualifiedFileName(toItem.getQualifiedFilename());
				ArrayList<Action> actions=toItem.getActions();
					for(Action action:actions){
						// isRS is true when the first result of the SQL is a result set, and false
						// when it is an update count or there is no result.
						boolean isRS=dbdp.newConnection()
								.setConnection(_fromConnection)
								.newQuery()
								.setSql(action.getSourceSql())
								.execute();
					
						// A single sourceSql can yield several result sets. Each one is written to
						// the same sheet, and the action's append flag controls whether it adds to
						// an existing sheet. Update counts before or between them are skipped.
						while(isRS==true || dbdp.getUpdateCount()!=-1){
							// For example, SQL that first updates rows and then selects them
							// yields a count and then a result set: the first pass only advances,
							// and the second pass writes the sheet.
							if(isRS==false){ isRS=dbdp.getMoreResults(); continue; }
							ResultSet rs=dbdp.getResultSet();
							edp.writeData(action.getSheetName(),rs, action.AppendIfSheetExists());
							// Each result set is closed before advancing to the next result.
							rs.close();
							isRS=dbdp.getMoreResults();
						}
						
						// Frees the query's resources between actions, so the next action can
						// start a fresh query on the same connection.
						dbdp.closeAllButConnection();

				}	
				edp.saveWorkBook();
				edp.close();
			}
			// Reached only if every file was written without an exception.
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
		}catch(Exception e){
			_t.error(my_name, e, _instanceId);
			// This override marks the step as failed and does not go through this class's
			// SetOutput, which would mark success.
			PrematureExitWithErrors();
			bc.stepPrematureExitWithError(_instanceId, _stepJson, e);
		}finally{
			// Only a connection this step opened is closed; a reused one belongs to its step.
			if(_reusingFromConnection==false && _fromConnection!=null)
				_fromConnection.close();
		}
	}
			
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException{
			super.PrematureExitWithErrors();
			super.SetOutput();
			setTransaction();
	}

	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException{
		final String my_name="SetOutput";
		ArrayList<String> outputFiles=new ArrayList<String>();
		for(ToExcel toItem:_toItems){
			outputFiles.add(toItem.getQualifiedFilename());
		}
		
		// The names of all configured files are listed, in "to" order; an empty "to" array yields
		// an empty array.
		_output.setOutput("ExcelFiles", outputFiles.toArray(new String[0]));
		// The output is locked only after it has been marked as successful and as allowing the
		// next step to proceed.
		_output.setIHadNoErrors()
				.setNextStepCanProceed()
				.setWriteMyLksBeforeExit()
				.lock();
		
		super.SetOutput();
		
		setTransaction();
		
		_t.info(my_name, "Marking step output as SUCCESS! s-step-id="+_stepJson.getSpecificStepId(),_instanceId);
	}
		
	/**
	 * Both SetOutput and PrematureExitWithErrors call this, and here it does nothing.
	 */
	@Override
	protected void setTransaction(){
	}
	

	//DBToExcelSheetStep is NOT TRANSACTED!
	@Override
	public void commit() throws Exception { }
	@Override
	public void abort() throws Exception {}
	
	@Override
	public void rollback() {
		// Unlike commit and abort, which do nothing, a rollback request throws.
		throw new NotImplementedException();
	}
	
	@Override
	public boolean isTransactional() {
		return false;
	}
		
	/**
	 * Fills the outer step's fields from the step's connectionInfo object; it throws on the first
	 * missing or mistyped key.
	 */
	private class ConnectionInfo implements BaseStep.IConnectionInfoJson{
		@Override
		public void ParseJson() throws Exception{
				JsonNode ci=_stepJson.GetConnectionInfoAsObject();
				Properties cryptoProp=CryptoUtilities.getCryptoProperties();
				
				Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or was not an object!");
				JsonNode from=ci.path("from");
				Snippets.ThrowIfNotObject(from, "from was not found or was not an object!");
		
				JsonNode rcf=from.path("reuseConnectionFrom");
				// Reset before each parse so that a failed reuse lookup falls back to a full set
				// of connection details.
				_reusingFromConnection=false;
				if(rcf.isTextual()==true){
					// On a queue that is not transacted, reuseConnectionFrom is ignored and all
					// connection keys become mandatory.
					if(_qState.IsQueueTransacted()==true){
						_stepIdForReusedConnection=rcf.asText();
						_fromConnection=_qState.getConnection(_stepIdForReusedConnection);
						if(_fromConnection!=null){
							_reusingFromConnection=true;
						}else{
							_reusingFromConnection=false;
						}
					}	
				}

				if(_reusingFromConnection==false){		
					JsonNode h=from.path("hostname");
					Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
					_fromHostname=h.asText();
					
					JsonNode port=from.path("port");
					Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
					_fromPort=port.asInt();
					
					JsonNode dn=from.path("databaseName");
					Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
					_fromDatabaseName=dn.asText();
					
					JsonNode u=from.path("user");
					Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
					_fromUser=u.asText();
					
					// The password is stored encrypted under this key and is decrypted with the
					// crypto properties loaded above.
					JsonNode p=from.path("password.xkcd");
					Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
					_fromPassword=CryptoUtilities.decrypt(p.asText(), cryptoProp);			
					
					JsonNode d=from.path("dbType");
					Snippets.ThrowIfNotTextualValueNode(d, "dbType was not found or was not textual!");
					_dbType=d.asText();
				}
					
				/* Loop through Excels <OBJECT> and the actions underneath it <ARRAY> */
				JsonNode to=ci.path("to");
				// An empty array passes this check, and the step then writes no files.
				Snippets.ThrowIfNotArrayNode(to,"to has to be an array of objects!");
				
			    // Each element must have inputExcelTemplate, outputExcel and an actions array; the
			    // first missing or mistyped key aborts the whole parse.
			    Iterator<JsonNode> toItemNodes = to.elements();
			    while (toItemNodes.hasNext()) {
			        JsonNode toItemNode = toItemNodes.next();
			        
			        JsonNode iet=toItemNode.path("inputExcelTemplate"); 
			        Snippets.ThrowIfNotTextualValueNode(iet, "inputExcelTemplate was not found or was not textual!");
			        
			        JsonNode oe=toItemNode.path("outputExcel");
			        Snippets.ThrowIfNotTextualValueNode(oe, "outputExcel was not found or was not textual!");
			        
					JsonNode actionsNode=toItemNode.path("actions");
					Snippets.ThrowIfNotArrayNode(actionsNode,"'actions' has to be an array of objects!");
					ArrayList<Action> itemActions=new ArrayList<Action>();
					
				    Iterator<JsonNode> actions = actionsNode.elements();
				    while (actions.hasNext()) {
						JsonNode action = actions.next();
					 
						JsonNode ss=action.path("sourceSql"); 
						Snippets.ThrowIfNotTextualValueNode(ss, "'sourceSql' was not found or was not textual!");

						JsonNode dsn=action.path("destinationSheetName"); 
						Snippets.ThrowIfNotTextualValueNode(dsn, "'destinationSheetName' was not found or was not textual!");
						
						JsonNode aise=action.path("appendIfSheetExists"); 
						Snippets.ThrowIfNotBooleanValueNode(aise, "'appendIfSheetExists' was not found or was not boolean value!");
						
						// Realize the sql
						String srcSql=_realizeString.newString()
								.putAdditionalInfo(_qState.getAdditionalInfo())
								.setUnrealizedString(ss.asText())
								.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
								.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)	
								.realize()
								.getRealizedString();
				
						Action itemAction=new Action(srcSql, dsn.asText(), aise.asBoolean());
						itemActions.add(itemAction);
				    }
					ToExcel toItem=new ToExcel(iet.asText(),oe.asText(),itemActions);
					_toItems.add(toItem);
			    }
		     }
		}
	
	/**
	 * One output workbook: the template it starts from, the path it is saved to, and its actions
	 * in JSON order.
	 */
	private class ToExcel{
		private String _template;
		private String _qualifiedFilename;
		private ArrayList<Action> _actions;
		
		public ToExcel(String template,String qualifiedFilename, ArrayList<Action> actions){
			Snippets.ThrowIfNullOrEmptyString(template, "'template' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(qualifiedFilename, "'qualifiedFilename' cannot be null or empty!");
			// Only null is rejected, so an empty actions array still produces a workbook that is
			// saved without any data written.
			Snippets.ThrowIfNull(actions, "'actions' cannot be null or empty!");
			_template=template;
			_qualifiedFilename=qualifiedFilename;
			_actions=actions;
		}
		
		public String getTemplate(){
			return _template;
		}
		
		public String getQualifiedFilename(){
			return _qualifiedFilename;
		}
		
		public ArrayList<Action> getActions(){
			return _actions;
		}
	}
	
	/**
	 * One SQL statement and the sheet that receives all of its result sets; the flag tells the
	 * Excel pipe whether to append if the sheet already exists.
	 */
	private class Action{
		private String _sourceSql;
		private String _sheetName;
		private boolean _appendIfSheetExists;
		
		public Action(String sourceSql,String sheetName,boolean appendIfSheetExists){
			Snippets.ThrowIfNullOrEmptyString(sourceSql, "'sourceSql' cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(sheetName, "'sheetName' cannot be null or empty!");
			_sourceSql=sourceSql;
			_sheetName=sheetName;
			_appendIfSheetExists=appendIfSheetExists;
		}
		
		public String getSourceSql(){
			return _sourceSql;
		}
		
		public String getSheetName(){
			return _sheetName;
		}
		
		public boolean AppendIfSheetExists(){
			return _appendIfSheetExists;
		}
	}
}
