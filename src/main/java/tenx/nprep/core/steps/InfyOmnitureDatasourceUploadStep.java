/*
 * Copies rows from a MySQL database to an Adobe Omniture data source, one configured action at a
 * time. initialize() first fills the connection and action fields from the step JSON, and
 * Execute() then opens one MySQL connection that all queries share. For each action it runs the
 * source SQL, gathers record ids and row fragments, and locks those rows in direct_download_logs.
 * It then fills the JSON template, uploads it, and marks the rows uploaded. If an upload fails,
 * the current action's rows are unlocked and the step exits with errors.
 */
package tenx.nprep.core.steps;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.plumblets.MySqlDataPipe;
import tenx.common.plumblets.OmnitureDataSourcesUploadDataTap;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.Breadcrumbs;
import tenx.nprep.core.json.StepJson;
import tenx.nprep.core.queues.BasicQueueState;

/**
 * A pipeline step with no transactional behaviour; all of its state lives in fields that
 * initialize() sets and Execute() reads.
 */
public class InfyOmnitureDatasourceUploadStep  extends BaseStep {
	private static final String CLASS_NAME = "InfyOmnitureDatasourceUploadStep";
	private String _fromHostName;
	private int _fromPort;
	private String _fromDataBaseName;
	private String _fromUser;
	private String _fromPassword;
	private String _toUser;
	private String _toSecretKey;
	private String _toReportSuiteID;
	private String _toDatasourceID;
	private String _toEndPoint;
	private List<Action> _actions;
	private Connection _fromConnection;
	private OmnitureDataSourcesUploadDataTap _odsTap;
	/**
	 * The StringRealizer in Execute fills the ###...### placeholders. Columns and rows go in
	 * without quoting, so column_names must already be a quoted, comma-separated list and
	 * row_values a JSON array.
	 */
	private String _templateDataSource="{\"columns\":[###column_names###],\"dataSourceID\":\"###datasource_id###\",\"finished\":###job_finished###,\"jobName\":\"###job_name###\",\"reportSuiteID\":\"###report_suite_id###\",\"rows\":###row_values###}";

	public InfyOmnitureDatasourceUploadStep(StepJson stepJson, BasicQueueState qState, String appName) {
		super(stepJson, qState, appName);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
		_t = new Tracer(_appName, CLASS_NAME, _taskId);
	}
	
	@Override
	protected void initialize() throws Exception{
		// Parsing writes straight into the outer step's fields, so this must finish before Execute
		// reads the host, credentials or _actions.
		ConnectionInfo ci = new ConnectionInfo();
		ci.ParseJson();
	}
	
	@Override
	public void Execute() throws Exception {
		System.out.println("omniture step execute method");
		String my_name = "Execute";
		Breadcrumbs bc = new Breadcrumbs(CLASS_NAME, _appName);
		_t.debug(my_name, "Step Execution Started!");
		bc.stepEnter(_instanceId, _stepJson);
		MySqlDataPipe msdp=new MySqlDataPipe(_appName);
		List<String> recordIds=new ArrayList<String>();
		try{
			initialize();
			_t.debug(my_name,"Initialization completed!");
			
			msdp
				.newConnection()
				.setHostname(_fromHostName)
				.setPort(_fromPort)
				.setDatabaseName(_fromDataBaseName)
				.setUser(_fromUser)
				.setPassword(_fromPassword)
				.setAutoCommit()
			;
			
			// The connection is kept in a field so it can be attached to the pipe again below and
			// reused for every query in the loop.
			_fromConnection=msdp.connect().tryGetConnection();
			
			_t.info(my_name, "Created new connection to hostname="+this._fromHostName+",port="+this._fromPort+",databaseName="+this._fromDataBaseName);
			
			Snippets.ThrowIfNull(_fromConnection, "Could not connect to hostname="+this._fromHostName+":"+this._fromPort+" database="+this._fromDataBaseName);
			msdp.closeAllButConnection();
			
			// Points the pipe back at the kept connection; each newQuery() after this runs on it.
			msdp
				.newConnection()
				.setConnection(_fromConnection);
			for(Action a : _actions){
				recordIds.clear();
				// The job name carries the current time in whole seconds, e.g. 1234567 ms gives
				// 1234 and the name "infy_wl_dd_auto_upload_1234". Actions run in the same second
				// get the same name.
				long unix = new DateTime().getMillis()/1000L;
				String jobName="infy_wl_dd_auto_upload_"+Long.toString(unix);
				_t.debug(my_name, "Job Name : "+jobName);
				_t.debug(my_name, "Adobe Upload process started for action : "+a.getName());
				// execute() reports whether a result set came back; false means there is nothing
				// to read, so the action is skipped.
				boolean isRS=msdp
					.newQuery()
					.setSql(a.getSql())
					.execute();
				_t.debug(my_name,"Executing SQL query for fetching data for upload completed.");
				
				if(!isRS){
					_t.debug(my_name,"No data returned from table for uploading into Omniture Cloud.");
					continue;
				}
				StringJoiner sj=new StringJoiner(",");
					
				// Walks every result set the SQL returns. Column 1 must be the record id and
				// column 2 a ready-made JSON row; rows "[1,2]" and "[3,4]" join to "[1,2],[3,4]".
				while(isRS){
					ResultSet rs=msdp.getResultSet();
					while(rs.next()){
						recordIds.add(rs.getString(1));
						sj.add(rs.getString(2));
					}
					rs.close();
					isRS=msdp.getMoreResults();
				}

				_t.debug(my_name, "Total row to be uploaded for action : "+a.getName()+" : "+recordIds.size());
				
				// A query that returned no rows leads to no lock, no upload and no status update
				// for this action.
				if(!(recordIds.size()>0)){
					continue;
				}
				System.out.println("updating the direct logs table");
				// Rows are locked before the upload. Ids 5 and 7 give "IN (5,7)"; the same list is
				// used for the unlock and the status update.
				msdp
					.newQuery()
					.setSql("UPDATE `direct_download_logs` SET `adobe_lock_for_upload` = 1 WHERE id IN ("+StringUtils.join(recordIds,",")+");")
					.execute();
				_t.debug(my_name,"Locked row for upload.");
				_t.debug(my_name,"Locked rows :"+StringUtils.join(recordIds,","));
				StringRealizer sr=new StringRealizer(_appName);
				String realizedDatasoruceJson=sr
					.newString()
					.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP)
					.putAdditionalInfo("###column_names###", a.getColumns())
					.putAdditionalInfo("###datasource_id###", _toDatasourceID)
					.putAdditionalInfo("###job_name###", jobName)
					.putAdditionalInfo("###job_finished###", "true")
					.putAdditionalInfo("###report_suite_id###",_toReportSuiteID)
					.putAdditionalInfo("###row_values###", "["+sj.toString()+"]")
					.setUnrealizedString(this._templateDataSource)
					.realize()
					.getRealizedString()
				;
				_t.debug(my_name,"Realizing source JSON completed");
				try{
					_odsTap=new OmnitureDataSourcesUploadDataTap(this._appName);
					_odsTap
						.newRequest()
						.setUsername(this._toUser)
						.setPassword(this._toSecretKey)
						.setEndPoint(this._toEndPoint)
						.setSourceData(realizedDatasoruceJson)
						.execute();
					// A false response counts as a failure. The exception thrown here is caught
					// just below and rethrown with the "Omniture Data Upload Failed!" prefix that
					// the outer catch looks for.
					boolean status = _odsTap.getResponseBoolean();
					if(!status){
						System.out.println("Omniture upload completed ");
						_t.error(my_name,"Upload to adobe cloud completed,BUT returned STATU = 0!!");
						throw new Exception("Upload to adobe cloud completed,BUT returned STATU = 0!!");
					}
					_t.debug(my_name,"RESULT : "+status);
					_t.debug(my_name,"Upload Success For Adobe cloud : Action : "+a.getName());
				}
				catch(Exception e){
					System.out.println("Omniture upload failed: "+e);
					_t.error(my_name,e);
					throw new Exception("Omniture Data Upload Failed! Error : "+e);
				}
				
				// Runs only after a successful upload and records the upload flag, the time and
				// the job name for the locked ids.
				String updateQuery="UPDATE `direct_download_logs` SET `adobe_cloud_upload_status` = 1, `adobe_cloud_upload_timestamp`=NOW(), `job_name` = '"+jobName+"' WHERE id IN ("+StringUtils.join(recordIds,",")+");";
				msdp
					.newQuery()
					.setSql(updateQuery)
					.execute();
				_t.debug(my_name,"Updated upload STATUS in table.");
			}
			System.out.println("Step exectuion successfully completed");
			_t.debug(my_name,"Execution completed!");
			SetOutput();
			bc.stepExit(_instanceId, _stepJson);
		}
		catch(Exception e){
			System.out.println("Error : "+e );
			_t.error(my_name,e);
			// Release the upload lock on rows whose upload failed
			if(e.getMessage()!=null && e.getMessage().contains("Omniture Data Upload Failed!")==true){
				msdp
					.newQuery()
					.setSql("UPDATE `direct_download_logs` SET `adobe_lock_for_upload` = 0 WHERE id IN ("+StringUtils.join(recordIds,",")+");")
					.execute();
			}
			// The exception is not rethrown; the step reports its failure through its output
			// instead.
			PrematureExitWithErrors();
		}
		finally{
			// Runs on success and on failure, closing the shared connection as well.
			msdp.closeAll();
		}
	}
	

	/**
	 * Calls the base SetOutput directly, skipping this class's override, so the no-errors and
	 * can-proceed flags are not set on this path.
	 */
	@Override
	protected void PrematureExitWithErrors() throws IllegalArgumentException, ParseException {
		String my_name="PrematureExitWithErrors";
		super.PrematureExitWithErrors();
		super.SetOutput();
		_t.error(my_name, "Exiting prematurely with errors...", _instanceId);
	}
	
	/**
	 * Like the error path, it skips this class's SetOutput flags.
	 */
	@Override
	protected void PrematureExitWithoutErrors() throws IllegalArgumentException, ParseException {
		String my_name="PrematureExitWithoutErrors";
		super.PrematureExitWithoutErrors();
		super.SetOutput();
		_t.error(my_name, "Exiting prematurely without errors...", _instanceId);
	}
	
	@Override
	protected void SetOutput() throws IllegalArgumentException, ParseException {
		_output
			.setIHadNoErrors()
			.setNextStepCanProceed()
			.setWriteMyLksBeforeExit()
		;
		_output.lock();
		super.SetOutput();
	}
	
	/**
	 * One source query, its pre-quoted column list for the template, and a name used in logs.
	 */
	private class Action{
		 private String _sql;
		 private String _columns;
		 private String _name;
		 
		 public Action(String sql,String columns,String name){
			 // Each argument is checked, so a null or empty one fails while the step is still
			 // being set up.
			 Snippets.ThrowIfNullOrEmptyString(sql, "'sql' cannot be null or empty!");
			 Snippets.ThrowIfNullOrEmptyString(columns, "'columns' cannot be null or empty!");
			 Snippets.ThrowIfNullOrEmptyString(name, "'name' cannot be null or empty!");
			 _sql=sql;
			 _columns=columns;
			 _name=name;
		 }
		 public String getSql(){
			 return this._sql;
		 }
		 
		 public String getColumns(){
			 return this._columns;
		 }
		 
		 public String getName(){
			 return this._name;
		 }
	}
	/**
	 * Reads the "from" (MySQL) and "to" (Omniture) objects. Each required value is type-checked
	 * before use, and the two secret fields are decrypted with the crypto properties.
	 */
	private class ConnectionInfo implements IConnectionInfoJson {
		@Override
		public void ParseJson() throws Exception {
			JsonNode ci = _stepJson.GetConnectionInfoAsObject();
			Properties	cryptoProp 	= CryptoUtilities.getCryptoProperties();
			Snippets.ThrowIfNotObject(ci, "connectionInfo was not found or not an object!");
			JsonNode f=ci.path("from");
			Snippets.ThrowIfNotObject(f, "from was not found or not an object!");
			JsonNode h=f.path("hostname");
			Snippets.ThrowIfNotTextualValueNode(h, "hostname was not found or was not textual!");
			_fromHostName=h.asText();
			JsonNode port=f.path("port");
			Snippets.ThrowIfNotNumericValueNode(port, "port was not found or was not numeric!");
			_fromPort=port.asInt();
			JsonNode dn=f.path("databaseName");
			Snippets.ThrowIfNotTextualValueNode(dn, "databaseName was not found or was not textual!");
			_fromDataBaseName=dn.asText();
			JsonNode u=f.path("user");
			Snippets.ThrowIfNotTextualValueNode(u, "user was not found or was not textual!");
			_fromUser=u.asText();
			JsonNode p=f.path("password.xkcd");
			Snippets.ThrowIfNotTextualValueNode(p, "password was not found or was not textual!");
			_fromPassword=CryptoUtilities.decrypt(p.asText(), cryptoProp);
			JsonNode t=ci.path("to");
			Snippets.ThrowIfNotObject(t, "to was not found or was not an object!");
			JsonNode ou=t.path("user");
			Snippets.ThrowIfNotTextualValueNode(ou, "'user' was not found or was not textual!");
			_toUser=ou.asText();
			JsonNode sk=t.path("secretKey.xkcd");
			Snippets.ThrowIfNotTextualValueNode(sk, "'secretKey.xkcd' was not found or was not textual!");
			_toSecretKey=CryptoUtilities.decrypt(sk.asText(), cryptoProp);
			JsonNode rs=t.path("reportSuiteID");
			Snippets.ThrowIfNotTextualValueNode(rs, "'reportSuiteID' was not found or was not textual!");
			_toReportSuiteID=rs.asText();
			JsonNode did=t.path("datasourceID");
			Snippets.ThrowIfNotTextualValueNode(did, "'datasourceID' was not found or was not textual!");
			_toDatasourceID=did.asText();
			JsonNode ep=t.path("endPoint");
			Snippets.ThrowIfNotTextualValueNode(ep, "'endPoint' was not found or was not an array node!");
			_toEndPoint=ep.asText();
			JsonNode actions=t.path("actions");
			Snippets.ThrowIfNotArrayNode(actions, "'actions' was not found or was not an array node!");
			_actions=new ArrayList<Action>();
			Iterator<JsonNode> elements = actions.elements();
			while(elements.hasNext()){
				JsonNode act = elements.next();
				// sourceSql, outputColumn and name are read with get, not path, so they skip the
				// checks above; a missing one raises an exception instead of one of the messages.
				String sql=act.get("sourceSql").asText();
				List<String> clms=new ArrayList<String>();
				Iterator<JsonNode> outputColumn = act.get("outputColumn").elements();
				while(outputColumn.hasNext()){
					clms.add((outputColumn.next().asText()));
				}
				// Wraps each column in quotes, e.g. ["a","b"] becomes "a","b" with the quotes. An
				// empty outputColumn array gives "", which still passes the Action check.
				Action ac=new Action(sql, "\""+StringUtils.join(clms,"\",\"")+"\"", act.get("name").asText());
				_actions.add(ac);
			}
		}
	}
	/**
	 * The step reports itself as non-transactional, and commit, abort, rollback and setTransaction
	 * do nothing.
	 */
	@Override
	public void commit() throws Exception {
		
	}
	@Override
	public void abort() throws Exception {
		
	}
	@Override
	public void rollback() {
		
	}
	@Override
	public boolean isTransactional() {
		return false;
	}
	@Override
	protected void setTransaction() {
		
	}
}
